/*
 * Android Application subclass holding app-wide state: it sets up push services when the process
 * starts, picks demo, release or push mode in init, and keeps settings in one private
 * SharedPreferences file. Static fields cache the app JSON tree, the app id, the demo flag and a
 * Volley image queue and loader, each built on first use. The tree is a "categories" array whose
 * entries nest further "child" arrays; getJsonApp loads it, getABCategory and addContentToTree
 * walk it, and the auth, mailing-list and beacon steps read their settings from it. Those steps
 * report back through OnJobCompleteListener or OnABAuthListener. It also serves as the Facebook
 * Session.StatusCallback, sending every session change to facebookView.
 */
package com.garlavik;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.garlavik.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Session.StatusCallback lets facebookLoginClicked pass this object as the session
 * callback; call then reaches facebookView, which reads the activity and listener stored by that
 * login call.
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
    /**
     * Name of the single private preferences file used by every getter and setter here. Keys
     * include server, json, parse, urbanairship, appsbuilderid, user_profile and the per-feed keys
     * made by setNextFeed.
     */
    public static final String AB_SHARED_PREFERENCES = "com.garlavik.AB_SHARED_PREFERENCES";

    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";

    public static final String AB_SERVICES = "com.garlavik.intent.action.services";
    public static final String AB_BEACONS_SERVICES = "com.garlavik.intent.action.beacons_services";

    public static final String AB_BROADCAST = "com.garlavik.intent.action.broadcast";
    public static final String AB_NOTIFICATION_PUSH_INTENT = "com.garlavik.PUSH_INTENT";

    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;

    /**
     * Outcome passed to the listeners. Several paths report SUCCESS even when they skip their work
     * or hit an exception, as promoPopup and beacons do.
     */
    public enum ABResult {SUCCESS, FAILED}

    /**
     * Mode reported by init: PUSH when the launching intent carries the push extra, otherwise DEMO
     * or RELEASE depending on the demo string resource.
     */
    public enum ABMode {DEMO, RELEASE, PUSH}

    /**
     * Set only in facebookLoginClicked and read later in facebookView when the session reports a
     * change.
     */
    private Activity activity;
    private OnABAuthListener authCallback;

    /**
     * Lets facebookView tell a session that closed after a login attempt (it reports FAILED) from
     * one that closed before any attempt (no report at all).
     */
    public boolean facebookSessionStarted = false;

    /**
     * Static cache of the app JSON tree, shared by every caller. It is filled by setJsonApp or on
     * demand by getJsonApp, and addContentToTree edits it in place.
     */
    private static JSONObject jsonApp;

    private boolean gpsEnabled;

    private boolean isLayoutTab;
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    private boolean noLandscape;

    public static final int MENU_LOGOUT = 16777201;
    public static final int MENU_PROFILE = 16777202;

    /**
     * Zero means "not set yet"; getAppId then parses the app_id string resource into it.
     */
    private static int APP_ID;

    private static boolean demo;

    private static ImageLoader.ImageCache mImageCache;
    private static ImageLoader mImageLoader;
    private static RequestQueue requestImgQueue;
    /**
     * 1024 * 1024 * 4 = 4,194,304, the size passed to BitmapLruImageCache when getImageLoader
     * first builds the loader.
     */
    private static final int MEMORY_CACHE = 1024 * 1024 * 4;

    /**
     * Last feed parsed by getFeed. When a later parse fails, that earlier object is returned
     * again.
     */
    private JSONObject feeds;

    private static final String TAG = "AppsBuilderApplication";
    private String server;

    private static WebView advWebView;

    private MediaPlayer player;

    /**
     * getGoogleServicesLocationClient calls AppsBuilderExtra.setUserLocationRetrieve only while
     * this is null, and then returns whatever the field holds.
     */
    public static LocationClient mLocationClient;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity, so push setup uses credentials that setParseInfo and
        // setUrbanairshipInfo stored in an earlier run. Values stored later take effect only when
        // this runs again in a new process.
        registerToExternalPushService(getApplicationContext());
    }

    public void registerToExternalPushService(Context context) {
        JSONObject parse = getParseInfo(context);
        // The presence of an application_id key is the only switch for the Parse branch.
        // getParseInfo returns an empty object when nothing is stored or the stored text is not
        // valid JSON, so in those cases the else branch runs.
        if (parse.has("application_id")) {
            Log.i("XXX", "PARSE ENABLED");
            String application_id = parse.optString("application_id");
            String client_key = parse.optString("client_key");
            Parse.initialize(context, application_id, client_key);
            // Adds the stored appsbuilderid to the installation, saves it in the background, and
            // then reports the installation id to Utilities.setServiceEvent under "parse".
            ParseInstallation.getCurrentInstallation().add("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(getApplicationContext()));
            ParseInstallation.getCurrentInstallation().saveInBackground();
            Utilities.setServiceEvent(context, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());
        } else {
            Log.i("XXX", "switch off parse");
            Parse.initialize(context, "", "");
        }
        JSONObject urbanairship = getUrbanairshipInfo(this);
        // The Urban Airship branch runs only when gcm_sender is present and non-empty.
        // getUrbanairshipInfo returns null, not an empty object, when the stored text is not valid
        // JSON.
        if (urbanairship.has("gcm_sender") && !TextUtils.isEmpty(urbanairship.optString("gcm_sender"))) {
            Log.i("XXX", "URBAN ENABLED");
            String gcm_sender = urbanairship.optString("gcm_sender");
            String app_key = urbanairship.optString("app_key");
            String app_secret = urbanairship.optString("app_secret");

            // The key and secret go into the development fields, and inProduction is false, so the
            // library picks the development credentials.
            AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(context);
            options.gcmSender = gcm_sender;
            options.developmentAppKey = app_key;
            options.developmentAppSecret = app_secret;
            options.inProduction = false;
            /**
             * Also register with two additional GCM sender ids
             */
            options.additionalGCMSenderIds = new String[2];
            options.additionalGCMSenderIds[0] = "YOUR_GCM_SENDER_ID_1";
            options.additionalGCMSenderIds[1] = "YOUR_GCM_SENDER_ID_2";
            // takeOff must come before UAirship.shared(); the push manager can be null, hence the
            // check before enabling user notifications.
            UAirship.takeOff(this, options);
            PushManager pushManager = UAirship.shared().getPushManager();
            if (pushManager != null) {
                pushManager.setUserNotificationsEnabled(true);
            }
        }
    }

    /**
     * Sets up how the application behaves.
     *
     * @param activity
     * @param demoLoaded - callback receiving the mode: PUSH when the app is launched from a push notification,
     *                   DEMO when the demo string resource is "1", RELEASE otherwise (the APP ID is then read
     *                   from the string resources)
     */
    public void init(final Activity activity, final AppsBuilderMain.OnABModeListener demoLoaded) {

        // A push extra on the launching intent skips the rest of the setup: the layout flags,
        // server, GPS flag, device registration and Bluetooth flag are left as they are, and only
        // PUSH is reported.
        String push = activity.getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
        if (push != null) {
            demoLoaded.callback(ABMode.PUSH);
        } else {

            // The layout flags and the landscape flag are reset to false on every non-push init.
            this.setAppLayoutTab(false);
            this.setAppLayoutFixedMenu(false);
            this.setAppLayoutTabSlide(false);
            this.setNoLandscape(false);
            // The demo flag has to be set before the isDemoApp check below picks DEMO or RELEASE;
            // getServer also reads it.
            this.setAppDemo(getString(R.string.demo).equals("1"));
            // Passing null stores the baseurl resource under "server", which replaces any server a
            // demo session saved before.
            this.setServer(activity, null);
            this.setGpsEnabled(getString(R.string.gps).equals("1"));

            // Starts location retrieval with this application object. That work may fill
            // mLocationClient.
            AppsBuilderExtra abExtra = new AppsBuilderExtra();
            abExtra.initUserLocationRetrieve(activity, this);

            /* Always register the device */
            Utilities.registerDevice(activity);

            /* Initialize bluetooth configuration as enabled */
            enableBluetoothNotification(getApplicationContext(), true);

            /* In release mode set the APP ID from the string resources */
            if (isDemoApp()) {
                demoLoaded.callback(ABMode.DEMO);
            } else {
                // Integer.parseInt throws NumberFormatException if the app_id resource is not a
                // plain integer, and then no mode is reported.
                this.setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
                demoLoaded.callback(ABMode.RELEASE);
            }
        }
    }

    /**
     * True only when the app JSON has a "beacons" key whose array has at least one entry. The
     * cached tree from getJsonApp is read twice.
     */
    public static boolean hasBeacons(Activity activity) {
        boolean beacons = false;
        if (getJsonApp(activity).has("beacons")) {
            JSONArray b = getJsonApp(activity).optJSONArray("beacons");
            if (b.length() > 0)
                beacons = true;
        }
        return beacons;
    }

    /**
     * MessageBar.getInstance supplies the bar, and init binds it again to this activity and colour
     * flag on each call.
     */
    public MessageBar getAbMessageBar(Activity activity, boolean color) {
        MessageBar messageBar = MessageBar.getInstance(activity);
        messageBar.init(activity, color);
        return messageBar;
    }

    public static LocationClient getGoogleServicesLocationClient(Context context) {
        if (mLocationClient == null) {
            AppsBuilderExtra abExtra = new AppsBuilderExtra();
            abExtra.setUserLocationRetrieve(context);
        }
        return mLocationClient;
    }

    private void setAppDemo(boolean demo) {
        AppsBuilderApplication.demo = demo;
    }

    public static boolean isDemoApp() {
        return demo;
    }

    /**
     * Built once and shared: the disk cache lives in the first caller's cache dir, under the
     * path_cache pattern formatted with app_id plus "/images". The queue is started before it is
     * handed out, so added requests run.
     */
    public static RequestQueue getRequestImgQueue(Activity activity) {
        if (requestImgQueue == null) {
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
            requestImgQueue.start();
        }
        return requestImgQueue;
    }

    public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
        getRequestImgQueue(activity).add(imageRequest);
    }

    /**
     * Built once on top of the same queue as addImageRequest, with the 4 MiB LRU memory cache in
     * front of it.
     */
    public static ImageLoader getImageLoader(Activity activity) {
        if (mImageLoader == null) {
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
        }
        return mImageLoader;
    }

    public boolean noLandscape() {
        return noLandscape;
    }

    public void setNoLandscape(boolean noLandscape) {
        this.noLandscape = noLandscape;
    }

    private void setGpsEnabled(Boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public boolean getGpsEnabled() {
        return this.gpsEnabled;
    }

    /**
     * Both values go through the same editor and each commit writes the pending changes, so the
     * two keys end up stored together.
     */
    public void setButtonLogout(Context context, boolean logoutButton, boolean homeLogout) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", logoutButton).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", homeLogout).commit();
    }

    /**
     * Defaults to false until setButtonLogout has run. checkForAuth clears it when the page
     * options have no auth block.
     */
    public boolean getButtonLogoutEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }

    /**
     * Stored in preferences so it outlives the process. init writes true here on each non-push
     * start.
     */
    public void enableBluetoothNotification(Context context, boolean enabled) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
    }

    public boolean isEnabledBluetoothNotification(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("enabled_bluetooth_notification", false);
    }

    public boolean isAppLayoutTab() {
        return isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean layout) {
        this.isLayoutFixedMenu = layout;
    }

    public boolean isAppLayoutFixedMenu() {
        return this.isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean layout) {
        this.isLayoutTab = layout;
    }

    public boolean isAppLayoutTabSlide() {
        return isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean layout) {
        this.isLayoutTabSlide = layout;
    }

    public static void setUrbanairshipInfo(Context context, String gcm_sender, String app_key, String app_secret) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        // When all three are null the key is removed, but the code then goes on to write. With
        // org.json, put with a null value removes the name, so the value stored is "{}". That has
        // no gcm_sender, so push stays off at the next start.
        if (gcm_sender == null && app_key == null && app_secret == null) {
            editor.remove("urbanairship").commit();
        }
        JSONObject infos = new JSONObject();
        try {
            infos.put("gcm_sender", gcm_sender);
            infos.put("app_key", app_key);
            infos.put("app_secret", app_secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("urbanairship", infos.toString()).commit();
    }

    /**
     * A missing key defaults to "{}". If the stored text is not valid JSON, infos stays null and
     * null is returned, unlike getParseInfo, which falls back to an empty object.
     */
    public JSONObject getUrbanairshipInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject infos = null;
        try {
            infos = new JSONObject(settings.getString("urbanairship", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infos;
    }

    public static void setParseInfo(Context context, String application_id, String client_key) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        // Removal happens only when both are null. With one null, put drops that name:
        // application_id null and client_key "k" stores {"client_key":"k"}, and with no
        // application_id Parse stays off at the next start.
        if (application_id == null && client_key == null) {
            editor.remove("parse").commit();
        } else {
            JSONObject infos = new JSONObject();
            try {
                infos.put("application_id", application_id);
                infos.put("client_key", client_key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString("parse", infos.toString()).commit();
        }
    }

    public JSONObject getParseInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject infos = null;
        try {
            infos = new JSONObject(settings.getString("parse", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
            // On unreadable stored text this falls back to an empty object, so callers such as
            // registerToExternalPushService can call has() without a null check.
            infos = new JSONObject();
        }
        return infos;
    }

    public void setTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        // Stores the current time in epoch milliseconds. getTimeoutAuthentication returns -1 until
        // this has run once.
        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }

    public long getTimeoutAuthentication(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getLong("auth_timeout", -1);
    }

    /**
     * Returns true once: the first call also writes false, so a second call in the same or a later
     * run returns false. Only one caller should rely on it per first start.
     */
    public boolean isFirstStart(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Boolean first = settings.getBoolean("first_start", true);
        if (first)
            settings.edit().putBoolean("first_start", false).commit();
        return first;
    }

    public static void setAppsBuilderId(Context context, String abId) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("appsbuilderid", abId).commit();
    }

    /**
     * Returns an empty string until setAppsBuilderId has stored an id.
     * registerToExternalPushService sends this value to Parse.
     */
    public static String getAppsBuilderId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String appsbuilderid = settings.getString("appsbuilderid", "");
        return appsbuilderid;
    }

    public void setAppId(Activity activity, int id) {
        // The activity argument is not read; the id goes into the static APP_ID that getAppId
        // returns.
        APP_ID = id;
    }

    public void setServer(Activity activity, String url) {
        // Null or empty both fall back to the baseurl string resource, and the chosen value is
        // also saved in preferences for getServer.
        if (url == null || TextUtils.isEmpty(url)) {
            server = activity.getString(R.string.baseurl);
        } else {
            server = url;
        }
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        editor.putString("server", server).commit();
    }

    public String getServer() {
        // In release mode the baseurl resource always wins and the field is overwritten with it.
        // In demo mode the field is used; if it is null, as in a new process, the saved "server"
        // value is used, or baseurl if nothing is saved.
        if (!isDemoApp()) {
            server = getString(R.string.baseurl);
        } else {
            if (server == null) {
                SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
                server = settings.getString("server", getString(R.string.baseurl));
            }
        }
        return server;
    }

    public static int getAppId(Context context) {
        // If app_id parses to 0 the field stays 0 and the resource is parsed again on each call.
        if (APP_ID == 0)
            APP_ID = Integer.parseInt(context.getString(R.string.app_id));
        return APP_ID;
    }

    public String setNextFeed(Activity activity, JSONObject feeds) {
        // The key is the current time in milliseconds as a string. Two calls in the same
        // millisecond share a key, so the second feed replaces the first. The returned key is what
        // getFeed needs.
        String key = String.valueOf(System.currentTimeMillis());
        try {
            Editor editor = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Activity.MODE_PRIVATE).edit();
            editor.putString(key, feeds.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    public JSONObject getFeed(Activity activity, String key) {
        // The entry is removed right after it is read, so a feed can be taken only once. A second
        // call with the same key reads an empty string, the parse fails, and the earlier feeds
        // object (or null) is returned.
        String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Activity.MODE_PRIVATE).getString(key, "");
        Editor editor = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Activity.MODE_PRIVATE).edit();
        editor.remove(key).commit();
        try {
            feeds = new JSONObject(sFeeds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return feeds;
    }

    public static void setJsonApp(Context context, JSONObject object) {
        // A null object is ignored, leaving both the cached tree and the saved copy as they were.
        if (object != null) {
            jsonApp = object;
            SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            Editor editor = settings.edit();
            editor.putString("json", object.toString()).commit();
        }
    }

    public static JSONObject getJsonApp(Context context) {
        // Lookup order is the static cache, then the "json" preference, then
        // Utilities.getCacheJsonFile. If parsing fails, jsonApp stays null and the next call tries
        // again.
        if (jsonApp == null) {
            String sInfos = "";
            SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            sInfos = settings.getString("json", "");
            if (TextUtils.isEmpty(sInfos)) {
                sInfos = Utilities.getCacheJsonFile(context);
            }
            try {
                jsonApp = new JSONObject(sInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Writes the tree back to preferences, so a tree loaded from the cache file is read
            // from preferences next time. setJsonApp ignores a null tree, and getAppId can throw
            // if the app_id resource is not numeric.
            if (AppsBuilderApplication.getAppId(context) != 0)
                setJsonApp(context, jsonApp);
        }
        return jsonApp;
    }

    public void setFacebookPreferences(boolean facebookAuth) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        editor.putBoolean("facebookAuth", facebookAuth).commit();
    }

    public boolean getFacebookAuthenticate() {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        boolean facebookAuth = settings.getBoolean("facebookAuth", false);
        return facebookAuth;
    }

    public void setMailingListRegistered(boolean registered) {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        editor.putBoolean("mailing_list", registered).commit();
    }

    public boolean getMailingListRegistered() {
        SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        boolean registered = settings.getBoolean("mailing_list", false);
        return registered;
    }

    public MediaPlayer getMediaPlayer() {
        // One player per application object, created on first request and handed to every caller.
        if (player == null) {
            player = new MediaPlayer();
        }
        return player;
    }

    public static void prepareRunnableMainThread(Activity parent, Runnable run) {
        // A null activity means the runnable is dropped without running.
        if (parent != null)
            parent.runOnUiThread(run);
    }

    public ABResult checkForIntegrity(Activity activity, JSONObject parent) {
        // SUCCESS only for a non-null object whose "categories" array has at least one entry;
        // otherwise FAILED.
        return ((parent != null) && parent.has("categories")) && parent.optJSONArray("categories").length() > 0 ? ABResult.SUCCESS : ABResult.FAILED;
    }

    public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
        Utilities.logout(activity, callback);
    }

    public void checkAuthApp(final Activity activity, final View view, JSONObject content, final OnABAuthListener listener, final boolean showBio) {
        JSONObject jsonAuth = null;
        boolean isEnabled = false;
        // The auth block sits at content.pageoption.auth. "enable" defaults to true, so an auth
        // object without that key still turns on the check. The catch covers a "pageoption" value
        // that is not an object.
        try {
            if ((content != null) && content.has("pageoption"))
                jsonAuth = content.optJSONObject("pageoption").optJSONObject("auth");
            if (jsonAuth != null)
                isEnabled = jsonAuth.optBoolean("enable", true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // With auth on, the check is posted to the UI thread and Utilities.checkForAppAuth takes
        // over the listener. Without it, SUCCESS is reported at once on the caller's thread.
        if ((jsonAuth != null) && isEnabled) {
            prepareRunnableMainThread(activity, new Runnable() {
                public void run() {
                    Utilities.checkForAppAuth(activity, view, listener, showBio);
                }
            });
        } else {
            listener.onAuthListener(ABResult.SUCCESS);
        }
    }

    public void checkForAuth(Activity activity) {
        JSONObject content = getJsonApp(activity);
        try {
            JSONObject po = content.optJSONObject("pageoption");
            // Only a pageoption object that lacks "auth" clears both logout flags; a tree without
            // pageoption leaves them as they are.
            if ((po != null) && !po.has("auth")) {
                setButtonLogout(activity, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
        JSONObject content = Utilities.getMailingListEnabled(activity);
        // The prompt appears only when the mailing-list config has enable true and this device is
        // not yet marked registered. In every other case SUCCESS is reported at once.
        if (content != null && content.optBoolean("enable", false) && !getMailingListRegistered()) {

            final String mailingListMessageThanks = content.optString("message_thx", "");
            final String mailingListMessage = content.optString("message", "");
            final Runnable yesClick = new Runnable() {
                public void run() {
                    Utilities.hideSoftwareKeyboard(activity);

                    boolean cancel = false;

                    // The email is read from the activity's view tree at click time, after the
                    // dialog has been set up below.
                    EditText mEmailView = ((EditText) activity.findViewById(R.id.email));
                    String emailSet = mEmailView.getText().toString();
                    EmailValidator ev = EmailValidator.getInstance();

                    // CHECK IF IS VALID EMAIL
                    if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
                        cancel = true;
                    }

                    MessageBar mMessageBar = getAbMessageBar(activity, false);

                    // An invalid or empty address shows a RETRY bar whose click does nothing and
                    // returns without calling the callback, so the flow waits for another attempt.
                    if (cancel) {
                        mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {

                            }
                        });
                        return;
                    } else {
                        // The device is marked registered before the request is sent, so it is not
                        // asked again, whatever the network result. The send ignores the response,
                        // and the callback fires only when the user taps OK on the thanks bar.
                        setMailingListRegistered(true);
                        activity.findViewById(R.id.login).setVisibility(View.GONE);


                        HashMap<String, String> data = new HashMap<String, String>();
                        String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
                        data.put("email", emailSet);
                        Utilities.getRemoteFile(activity, sUrl, data, null, false);

                        mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                                callback.callback(ABResult.SUCCESS);
                            }
                        });
                    }
                }
            };

            // Declining also marks the device registered, so the prompt never returns after a
            // "no".
            final Runnable noClick = new Runnable() {
                public void run() {
                    setMailingListRegistered(true);
                    callback.callback(ABResult.SUCCESS);
                }
            };

            // The dialog is built on the UI thread: the view is inflated and styled, the message
            // and an empty email field are set, and then prepareRunnableAuth wires yesClick and
            // noClick to it.
            prepareRunnableMainThread(activity, new Runnable() {
                public void run() {
                    View view = Utilities.inflateLoginView(activity);
                    Utilities.prepareDialogStyle(activity, view);
                    TextView messageView = (TextView) view.findViewById(R.id.message);
                    final EditText mEmailView = ((EditText) view.findViewById(R.id.email));
                    messageView.setText(mailingListMessage);
                    mEmailView.setHint("email@");
                    mEmailView.setText("");
                    mEmailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    mEmailView.setVisibility(View.VISIBLE);

                    Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
                }
            });

        } else
            callback.callback(ABResult.SUCCESS);
    }

    public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
        Utilities.hideSoftwareKeyboard(activity);
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // The URL is the server plus the get_promo_popup pattern formatted with the app id.
        String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));
        Utilities.getRemoteFile(activity, url, null,
                new OnAsyncDownloadCompleteListener() {

                    @Override
                    public void onAsyncDownloadComplete(DownloadData data) {
                        try {
                            // A null or non-JSON body throws here and ends in the catch, which
                            // still reports SUCCESS, so a failed popup does not block the caller.
                            final String content = new JSONObject(data._result).optString("message");
                            if (TextUtils.isEmpty(content)) {
                                listener.callback(ABResult.SUCCESS);
                                return;
                            }
                            final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
                            container.post(new Runnable() {
                                @Override
                                public void run() {
                                    final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                                    // inflate with a root attaches the layout to the content view
                                    // and returns that root, so the lookup finds the popup
                                    // container inside it.
                                    final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
                                    mContainer.setVisibility(View.VISIBLE);
                                    WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                                    TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
                                    mButton.setText("OK");
                                    mButton.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            mContainer.setVisibility(View.INVISIBLE);
                                            listener.callback(ABResult.SUCCESS);
                                        }
                                    });
                                    // The server URL serves as the base, so relative links in the
                                    // HTML resolve against it.
                                    mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.callback(ABResult.SUCCESS);
                        }
                    }
                }, false);
    }

    public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray content) {
        JSONArray bCategories;
        JSONObject bCategory;
        int index;

        /*
         * An empty position leaves the tree unchanged
		 */
        if (position != null && position.size() != 0) {

			/*
			 * Walk down the child arrays to the category at the given position;
			 * this loop is the same that is repeated in the getABCategory
			 * method, keep this in mind in case you modify either method
			 */
            try {
                // Only the in-memory tree from getJsonApp is changed; nothing is written back to
                // preferences. put is the last step, so a bad index throws before any change and
                // the tree stays as it was.
                bCategories = getJsonApp(activity).getJSONArray("categories");
                for (int i = 0; i < position.size() - 1; i++) {
                    index = position.get(i);
                    bCategory = bCategories.getJSONObject(index);
                    bCategories = bCategory.getJSONArray("child");
                }
                index = position.get(position.size() - 1);
                bCategory = bCategories.getJSONObject(index);
                bCategory.put("child", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static JSONObject getABCategory(Activity activity, ArrayList<Integer> position) {
        JSONObject jCategory = getJsonApp(activity);

        JSONArray bCategories;
        JSONObject bCategory;
        int index;

        /*
         * An empty position returns the whole app json
		 */
        if (position != null && position.size() != 0) {
            /*
			 * Walk down the child arrays to the category at the given position;
			 * this loop is the same that is repeated in the addContentToTree
			 * method, keep this in mind in case you modify either method
			 */
            try {
                bCategories = jCategory.getJSONArray("categories");
                for (int i = 0; i < position.size() - 1; i++) {
                    index = position.get(i);
                    bCategory = bCategories.getJSONObject(index);
                    bCategories = bCategory.getJSONArray("child");
                }
                index = position.get(position.size() - 1);
                jCategory = bCategories.getJSONObject(index);
            } catch (JSONException e) {
                e.printStackTrace();
                jCategory = null;
            } catch (NullPointerException e) {
                e.printStackTrace();
                jCategory = null;
            }
        }
        return jCategory;
    }

    /**
     * Authentication Facebook
     */
    public void facebookLoginClicked(final Activity activity, final String applicationId, Bundle savedInstanceState, OnABAuthListener callback) {
        // Kept for facebookView, which runs later from the session callback and needs both.
        this.activity = activity;
        authCallback = callback;
        Session session = null;
        // A session saved in the instance state is restored first; only if none comes back is a
        // new one built for the given application id.
        if (savedInstanceState != null) {
            session = Session.restoreSession(activity, null, this,savedInstanceState);
        }
        if (session == null) {
            session = new Session.Builder(activity).setApplicationId(applicationId).build();
        }

        Session.setActiveSession(session);
        // A cached token is opened directly, without the network check below.
        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            session.openForRead(new Session.OpenRequest(activity).setCallback(this));
        }

        // New, failed or closed sessions start a login when the network is up. A session that is
        // neither open nor closed opens itself; a closed one goes through openActiveSession, which
        // may show login UI. Either way the started flag is set, so a later close reports FAILED.
        if(session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)){
            if (Utilities.isNetworkAvailable(activity)) {
                if (!session.isOpened() && !session.isClosed()) {
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(this));

                } else {
                    Session.openActiveSession(activity, true, this);
                    facebookSessionStarted = true;
                }
            } else {
                AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
            }
        }

    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        facebookView(session);
    }

    /**
     * An open session marks facebook auth, reports SUCCESS right away, and registers the token
     * with the server on a separate thread. The profile is saved later, if the response carries
     * one. A session closed after a started login reports FAILED.
     */
    private void facebookView(final Session session) {
        if (session.isOpened()) {
            setFacebookPreferences(true);
            // The token is registered on a new thread while SUCCESS is reported at once, so the
            // listener does not wait for the server. The URL is the server plus the
            // facebook_register pattern formatted with the app id.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                    HashMap<String, String> data = new HashMap<String, String>();
                    String url = app.getServer() + String.format(getString(R.string.facebook_register), AppsBuilderApplication.getAppId(activity));
                    data.put("token", session.getAccessToken());
                    Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {

                                @Override
                                public void onAsyncDownloadComplete(DownloadData response) {
                                    String sResponse = response._result;
                                    try {
                                        // The profile is stored as JSON text; enabledUserProfile
                                        // later uses its length to decide whether a profile
                                        // exists.
                                        JSONObject jResponse = new JSONObject(sResponse);
                                        app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
                                    } catch (Exception e) {
                                        // No usable user profile in the response, ignore it
                                    }
                                }
                            }, false
                    );
                }
            });
            t.start();
            authCallback.onAuthListener(ABResult.SUCCESS);
        } else if (facebookSessionStarted && session.isClosed()) {
            // Closed sessions report FAILED only after a login has been started here; other states
            // report nothing.
            authCallback.onAuthListener(ABResult.FAILED);
        }
    }

    public void onClickLogout(Activity activity) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        Session session = Session.getActiveSession();
        // Reads the active session without a null check. The Facebook preference is cleared only
        // when the session was still open or opening.
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }

    /**
     * Beacon
     */
    public void beacons(final Activity activity, final OnJobCompleteListener callback) {
        // Without beacons in the app JSON this reports SUCCESS and returns, so the database is
        // left as it is.
        if (!hasBeacons(activity)) {
            callback.callback(ABResult.SUCCESS);
            return;
        }
        JSONObject content = AppsBuilderApplication.getJsonApp(getApplicationContext());
        JSONArray ibeacons = content.optJSONArray("beacons");
        if (ibeacons != null && ibeacons.length() > 0) {
            List<Integer> ids = new ArrayList<Integer>();
            DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
            dbHelper.open();
            // All rows are disabled first, then the JSON entries update existing ids or add new
            // ones, so beacons missing from the JSON stay disabled. For example, stored ids {1, 2}
            // and JSON ids [2, 3] leave 1 disabled, update 2 and add 3.
            dbHelper.disableAllBeacons();
            Cursor c = dbHelper.getAllBeacons();
            while (c.moveToNext()) {
                ids.add(c.getInt(c.getColumnIndex("_id")));
            }
            // The id cursor is closed before any writes, and the helper is closed once the loop
            // ends.
            c.close();
            for (int x = 0; x < ibeacons.length(); x++) {
                JSONObject ibeacon = ibeacons.optJSONObject(x);
                if (ids.contains(ibeacon.optInt("id"))) {
                    dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"),
                            ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"),
                            ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"),
                            ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                } else {
                    dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"),
                            ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"),
                            ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
                }
            }
            dbHelper.close();
            // SUCCESS is reported after the Bluetooth check whatever boolean it returns.
            Utilities.verifyBluetooth(activity, new OnSuccessListener() {
                @Override
                public void callback(boolean response) {
                    callback.callback(ABResult.SUCCESS);
                }
            });
            return;
        }
    }

    public void setUserProfile(Context context, String userProfile) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("user_profile", userProfile).commit();
    }

    public String getUserProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getString("user_profile", "");
    }

    public boolean enabledUserProfile(Context context) {
        String userProfile = getUserProfile(context);
        // More than three characters counts as a profile, so "" and "{}" do not, while {"a":1}
        // does.
        return userProfile.length() > 3;
    }

    /**
     * _result is the response body, which the listeners here parse as JSON.
     */
    static final class DownloadData {
        public Bundle _args;
        public String _result;
    }

    public static interface ABSwipeToRefreshListener {
        public void onRefresh();
    }

    /**
     * mailingList, promoPopup and beacons report through this, each calling it with SUCCESS.
     */
    public static interface OnJobCompleteListener {
        public void callback(ABResult res);
    }

    /**
     * checkAuthApp and the Facebook login flow report through this: SUCCESS, or FAILED when a
     * started Facebook login closes.
     */
    public static interface OnABAuthListener {
        public void onAuthListener(ABResult res);
    }

    /**
     * Used by Utilities.verifyBluetooth; beacons ignores the boolean it passes.
     */
    public interface OnSuccessListener {
        public void callback(boolean res);
    }

    public static interface OnAsyncJSONDownloadCompleteListener {
        public void onAsyncDownloadComplete(JSONObject object);
    }

    /**
     * Callback for Utilities.getRemoteFile, which hands back the response in a DownloadData.
     */
    public static interface OnAsyncDownloadCompleteListener {
        public void onAsyncDownloadComplete(DownloadData data);
    }

    public static interface OnAsyncDownloadQueueCompleteListener {
        public void onAsyncDownloadComplete(Utilities.FileRequestQueue requestQueue);
    }
}
