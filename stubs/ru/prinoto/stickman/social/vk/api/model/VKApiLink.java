// Stand-in for the VK SDK (the VK sign-in service and API server, which can't be had here).
package ru.prinoto.stickman.social.vk.api.model;

public class VKApiLink {

    public String title;
    public String url;

    /**
     * A link attachment is sent as its URL.
     */
    @Override
    public String toString() {
        return url;
    }
}
