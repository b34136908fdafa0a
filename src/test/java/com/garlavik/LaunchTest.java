package com.garlavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestCase {

    @Test
    public void launchRegistersTheDeviceInReleaseMode() throws Exception {
        launch();
        await(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
        assertEquals(server.devices.keySet(), java.util.Collections.singleton(AppsBuilderApplication.getAppsBuilderId(app)));
        assertFalse(AppsBuilderApplication.isDemoApp());
        assertEquals(1, AppsBuilderApplication.getAppId(app));
        assertTrue(app.isEnabledBluetoothNotification(app));
        assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
    }
}
