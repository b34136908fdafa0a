/*
 * Exercises the app's jobs end to end against AppsBuilderServer: image loading, the promo popup,
 * the mailing list, page login and logout, Facebook login, beacon storage and the message bar.
 * Each test launches the activity and calls a job with results::add as its listener. It then
 * checks the content view, what the server recorded and the order of results. await covers each
 * step that goes through a download thread.
 */
package com.garlavik;

import static com.garlavik.AppsBuilderApplication.ABResult.FAILED;
import static com.garlavik.AppsBuilderApplication.ABResult.SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.facebook.Session;
import com.facebook.SessionState;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

public class JobsTest extends AppTestCase {

    @Test
    public void imageLoaderLoadsAServedImageAndKeepsItInMemory() throws Exception {
        // The loader fetches this 4 by 3 PNG from the served folder at images/logo.png.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", new File(images, "logo.png"));
        AppsBuilderMain activity = launch();
        ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
        String url = app.getString(R.string.baseurl) + "images/logo.png";
        final ImageView view = new ImageView(activity);
        loader.get(url, ImageLoader.getImageListener(view, 0, 0));
        await(() -> view.getDrawable() != null);
        // isCached asks the memory cache, so this passes only if the bitmap was stored there after
        // the download.
        assertTrue(loader.isCached(url, 0, 0));
    }

    @Test
    public void promoMessageShowsThePopupUntilOk() throws Exception {
        startServer("<b>Sale</b>");
        final AppsBuilderMain activity = launch();
        app.promoPopup(activity, results::add);
        // The popup is added only after the promo download finishes, hence the wait.
        await(() -> activity.findViewById(R.id.promopopupContainer) != null);
        View popup = activity.findViewById(R.id.promopopupContainer);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("<b>Sale</b>", shadowOf((WebView) popup.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);
        // Nothing is reported while the popup shows; SUCCESS comes only when OK is pressed.
        assertTrue(results.isEmpty());
        click(popup, R.id.mbButton);
        // Pressing OK leaves the popup INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, popup.getVisibility());
        assertEquals(Collections.singletonList(SUCCESS), results);
    }

    @Test
    public void noPromoMessageOrNoServerIsSuccessWithoutAPopup() throws Exception {
        AppsBuilderMain activity = launch();
        app.promoPopup(activity, results::add);
        await(() -> results.size() == 1);
        // With the server stopped the download fails, which still reports SUCCESS and adds no
        // popup.
        server.stop();
        app.promoPopup(activity, results::add);
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList(SUCCESS, SUCCESS), results);
        assertNull(activity.findViewById(R.id.promopopupContainer));
    }

    @Test
    public void mailingListKeepsTheDialogForAnInvalidEmailAndSendsAValidOne() throws Exception {
        final AppsBuilderMain activity = launch();
        // The app json is replaced after launch, so the job reads this mailing_list block.
        setJsonApp("{\"mailing_list\":{\"enable\":true,\"message\":\"Join us\",\"message_thx\":\"Thanks\"}}");
        app.mailingList(activity, results::add);
        // Unlike the promo popup, this dialog is shown synchronously.
        View dialog = shownDialog(activity);
        assertEquals("Join us", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        type(dialog, R.id.email, "not-an-email");
        click(dialog, R.id.confirm);
        // An invalid address shows the hint in the bar and keeps the dialog open.
        assertEquals("Please insert a valid email.", messageBarText(activity));
        assertEquals(View.VISIBLE, dialog.getVisibility());
        type(dialog, R.id.email, "ann@example.com");
        click(dialog, R.id.confirm);
        // A valid address hides the dialog at once, before the server has the email.
        assertNull(shownDialog(activity));
        await(() -> server.emails.contains("ann@example.com"));
        assertEquals("Thanks", messageBarText(activity));
        // The job reports only when the thanks bar is dismissed.
        assertTrue(results.isEmpty());
        click(activity.findViewById(R.id.messageBar), R.id.mbButton);
        assertEquals(Collections.singletonList(SUCCESS), results);
    }

    @Test
    public void decliningTheMailingListIsSuccessAndIsNotAskedAgain() throws Exception {
        AppsBuilderMain activity = launch();
        setJsonApp("{\"mailing_list\":{\"enable\":true}}");
        app.mailingList(activity, results::add);
        // Cancelling counts as SUCCESS and is remembered, so the second call shows no dialog and
        // reports SUCCESS straight away.
        click(shownDialog(activity), R.id.cancel);
        app.mailingList(activity, results::add);
        assertNull(shownDialog(activity));
        assertEquals(Arrays.asList(SUCCESS, SUCCESS), results);
    }

    @Test
    public void loginShowsTheServersRefusalStoresTheProfileAndLogoutClearsIt() throws Exception {
        final AppsBuilderMain activity = launch();
        View page = activity.findViewById(android.R.id.content);
        // With pageoption.auth present and false as the last argument, the dialog shows and the
        // page goes INVISIBLE.
        app.checkAuthApp(activity, page, new JSONObject("{\"pageoption\":{\"auth\":{}}}"), results::add, false);
        View dialog = shownDialog(activity);
        assertEquals(View.INVISIBLE, page.getVisibility());
        click(dialog, R.id.confirm);
        assertEquals("Please insert username and password.", messageBarText(activity));
        type(dialog, R.id.username, "ann");
        type(dialog, R.id.password, "wrong");
        click(dialog, R.id.confirm);
        // The server's refusal message reaches the bar, and the listener hears nothing yet.
        await(() -> "Wrong username or password".equals(messageBarText(activity)));
        assertTrue(results.isEmpty());
        type(dialog, R.id.password, "secret");
        click(dialog, R.id.confirm);
        await(() -> !results.isEmpty());
        assertEquals(Collections.singletonList(SUCCESS), results);
        // The stored profile is exactly the user_profile object the server sent.
        assertEquals(new JSONObject().put("username", "ann").toString(), app.getUserProfile(app));
        assertTrue(app.getTimeoutAuthentication(app) > 0);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertNull(shownDialog(activity));
        assertEquals(Collections.singletonList("ann"), new ArrayList<String>(server.logins.values()));

        // logout's reply arrives as raw text on a download thread and becomes the second entry of
        // results.
        app.logout(activity, data -> results.add(data._result));
        await(() -> results.size() == 2);
        assertEquals("ann", new JSONObject((String) results.get(1)).getString("username"));
        assertTrue(server.logins.isEmpty());
        assertFalse(app.enabledUserProfile(app));
        assertEquals(-1, app.getTimeoutAuthentication(app));
    }

    @Test
    public void withoutPageAuthOrWithAStoredProfileAuthIsSuccessAtOnce() throws Exception {
        AppsBuilderMain activity = launch();
        View page = activity.findViewById(android.R.id.content);
        // A pageoption without an auth key shows no dialog, and a stored profile skips the dialog
        // as well.
        app.checkAuthApp(activity, page, new JSONObject("{\"pageoption\":{}}"), results::add, true);
        app.setUserProfile(app, "{\"username\":\"ann\"}");
        app.checkAuthApp(activity, page, new JSONObject("{\"pageoption\":{\"auth\":{}}}"), results::add, true);
        assertEquals(Arrays.asList(SUCCESS, SUCCESS), results);
        assertNull(shownDialog(activity));

        // checkForAuth with a json lacking page auth turns off both logout button settings that
        // are set here.
        app.setButtonLogout(app, true, true);
        setJsonApp("{\"pageoption\":{}}");
        app.checkForAuth(activity);
        assertFalse(app.getButtonLogoutEnabled(app));
        assertFalse(app.isButtonMenuLogoutHome(app));
    }

    @Test
    public void facebookLoginRegistersTheTokenAndLogoutClosesTheSession() throws Exception {
        AppsBuilderMain activity = launch();
        // SUCCESS is reported synchronously; the profile holding the session token is stored only
        // after a server round trip.
        app.facebookLoginClicked(activity, "facebook-app", null, results::add);
        assertEquals(Collections.singletonList(SUCCESS), results);
        assertTrue(app.getFacebookAuthenticate());
        final String token = Session.getActiveSession().getAccessToken();
        await(() -> app.getUserProfile(app).contains(token));
        app.onClickLogout(activity);
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(app.getFacebookAuthenticate());
        // The SDK reports a cancelled or failed login with a closed session.
        app.call(Session.getActiveSession(), SessionState.CLOSED_LOGIN_FAILED, new Exception("cancelled"));
        // That closed state reaches the same listener as FAILED.
        assertEquals(Arrays.asList(SUCCESS, FAILED), results);
    }

    @Test
    public void facebookLoginWithoutANetworkAsksToCheckTheConnection() throws Exception {
        AppsBuilderMain activity = launch();
        // With no active network, login stops at the connection hint and reports no result.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.facebookLoginClicked(activity, "facebook-app", null, results::add);
        assertEquals("Check your internet connection", messageBarText(activity));
        assertTrue(results.isEmpty());
    }

    @Test
    public void beaconsOfTheAppJsonAreAddedUpdatedAndDisabled() throws Exception {
        AppsBuilderMain activity = launch();
        // An empty list comes first, then two beacons, then only beacon 1 with a new message.
        setJsonApp("{\"beacons\":[]}");
        app.beacons(activity, results::add);
        setJsonApp("{\"beacons\":[{\"id\":1,\"enabled\":true,\"message\":\"hi\"},{\"id\":2,\"enabled\":true,\"message\":\"two\"}]}");
        app.beacons(activity, results::add);
        setJsonApp("{\"beacons\":[{\"id\":1,\"enabled\":true,\"message\":\"bye\"}]}");
        app.beacons(activity, results::add);
        assertEquals(Arrays.asList(SUCCESS, SUCCESS, SUCCESS), results);

        DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
        Cursor cursor = db.getAllBeacons();
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext())
            rows.add(cursor.getInt(cursor.getColumnIndex("_id")) + " " + cursor.getInt(cursor.getColumnIndex("enabled"))
                    + " " + cursor.getString(cursor.getColumnIndex("message")));
        db.close();
        // Beacon 1 was added and then updated to bye. Beacon 2 is missing from the last list, so
        // it stays in the table with enabled 0 rather than being deleted.
        assertEquals(Arrays.asList("1 1 bye", "2 0 two"), rows);
    }

    @Test
    public void messageBarShowsUntilItsButtonHidesItAndCallsTheListener() throws Exception {
        AppsBuilderMain activity = launch();
        // true picks the coloured background, and the listener records the click.
        app.getAbMessageBar(activity, true).show("Saved", "UNDO", -1, () -> results.add("clicked"));
        View bar = activity.findViewById(R.id.messageBar);
        assertEquals("Saved", messageBarText(activity));
        assertEquals("UNDO", ((TextView) bar.findViewById(R.id.mbButton)).getText().toString());
        assertEquals(app.getColor(R.color.message_bar_color), ((ColorDrawable) bar.getBackground()).getColor());
        click(bar, R.id.mbButton);
        // The button hides the bar with GONE before calling the listener.
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(Collections.singletonList("clicked"), results);
    }
}
