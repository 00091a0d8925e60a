/*
 * Tests that run stubs.Server on a free port for each test and point the server setting at it.
 * slug keeps its default, so every logged path is under /app/test/. until polls a condition,
 * idling the main looper, because the service, the receiver and the update check do their work on
 * other threads. Payloads POSTed to the stub's send route reach the app through the stream, and
 * server.log shows what the app requested.
 */
package net.galrobex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.Server;

/** Jobs 3, 7, 11 and 12 against stubs/Server.java on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final Server server = new Server(5, "0.5.0", null);
    private HttpServer http;
    private String api;

    @Before public void start() throws Exception {
        // visible is static, so a true left over from another test would keep the chat
        // notifications from being posted.
        MainActivity.visible = false;
        http = server.start(0);
        app.getSharedPreferences("app", 0).edit()
                .putString("server", "http://127.0.0.1:" + http.getAddress().getPort()).commit();
        // This is built after the commit, so it carries the stub's port.
        api = MainActivity.base(app) + "api/android/";
    }

    @After public void stop() {
        http.stop(0);
    }

    private static void until(BooleanSupplier ok) throws InterruptedException {
        // The condition is checked first, so one that already holds never waits; otherwise each
        // round asserts the 10 s deadline, idles and sleeps 50 ms.
        for (long end = System.currentTimeMillis() + 10000; !ok.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private String notice() {
        // This finds the service's ongoing notice by its id; its text is the status that
        // LinkService set last.
        Notification n = shadowOf(nm).getNotification(Notifier.ID_LINK);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test public void serviceGetsMissedThenLivePayloadsReportsPermsAndTellsWhenCutOff() throws Exception {
        // This payload is sent before the service exists, so it is expected back from the missed
        // batch as n1 rather than under its own tag.
        LinkService.post(api + "send", "{\"tag\":\"chat-1\",\"title\":\"Før\",\"url\":\"#/chat/1\"}");
        ServiceController<LinkService> s = Robolectric.buildService(LinkService.class).create();
        try {
            until(() -> shadowOf(nm).getNotification("n1", 0) != null);
            assertEquals("Forbundet", notice());
            // The report body must equal a fresh Perms.toJson, since no state changes in between.
            assertTrue(server.log.contains("POST /app/test/api/android/perms " + Perms.toJson(app)));

            // Sent while the service is connected, this payload arrives live and is posted under
            // its own tag.
            LinkService.post(api + "send", "{\"tag\":\"chat-2\",\"title\":\"Nu\",\"body\":\"Hej\"}");
            until(() -> shadowOf(nm).getNotification("chat-2", 0) != null);

            // Stopping the stub ends the stream, so the loop falls through to the retry notice.
            http.stop(0);
            until(() -> "Ingen forbindelse – prøver igen".equals(notice()));
        } finally {
            // destroy interrupts the loop and disconnects the stream on another thread, so the
            // loop does not keep running after the test.
            s.destroy();
        }
    }

    @Test public void destroyWhileConnectedReturnsAndStopsShowing() throws Exception {
        ServiceController<LinkService> s = Robolectric.buildService(LinkService.class).create();
        until(() -> "Forbundet".equals(notice()));
        s.destroy();
        // After destroy, a payload sent to the stub must not be posted; 300 ms gives a live reader
        // time to show it.
        LinkService.post(api + "send", "{\"tag\":\"chat-3\"}");
        Thread.sleep(300);
        assertNull(shadowOf(nm).getNotification("chat-3", 0));
    }

    @Test public void declineClosesCancelsAndTellsTheServer() throws Exception {
        Notifier.channels(app);
        Notifier.show(app, new JSONObject("{\"tag\":\"call-8\",\"call\":true,\"call_id\":8}"));
        CallActivity a = Robolectric.buildActivity(CallActivity.class,
                shadowOf(shadowOf(nm).getNotification("call-8", 0).fullScreenIntent).getSavedIntent())
                .setup().get();
        LinearLayout c = (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Afvis is the last child of the ringing screen's column.
        c.getChildAt(c.getChildCount() - 1).performClick();
        // The receiver sends the decline from its own thread, so the test waits until the stub has
        // logged it.
        until(() -> server.log.contains("POST /app/test/api/android/call/8/decline"));
        assertNull(shadowOf(nm).getNotification("call-8", 0));
        assertTrue(a.isFinishing());
    }

    @Test public void newerVersionAsksAndHentOpensTheApk() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The stub offers 0.5.0, and the message reports 0.4.0 as the app's own version.
        assertEquals("Version 0.5.0 er klar (du har 0.4.0). Hent den og tryk Installér.",
                shadowOf(d).getMessage().toString());
        // The positive button starts ACTION_VIEW on the apk route under the API.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent get = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, get.getAction());
        assertEquals(api + "apk", get.getDataString());
    }

    @Test public void sameVersionIsQuietAndChecksWaitSixHoursUnlessForced() throws Exception {
        // This second stub offers the same 0.4.0, so only its log of update checks can change.
        Server same = new Server(4, "0.4.0", null);
        HttpServer h = same.start(0);
        app.getSharedPreferences("app", 0).edit()
                .putString("server", "http://127.0.0.1:" + h.getAddress().getPort()).commit();
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // LinkService is never created here, so the one logged request is the start's update
            // check.
            until(() -> same.log.size() == 1);
            // The unforced check right after the first sends nothing, the forced one makes the
            // second request, and the wait shows that no third arrives.
            Updater.check(a, false);
            Updater.check(a, true);
            until(() -> same.log.size() == 2);
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertEquals(2, same.log.size());
            // A check that finds the same version shows no dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            h.stop(0);
        }
    }
}
