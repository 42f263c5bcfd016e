// Stand-in for the VK Android SDK 1.x (com.vk.sdk.api): the JSON answer of an API method.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
    public VKRequest request;
    public JSONObject json;
}
