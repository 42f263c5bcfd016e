// Stand-in for the VK Android SDK 1.x (com.vk.sdk.api): the parameters of an API method.
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {
}
