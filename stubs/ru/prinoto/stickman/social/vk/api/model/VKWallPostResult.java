// Stand-in for the VK SDK (the VK sign-in service and API server, which can't be had here).
package ru.prinoto.stickman.social.vk.api.model;

import org.json.JSONObject;

public class VKWallPostResult {

    public int post_id;

    public VKWallPostResult(JSONObject from) {
        post_id = from.optInt("post_id");
    }
}
