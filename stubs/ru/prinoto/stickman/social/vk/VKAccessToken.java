// Stand-in for the VK SDK (the VK sign-in service and API server, which can't be had here).
package ru.prinoto.stickman.social.vk;

public class VKAccessToken {

    public final String accessToken;
    public final String userId;

    public VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }
}
