// Stand-in for the VK SDK (the VK sign-in service and API server, which can't be had here).
package ru.prinoto.stickman.social.vk.api.model;

import java.util.ArrayList;

public class VKAttachments extends ArrayList<VKApiLink> {

    /**
     * The "attachments" parameter: the attachments separated by commas.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (VKApiLink link : this) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(link);
        }
        return sb.toString();
    }
}
