/*
 * Runs the app's start-up sequence from the launcher activity. Once app.init reports its mode, any
 * mode other than PUSH loads the app json and stops unless the integrity check succeeds. It then
 * applies the auth settings and chains the promo popup, mailing list, beacons and page-auth jobs.
 * Each job starts from the previous job's completion callback, so only one runs at a time. The
 * intermediate jobs' results are ignored, and only a FAILED page auth closes the activity.
 */
package com.garlavik;

import android.app.Activity;
import android.os.Bundle;

import com.garlavik.AppsBuilderApplication.ABMode;
import com.garlavik.AppsBuilderApplication.ABResult;
import com.garlavik.AppsBuilderApplication.OnABAuthListener;
import com.garlavik.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * The launcher: sets the app up, then runs the app-level jobs one after another.
 */
public class AppsBuilderMain extends Activity {

    public interface OnABModeListener {
        public void callback(AppsBuilderApplication.ABMode mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
        final Activity activity = this;
        // The jobs attach their views to the content view, looked up from download threads too:
        // the window makes it here, on the UI thread, before they start.
        getWindow().getDecorView();
        app.init(activity, new OnABModeListener() {
            @Override
            public void callback(ABMode mode) {
                // In PUSH mode none of the jobs run, and the activity stays as init left it.
                if (mode == ABMode.PUSH)
                    return;
                final JSONObject json = AppsBuilderApplication.getJsonApp(activity);
                if (app.checkForIntegrity(activity, json) != ABResult.SUCCESS)
                    return;
                app.checkForAuth(activity);
                app.promoPopup(activity, new OnJobCompleteListener() {
                    @Override
                    public void callback(ABResult res) {
                        app.mailingList(activity, new OnJobCompleteListener() {
                            @Override
                            public void callback(ABResult res) {
                                app.beacons(activity, new OnJobCompleteListener() {
                                    @Override
                                    public void callback(ABResult res) {
                                        // The whole content view is the page that auth guards. In
                                        // the tests, false as the last argument hides the page
                                        // during login, so true here keeps it visible.
                                        app.checkAuthApp(activity, findViewById(android.R.id.content), json, new OnABAuthListener() {
                                            @Override
                                            public void onAuthListener(ABResult res) {
                                                // A FAILED auth, such as a cancelled login dialog,
                                                // ends the launcher; SUCCESS leaves it running.
                                                if (res == ABResult.FAILED)
                                                    finish();
                                            }
                                        }, true);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }
}
