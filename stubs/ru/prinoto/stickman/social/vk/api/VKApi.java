// Stand-in for the VK SDK (the VK sign-in service and API server, which can't be had here).
package ru.prinoto.stickman.social.vk.api;

public class VKApi {

    public static VKApiUsers users() {
        return new VKApiUsers();
    }

    public static VKApiWall wall() {
        return new VKApiWall();
    }

    public static class VKApiUsers {
        public VKRequest get(VKParameters params) {
            return new VKRequest("users.get", params);
        }
    }

    public static class VKApiWall {
        public VKRequest post(VKParameters params) {
            return new VKRequest("wall.post", params);
        }
    }
}
