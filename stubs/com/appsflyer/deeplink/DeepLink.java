// Stand-in for the AppsFlyer SDK 6.x com.appsflyer.deeplink.DeepLink: the click data of a deep link.
package com.appsflyer.deeplink;

import org.json.JSONException;
import org.json.JSONObject;

public class DeepLink {
    private final JSONObject clickEvent;

    private DeepLink(JSONObject clickEvent) {
        this.clickEvent = clickEvent;
    }

    /** Makes a deep link from click data (the SDK's public factory, under its obfuscated name). */
    public static DeepLink AFKeystoreWrapper(JSONObject clickEvent) throws JSONException {
        return new DeepLink(new JSONObject(clickEvent.toString()));
    }

    public Boolean isDeferred() {
        return clickEvent.optBoolean("is_deferred");
    }

    public String getDeepLinkValue() {
        return clickEvent.has("deep_link_value") ? clickEvent.optString("deep_link_value") : null;
    }

    @Override
    public String toString() {
        return clickEvent.toString();
    }
}
