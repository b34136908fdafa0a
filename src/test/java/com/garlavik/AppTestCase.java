/*
 * Gives each Robolectric test the application, a running AppsBuilderServer and a folder of served
 * images. After each test it stops the server and resets the Parse plugins and the application's
 * static fields, so no state carries into the next test. Helpers launch the activity and wait for
 * background work by driving the main looper. Other helpers find or operate the message bar and
 * the login dialog in the content view. results is a CopyOnWriteArrayList because both download
 * threads and the UI thread add to it.
 */
package com.garlavik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets the application as Robolectric makes it from the manifest, and the server
 * replacement running with the account ann:secret, no promo text and the images in images.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected AppsBuilderApplication app;
    protected AppsBuilderServer server;
    protected File images;
    protected final List<Object> results = new CopyOnWriteArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
        images = new File(app.getCacheDir(), "served");
        images.mkdirs();
        startServer("");
    }

    protected void startServer(String promo) throws IOException {
        // Stops any running server first, so a test that needs other promo text has only one
        // server running.
        if (server != null)
            server.stop();
        server = new AppsBuilderServer(promo, images, Collections.singletonMap("ann", "secret"));
        server.start();
    }

    /** Parse allows one initialize per JVM, and the application's statics outlive a test. */
    @After
    public void reset() throws Exception {
        server.stop();
        resetParse();
        for (Field field : AppsBuilderApplication.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Only statics that can hold null are reset; for a final or primitive field, field.set
            // with null would throw.
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    protected static void resetParse() throws Exception {
        // reset is called through reflection with setAccessible because it is not public.
        Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    /** Launches the app, and waits for the server to register the device. */
    protected AppsBuilderMain launch() throws Exception {
        AppsBuilderMain activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
        await(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
        return activity;
    }

    protected SharedPreferences settings() {
        return app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, 0);
    }

    protected void setJsonApp(String json) throws Exception {
        AppsBuilderApplication.setJsonApp(app, new JSONObject(json));
    }

    /** Runs the main looper, its clock too, until the condition holds, for five seconds at most. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Each round advances the looper's clock by 20 ms and sleeps 20 ms of real time, so posted
        // UI work and download threads can both progress.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so one met on the last round still
        // passes.
        assertTrue("condition not met in time", condition.call());
    }

    protected static String messageBarText(AppsBuilderMain activity) {
        View bar = activity.findViewById(R.id.messageBar);
        // Gives null both when no bar was ever added and when it is hidden, so tests can assert
        // that a bar is gone.
        return bar == null || bar.getVisibility() != View.VISIBLE ? null : ((TextView) bar.findViewById(R.id.message)).getText().toString();
    }

    /** The login dialog that shows, when one does. */
    protected static View shownDialog(AppsBuilderMain activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Searches only direct children, skipping hidden login views left by earlier flows.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child.getId() == R.id.login && child.getVisibility() == View.VISIBLE)
                return child;
        }
        return null;
    }

    protected static void type(View dialog, int field, String text) {
        ((TextView) dialog.findViewById(field)).setText(text);
    }

    protected static void click(View parent, int button) {
        parent.findViewById(button).performClick();
    }
}
