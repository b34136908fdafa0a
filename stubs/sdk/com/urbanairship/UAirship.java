/*
 * Stand-in for Urban Airship's UAirship (a push SDK that no reachable registry serves): takeOff
 * keeps the options and a PushManager for shared(); nothing is sent anywhere.
 */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static UAirship shared;

    private final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();

    private UAirship(AirshipConfigOptions options) {
        this.options = options;
    }

    public static void takeOff(Application application, AirshipConfigOptions options) {
        shared = new UAirship(options);
    }

    public static UAirship shared() {
        return shared;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return options;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
