/*
 * Robolectric tests drive the app through AppHost as a user and the device would. push sends FCM
 * data messages and AppHost delivers the OnceService starts they cause and opens SignageActivity.
 * Results are read from the meta data store, the activity's views and the renderer's scene. Each
 * test gets its own AppHost, and tearDown stops the components before AppState.reset clears the
 * statics, so the next test starts as a fresh process would.
 */
package com.obrito.actifsignage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.TextureObject;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.obrito.signagelib.SignageApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's own jobs as a user and the device start them: first launch, the activation screen,
 * settings, the player screen, auto-start after boot and pushed commands.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so this host and its controllers
     * never carry over between tests.
     */
    AppHost host = new AppHost();

    @After
    public void tearDown() {
        // Activities and service go first, while the database helper they use is still open;
        // AppState.reset then closes it and nulls it.
        host.stop();
        AppState.reset();
    }

    /**
     * Looked up on each call through BravivexApplication, so it follows the helper that
     * AppState.reset replaces between tests.
     */
    DatabaseHandler db() {
        return BravivexApplication.getHelper(host.app);
    }

    /**
     * Throws a NullPointerException if id is not in the activity's current layout.
     */
    static int visibility(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    /** an FCM data message delivered as the FCM host does */
    void push(String id, String metaValue, String metaKey) {
        Bundle data = new Bundle();
        data.putString("id", id);
        data.putString("meta_value", metaValue);
        if (metaKey != null) data.putString("meta_key", metaKey);
        // A fresh service instance handles each message. The 100 ms idle runs what the message
        // posted to the main looper before the caller asserts.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        AppHost.idle(100);
    }

    /**
     * For example, venue("V77") gives a:1:{s:7:"venueid";s:3:"V77";}, each string prefixed with
     * its length.
     */
    static String venue(String venueid) {
        return "a:1:{s:7:\"venueid\";s:" + venueid.length() + ":\"" + venueid + "\";}";
    }

    @Test
    public void firstLaunchShowsDeviceIdOpensQuranDbAndTakesTokenFailurePath() {
        MainActivity main = host.startMain();
        // Another second of main-looper time for delayed work, beyond what startMain already
        // idled.
        AppHost.idle(1000);

        // The device id is made on first launch and stored under device/id; the nav header must
        // show the same value.
        String id = db().get_meta_data("device", "id");
        assertEquals(36, id.length());
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals(id, ((TextView) nav.getHeaderView(0).findViewById(R.id.device_id)).getText().toString());

        assertEquals("1", db().get_meta_data("db", "gen"));
        // A count query returns one row on success, so moveToFirst proves the Quran database
        // opened and the table exists.
        Cursor c = BravivexApplication.getQuranDB(main).getReadableDB().rawQuery("Select count(VerseID) as total from quran", null);
        assertTrue(c.moveToFirst());
        c.close();

        // no token here: the failure branch still decides the activation screen
        assertEquals("", db().get_meta_data("token", "value"));
        assertEquals(View.VISIBLE, visibility(main, R.id.start_layer));
    }

    @Test
    public void activationScreenStaysBehindTheGateAndTakesThePortalsPushes() {
        MainActivity main = host.startMain();
        AppHost.idle(1000);
        // first_time 0, not activated: waiting for the portal, the shared venue stored
        assertEquals(View.VISIBLE, visibility(main, R.id.start_layer));
        assertEquals(View.GONE, visibility(main, R.id.unique_key_layer));
        assertEquals(main.getString(R.string.SHARED_VENUE), db().get_meta_data("signage", "venueid"));
        // Before the venue push, the app has asked for no service start.
        assertNull(host.host.getNextStartedService());

        // Message 7501 carries the key id, which the activation screen shows.
        push("7501", "a:1:{s:5:\"keyid\";s:6:\"K12345\";}", null);
        assertEquals("K12345", ((TextView) main.findViewById(R.id.active_key)).getText().toString());
        assertEquals("Confirmation key:", ((TextView) main.findViewById(R.id.confirmation_key)).getText().toString());

        push("7500", venue("V77"), null);
        assertEquals("V77", db().get_meta_data("signage", "venueid"));
        assertEquals("1", db().get_meta_data("signage", "first_time"));
        // The venue push starts the service at once, yet venue_activated stays empty until
        // confirmation.
        assertNotNull(host.host.getNextStartedService());
        assertEquals("", db().get_meta_data("signage", "venue_activated"));

        // first_time 1 with auto start off: the next launch waits for the confirmation
        host.main.pause().stop().destroy();
        // The venue id is already stored now, so startMain's wait for it ends at once.
        main = host.startMain();
        AppHost.idle(1000);
        assertNull(host.host.getNextStartedService());
        assertEquals(View.VISIBLE, visibility(main, R.id.unique_key_layer));
        // The click is what starts the service here and shows the bottom controls.
        main.findViewById(R.id.confirmation_key).performClick();
        assertEquals(View.VISIBLE, visibility(main, R.id.bottom_control));
        assertNotNull(host.host.getNextStartedService());
    }

    @Test
    public void settingsDialogSavesAndLogoutAndExitFinish() {
        MainActivity main = host.startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The settings dialog is opened as the drawer would, and the latest shown AlertDialog is
        // then read from Robolectric.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.callbut_setting));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.id_userid)).setText("T7");
        ((Switch) dialog.findViewById(R.id.enable_auto_start)).setChecked(true);
        // a harmless mistake: the address field left empty is saved as it is
        ((EditText) dialog.findViewById(R.id.id_ipaddress)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(10);
        // One entry in the user id field is stored as both userid and terminalid and becomes
        // SignageApplication.DisplayID.
        assertEquals("T7", db().get_meta_data("client", "userid"));
        assertEquals("T7", db().get_meta_data("client", "terminalid"));
        assertEquals("1", db().get_meta_data("signage", "enable_auto_start"));
        assertEquals("", db().get_meta_data("client", "ipaddress", "none"));
        assertEquals("T7", SignageApplication.DisplayID);
        assertEquals("", SignageApplication.serverIpAddress);

        db().save_meta_data("profile", "user_id", "u1");
        // Logout clears the stored profile user and finishes the activity.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.callbut_login_logout));
        assertEquals("", db().get_meta_data("profile", "user_id"));
        assertTrue(main.isFinishing());

        // A second MainActivity, since the first is finishing, checks that Exit finishes too.
        MainActivity again = host.startMain();
        again.onNavigationItemSelected(((NavigationView) again.findViewById(R.id.nav_view)).getMenu().findItem(R.id.callbut_exit));
        assertTrue(again.isFinishing());
    }

    @Test
    public void serviceFirstStartOpensThePlayerWhichDrawsAndBinds() {
        // The shared venue and today's date already stored, so the screen does not restart itself
        // on a first day.
        SignageActivity signage = startPlayer(host.app.getString(R.string.SHARED_VENUE), false);
        OnceService service = host.service.get();
        assertNotNull(signage);
        AppHost.frames(signage.mRenderer, 20);

        // After 20 frames no bitmaps are left in the renderer's list and the scene holds more than
        // ten textures.
        assertTrue(signage.mRenderer.bitmap_list.isEmpty());
        assertTrue(signage.mRenderer.sceneSprite.texture_list.size() > 10);
        assertNotNull(signage.mRenderer.mService);
        // One registered client shows the renderer bound through the binder AppHost handed to
        // bindService.
        assertEquals(1, service.mClients.size());
        // the shared venue is not activated: the activation overlay is on the screen
        TextureObject overlay = signage.mRenderer.sceneSprite.texture_list.get("activation_back");
        assertNotNull(overlay);
        assertTrue(overlay.visible);
        assertFalse(signage.mRenderer.is_activate);
    }

    @Test
    public void bootStartsTheLauncherOnlyWithAutoStartOn() {
        db().save_meta_data("signage", "venueid", "V1");
        // With a venue but no auto start, the boot broadcast starts no activity.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle(10);
        assertNull(host.host.getNextStartedActivity());

        db().save_meta_data("signage", "enable_auto_start", "1");
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle(10);
        // getNextStartedActivity takes the start off the queue, so only the second broadcast's
        // start is seen.
        Intent started = host.host.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theaterModeAndHdmiInputArePushed() {
        SignageActivity signage = startPlayer("V5", false);
        // theater mode pushed as a setting: the HDMI input is shown
        push("3085", "a:1:{s:12:\"theater_mode\";s:1:\"1\";}", "theater_mode");
        host.deliverService();
        assertTrue(signage.mRenderer.theater_mode());
        assertTrue(signage.mRenderer.live_input);
        assertNotNull(signage.mRenderer.layoutPlugin.mRealtekeHdmi);

        // the HDMI input on by the venue's options, on a venue that never had a banner list: the
        // scene runs on
        push("3085", "a:1:{s:12:\"theater_mode\";s:1:\"0\";}", "theater_mode");
        // Theater mode is turned off first, so live_input staying true comes from the hdmi_input
        // option alone.
        push("3085", "a:1:{s:10:\"hdmi_input\";s:1:\"1\";}", "option_setting");
        host.deliverService();
        assertFalse(signage.mRenderer.theater_mode());
        assertTrue(signage.mRenderer.live_input);
        // Six seconds of frames: the test passes as long as drawing throws nothing.
        AppHost.run(signage.mRenderer, 6000);
    }

    /** the player as the app opens it; newDay: the screen has not seen today yet (first start) */
    SignageActivity startPlayer(String venueid, boolean newDay) {
        // Calendar.DATE is the day of the month. Storing today marks the day as seen, which skips
        // the first-day self-restart.
        if (!newDay)
            db().save_meta_data("current", "day", String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.DATE)));
        host.startMain();
        AppHost.idle(1000);
        push("7500", venue(venueid), null);
        host.deliverService();
        return host.openSignage();
    }

    @Test
    public void clockHandsShowTheTime() {
        SignageActivity signage = startPlayer("V3", false);
        // the scene runs in full once the prayer engine has started (5 s)
        AppHost.run(signage.mRenderer, 6000);
        TextureObject minute = signage.mRenderer.sceneSprite.texture_list.get("minute");
        TextureObject hour = signage.mRenderer.sceneSprite.texture_list.get("hour");
        assertNotNull(minute);
        assertNotNull(hour);
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Seconds are folded in so the hands move between whole minutes.
        double minutes = now.get(java.util.Calendar.MINUTE) + now.get(java.util.Calendar.SECOND) / 60.0;
        double hours = now.get(java.util.Calendar.HOUR) + minutes / 60.0;
        // hands turn clockwise from 12: angle = -fraction of the dial * 2 pi
        assertEquals(-minutes / 60.0 * 2 * Math.PI, minute.angle, 0.2);
        // HOUR runs 0-11, a twelve-hour dial. At 3:15:00, the minute angle is -15/60 x 2 pi =
        // -1.571 and the hour angle is -3.25/12 x 2 pi = -1.702. The 0.2 rad tolerance absorbs the
        // time between drawing and reading the clock.
        assertEquals(-hours / 12.0 * 2 * Math.PI, hour.angle, 0.2);
    }

    @Test
    public void layoutChangeAndDailyRestart() {
        SignageActivity signage = startPlayer("V4", true);
        // Every data source the media player opens reports a 400 ms length, so the chime can be
        // prepared and played.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(new org.robolectric.shadows.ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public org.robolectric.shadows.ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
                return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(400, 0);
            }
        });
        // the renderer's layout change (410) reaches LayoutCore.changeLayout: layout 2 chimes
        signage.mRenderer.init_done = true;
        signage.mRenderer.set_img(2);
        AppHost.idle(10);
        // The chime is checked only through the layoutCore log line it writes.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("layoutCore").toString().contains("beep sound start"));

        // the first day seen: once the prayer engine has made its first calculation (10 s), the
        // screen restarts itself with the service: the service stops (1080), both are made again
        OnceService before = host.service.get();
        // 120 frames at 100 ms, past the 10 s first calculation that triggers the first-day
        // restart.
        AppHost.run(signage.mRenderer, 12000);
        // deliverService handles the service's stop by destroying it, running the main thread
        // until the next start, and delivering that start again.
        host.deliverService();
        AppHost.idle(300);
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("onceServiceCore").toString().contains("broadcast 1080"));
        // Both the service and the screen must be new instances, not the ones from before the
        // restart.
        assertTrue(host.service.get() != before && host.signage.get() != signage);
        assertEquals(1, host.service.get().mClients.size());
        // The new screen has bound again, and the new service has exactly one client.
        assertNotNull(host.signage.get().mRenderer.mService);
    }
}
