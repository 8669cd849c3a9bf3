// Stand-in for the VK SDK (the VK sign-in service and API server, which can't be had here).
package ru.prinoto.stickman.social.vk.api;

import org.json.JSONObject;

public class VKResponse {

    public JSONObject json;
    public Object parsedModel;
}
