// Stand-in for the VK SDK (the VK sign-in service and API server, which can't be had here).
package ru.prinoto.stickman.social.vk;

import ru.prinoto.stickman.social.vk.api.VKError;

public abstract class VKSdkListener {

    public abstract void onCaptchaError(VKError captchaError);

    public abstract void onTokenExpired(VKAccessToken expiredToken);

    public abstract void onAccessDenied(VKError authorizationError);

    public abstract void onReceiveNewToken(VKAccessToken newToken);

    public abstract void onAcceptUserToken(VKAccessToken token);

    public void onRenewAccessToken(VKAccessToken token) {
    }
}
