/*
 * Stand-in for Urban Airship's AirshipConfigOptions (a push SDK that no reachable registry serves):
 * the fields the app sets.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
    public String gcmSender;
    public String developmentAppKey;
    public String developmentAppSecret;
    public boolean inProduction;
    public String[] additionalGCMSenderIds;

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
