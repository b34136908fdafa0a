package com.garlavik;

import static com.garlavik.AppsBuilderApplication.ABResult.FAILED;
import static com.garlavik.AppsBuilderApplication.ABResult.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.parse.ParseInstallation;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestCase {

    private void cacheJson(String json) throws Exception {
        File folder = new File(app.getCacheDir(), "app_1");
        folder.mkdirs();
        FileWriter writer = new FileWriter(new File(folder, "json"));
        writer.write(json);
        writer.close();
    }

    @Test
    public void startInitializesParseAndTakesOffUrbanAirshipWithTheStoredKeys() throws Exception {
        assertFalse(settings().contains("services"));
        AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-client");
        AppsBuilderApplication.setUrbanairshipInfo(app, "sender", "key", "secret");
        resetParse();
        app.onCreate();
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(),
                new JSONObject(settings().getString("services", "")).getString("parse"));
        AirshipConfigOptions options = UAirship.shared().getAirshipConfigOptions();
        assertEquals(Arrays.asList("sender", "key", "secret"), Arrays.asList(options.gcmSender, options.developmentAppKey, options.developmentAppSecret));
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());
    }

    @Test
    public void launchRegistersTheDeviceInReleaseMode() throws Exception {
        launch();
        assertEquals(server.devices.keySet(), Collections.singleton(AppsBuilderApplication.getAppsBuilderId(app)));
        assertFalse(AppsBuilderApplication.isDemoApp());
        assertEquals(1, AppsBuilderApplication.getAppId(app));
        assertTrue(app.isEnabledBluetoothNotification(app));
        assertTrue(AppsBuilderApplication.mLocationClient.isConnected());
    }

    @Test
    public void launchFromAPushSkipsTheSetUp() {
        Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "push");
        Robolectric.buildActivity(AppsBuilderMain.class, intent).setup();
        assertFalse(app.isEnabledBluetoothNotification(app));
        assertNull(AppsBuilderApplication.mLocationClient);
    }

    @Test
    public void launchRunsTheAppJobsInTurnAndACancelledLoginFinishes() throws Exception {
        cacheJson("{\"categories\":[{}],\"mailing_list\":{\"enable\":true,\"message\":\"Join us\"},\"pageoption\":{\"auth\":{}}}");
        startServer("Sale");
        final AppsBuilderMain activity = launch();
        await(() -> activity.findViewById(R.id.promopopupContainer) != null);
        assertNull(shownDialog(activity));
        click(activity.findViewById(R.id.promopopupContainer), R.id.mbButton);
        View mailingList = shownDialog(activity);
        assertEquals(View.VISIBLE, mailingList.findViewById(R.id.email).getVisibility());
        click(mailingList, R.id.cancel);
        View login = shownDialog(activity);
        assertEquals(View.GONE, login.findViewById(R.id.email).getVisibility());
        assertFalse(activity.isFinishing());
        click(login, R.id.cancel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contentComesFromTheCachedFileAndItsTreeIsWalkedByPosition() throws Exception {
        AppsBuilderMain activity = launch();
        assertEquals(FAILED, app.checkForIntegrity(activity, AppsBuilderApplication.getJsonApp(app)));
        cacheJson("{\"categories\":[{\"child\":[{\"title\":\"a\"},{\"title\":\"b\"}]}]}");
        JSONObject json = AppsBuilderApplication.getJsonApp(app);
        assertEquals(json.toString(), settings().getString("json", ""));
        assertEquals(SUCCESS, app.checkForIntegrity(activity, json));

        ArrayList<Integer> position = new ArrayList<Integer>(Arrays.asList(0, 1));
        assertEquals("b", AppsBuilderApplication.getABCategory(activity, position).getString("title"));
        app.addContentToTree(activity, position, new JSONArray("[{\"title\":\"c\"}]"));
        position.add(0);
        assertEquals("c", AppsBuilderApplication.getABCategory(activity, position).getString("title"));
        String tree = json.toString();
        ArrayList<Integer> bad = new ArrayList<Integer>(Arrays.asList(0, 5));
        assertNull(AppsBuilderApplication.getABCategory(activity, bad));
        app.addContentToTree(activity, bad, new JSONArray());
        assertEquals(tree, json.toString());

        String key = app.setNextFeed(activity, new JSONObject("{\"feed\":1}"));
        assertEquals(1, app.getFeed(activity, key).getInt("feed"));
        assertFalse(settings().contains(key));
    }
}
