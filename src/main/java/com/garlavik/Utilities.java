/*
 * Static helpers for background HTTP downloads, the shared preferences, device registration, the
 * login dialog flow and logout. Each download runs on a new thread and reports to its listener on
 * that thread, with a null result on failure. Callers that touch views must therefore move back to
 * the UI thread, as checkForAppAuth does. Server replies pass through toJson, which turns anything
 * unparsable into an empty object. Callers then read fields with opt methods and fall back to
 * defaults.
 */
package com.garlavik;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garlavik.AppsBuilderApplication.ABResult;
import com.garlavik.AppsBuilderApplication.DownloadData;
import com.garlavik.AppsBuilderApplication.OnABAuthListener;
import com.garlavik.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.garlavik.AppsBuilderApplication.OnSuccessListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Utilities {
    private static final String TAG = "Utilities";

    /**
     * The type that OnAsyncDownloadQueueCompleteListener hands on.
     */
    public static class FileRequestQueue {
    }

    /**
     * Downloads url on a background thread: a GET when data is null, else a POST of data
     * form-encoded. The listener, when there is one, gets the body on that thread, or null when
     * the download failed. Every caller passes false for useCache, and nothing here reads it.
     */
    public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data,
                                     final OnAsyncDownloadCompleteListener listener, boolean useCache) {
        // The thread is not tied to the activity, so the listener may run after the activity has
        // finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadData download = new DownloadData();
                // _result stays null on any failure, so listeners must handle null.
                download._result = download(url, data);
                if (listener != null)
                    listener.onAsyncDownloadComplete(download);
            }
        }).start();
    }

    private static String download(String url, HashMap<String, String> data) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A non-null map makes a POST whose body joins key=value pairs with '&', each side
            // URL-encoded in UTF-8. For example, {username=ann, password=secret} gives
            // username=ann&password=secret, in the map's iteration order.
            if (data != null) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    if (form.length() > 0)
                        form.append('&');
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                // Output must be enabled before getOutputStream is called; with output on, the
                // default GET is sent as a POST.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            // Only status 200 counts as success; any other status, 204 included, gives null just
            // like an I/O error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            return read(connection.getInputStream());
        } catch (IOException e) {
            Log.w(TAG, "download of " + url + " failed", e);
            return null;
        } finally {
            // Runs on every path, including the early null returns, so the connection is released
            // each time.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Rebuilds the text line by line, so line endings become '\n' and a final newline is always
     * added: "a\r\nb" reads back as "a\nb\n", and an empty stream gives "".
     */
    private static String read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
            text.append(line).append('\n');
        reader.close();
        return text.toString();
    }

    /**
     * Catches every exception, not only JSONException, so null text from a failed download also
     * gives {}.
     */
    private static JSONObject toJson(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, and that counts as
        // offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    private static SharedPreferences getSettings(Context context) {
        // This is the same preference file the application uses, so the services and auth_timeout
        // keys are shared with it.
        return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Keeps the id that a push service gave this device, sent to the server by registerDevice.
     */
    public static void setServiceEvent(Context context, String service, String id) {
        SharedPreferences settings = getSettings(context);
        try {
            // services maps each service name to its id, and a repeated name replaces the old id:
            // {"p":"a"} plus ("p", "b") becomes {"p":"b"}. If the stored text is not valid JSON,
            // the id is not saved.
            JSONObject services = new JSONObject(settings.getString("services", "{}"));
            services.put(service, id);
            settings.edit().putString("services", services.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the stored AppsBuilder id and the push services' ids; the server answers with the id
     * to keep.
     */
    public static void registerDevice(final Activity activity) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
        // Sends the raw JSON text of every stored service id, read at call time.
        data.put("services", getSettings(activity).getString("services", "{}"));
        getRemoteFile(activity, app.getServer() + activity.getString(R.string.register_device), data,
                new OnAsyncDownloadCompleteListener() {
                    @Override
                    public void onAsyncDownloadComplete(DownloadData response) {
                        // Runs on the download thread. A failed or unparsable reply gives an empty
                        // id, and the stored id is kept.
                        String abId = toJson(response._result).optString("appsbuilderid");
                        if (!TextUtils.isEmpty(abId))
                            AppsBuilderApplication.setAppsBuilderId(activity, abId);
                    }
                }, false);
    }

    /**
     * The app json cached in the path_cache folder, "" when there is none.
     */
    public static String getCacheJsonFile(Context context) {
        // path_cache is a format string filled with app_id to name the app's folder under the
        // cache dir; the json file in that folder is read whole.
        File file = new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)) + "/json");
        try {
            return read(new FileInputStream(file));
        } catch (IOException e) {
            // A missing or unreadable file gives the empty string, never null.
            return "";
        }
    }

    public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter, where getDefaultAdapter is null, reports false just
        // as Bluetooth switched off does.
        listener.callback(adapter != null && adapter.isEnabled());
    }

    public static JSONObject getMailingListEnabled(Activity activity) {
        JSONObject json = AppsBuilderApplication.getJsonApp(activity);
        // Gives null when there is no app json, and also when the json has no mailing_list object.
        return json == null ? null : json.optJSONObject("mailing_list");
    }

    /**
     * Adds a login dialog, hidden, to the activity's content view and returns it.
     */
    public static View inflateLoginView(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Each call adds another login view, so views from earlier flows remain as children of the
        // content view.
        View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
        content.addView(view);
        return view;
    }

    public static void prepareDialogStyle(Activity activity, View view) {
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    /**
     * Confirm runs yes; cancel hides the dialog, then runs no. showCredentials says whether the
     * username and password fields show.
     */
    public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean showCredentials) {
        int credentials = showCredentials ? View.VISIBLE : View.GONE;
        view.findViewById(R.id.username).setVisibility(credentials);
        view.findViewById(R.id.password).setVisibility(credentials);
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm leaves the dialog up; yes decides when to hide it, which checkForAppAuth
                // does only after the server accepts.
                yes.run();
            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.setVisibility(View.GONE);
                no.run();
            }
        });
    }

    /**
     * SUCCESS at once when a user profile is stored; else the login dialog, until the server
     * accepts the credentials (SUCCESS) or the user cancels (FAILED). Unless showBio, the page is
     * hidden until success.
     */
    public static void checkForAppAuth(final Activity activity, final View page, final OnABAuthListener listener, boolean showBio) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // A stored profile skips the dialog entirely and leaves the page as it is.
        if (app.enabledUserProfile(activity)) {
            listener.onAuthListener(ABResult.SUCCESS);
            return;
        }
        // INVISIBLE hides the page but keeps its layout space. The page comes back only on a
        // successful login, not on cancel.
        if (!showBio)
            page.setVisibility(View.INVISIBLE);
        final View view = inflateLoginView(activity);
        final TextView username = (TextView) view.findViewById(R.id.username);
        final TextView password = (TextView) view.findViewById(R.id.password);
        prepareDialogStyle(activity, view);

        Runnable yes = new Runnable() {
            @Override
            public void run() {
                hideSoftwareKeyboard(activity);
                String user = username.getText().toString();
                String pass = password.getText().toString();
                // Empty fields are refused before any network call, and the dialog stays open for
                // another try.
                if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
                    app.getAbMessageBar(activity, false).show("Please insert username and password.", "RETRY", -1, null);
                    return;
                }
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("username", user);
                data.put("password", pass);
                data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
                getRemoteFile(activity, app.getServer() + activity.getString(R.string.login), data,
                        new OnAsyncDownloadCompleteListener() {
                            @Override
                            public void onAsyncDownloadComplete(final DownloadData response) {
                                // The reply arrives on the download thread, so the view changes
                                // and the listener call are handed to prepareRunnableMainThread.
                                AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
                                    @Override
                                    public void run() {
                                        JSONObject answer = toJson(response._result);
                                        // Success depends only on a user_profile object in the
                                        // reply. Any other reply, including the empty object from
                                        // a failed download, shows the server's message or the
                                        // connection hint and keeps the dialog open.
                                        JSONObject profile = answer.optJSONObject("user_profile");
                                        if (profile != null) {
                                            // The profile is stored as JSON text, and the auth
                                            // timeout is set before the listener learns of the
                                            // success.
                                            app.setUserProfile(activity, profile.toString());
                                            app.setTimeoutAuthentication(activity);
                                            view.setVisibility(View.GONE);
                                            page.setVisibility(View.VISIBLE);
                                            listener.onAuthListener(ABResult.SUCCESS);
                                        } else {
                                            app.getAbMessageBar(activity, false).show(answer.optString("message", "Check your internet connection"), "RETRY", -1, null);
                                        }
                                    }
                                });
                            }
                        }, false);
            }
        };
        Runnable no = new Runnable() {
            @Override
            public void run() {
                // The page stays hidden; the listener decides what follows, such as finishing the
                // activity.
                listener.onAuthListener(ABResult.FAILED);
            }
        };
        prepareRunnableAuth(activity, view, yes, no, true);
    }

    /**
     * Forgets the user profile and its timeout here, then on the server, whose answer goes to the
     * callback.
     */
    public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // Local state is cleared before the request, so the user is logged out here even when the
        // server can't be reached.
        app.setUserProfile(activity, "");
        getSettings(activity).edit().remove("auth_timeout").commit();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
        // callback gets the server's reply on the download thread, or null when the request fails.
        getRemoteFile(activity, app.getServer() + activity.getString(R.string.logout), data, callback, false);
    }
}
