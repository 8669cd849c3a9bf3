// Stand-in for the VK SDK (the VK sign-in service and API server, which can't be had here).
package ru.prinoto.stickman.social.vk.api.model;

import org.json.JSONObject;

public class VKApiUserFull {

    public long id;
    public String first_name;
    public String last_name;
    /** "d.M.yyyy", "d.M" when the year is hidden, null when not shown. */
    public String bdate;

    public VKApiUserFull(JSONObject from) {
        id = from.optLong("id");
        first_name = from.optString("first_name");
        last_name = from.optString("last_name");
        bdate = from.has("bdate") ? from.optString("bdate") : null;
    }
}
