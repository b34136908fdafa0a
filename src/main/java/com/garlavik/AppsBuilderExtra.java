/*
 * Starts a Google Play services location client when the application reports GPS enabled, and
 * keeps it in the static AppsBuilderApplication.mLocationClient. The object itself serves as the
 * client's connection and failure callbacks, which only log the outcome. connect returns before
 * the connection is made, and the result arrives later through one of those callbacks.
 */
package com.garlavik;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

public class AppsBuilderExtra implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
    private static final String TAG = "AppsBuilderExtra";

    public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
        if (app.getGpsEnabled())
            setUserLocationRetrieve(activity);
    }

    public void setUserLocationRetrieve(Context context) {
        AppsBuilderApplication.mLocationClient = new LocationClient(context, this, this);
        AppsBuilderApplication.mLocationClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "location client connected");
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "location client disconnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.w(TAG, "location client failed to connect");
    }
}
