// Stand-in for the VK Android SDK 1.x (com.vk.sdk.api): the users and friends API methods. The
// signed-in user's friends are the ids a test adds.
package com.vk.sdk.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VKApi {
    static final List<String> friendIds = new CopyOnWriteArrayList<>();

    public static Users users() {
        return new Users();
    }

    public static Friends friends() {
        return new Friends();
    }

    /** For tests only: a friend of the signed-in user. */
    public static void addFriend(String userId) {
        friendIds.add(userId);
    }

    public static class Users {
        public VKRequest get(VKParameters parameters) {
            return new VKRequest("users.get", parameters);
        }
    }

    public static class Friends {
        public VKRequest get(VKParameters parameters) {
            return new VKRequest("friends.get", parameters);
        }
    }
}
