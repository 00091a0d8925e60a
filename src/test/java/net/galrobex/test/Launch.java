/*
 * Starts the app on Robolectric the way Android would, against a running server (stubs/Server.java),
 * and prints what a user would see until -Dseconds (default 60) pass: the web view's URL, each
 * notification posted or removed, each activity the app starts and each dialog. It plays the host
 * and nothing more. Not a test, so surefire's default includes leave it out:
 *
 *     mvn -B test -Dtest=Launch -Dserver=http://127.0.0.1:PORT [-Dslug=...] [-Dseconds=N]
 */
package net.galrobex.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor settings = app.getSharedPreferences("app", 0).edit();
        for (String key : new String[]{"server", "slug"}) {
            if (System.getProperty(key) != null) settings.putString(key, System.getProperty(key));
        }
        settings.commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // What startForegroundService leads to on a device.
        ServiceController<LinkService> link = Robolectric.buildService(LinkService.class).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        String url = null;
        AlertDialog dialog = null;
        Map<String, String> shown = new HashMap<>();
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (!MainActivityTest.url(main).equals(url)) {
                url = MainActivityTest.url(main);
                System.out.println("web view: " + url);
            }

            Map<String, String> now = new HashMap<>();
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                Notification n = s.getNotification();
                now.put(s.getTag() + " #" + s.getId(), n.getChannelId() + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            now.forEach((key, text) -> {
                if (!text.equals(shown.get(key))) System.out.println("notification " + key + ": " + text);
            });
            shown.keySet().stream().filter(key -> !now.containsKey(key))
                    .forEach(key -> System.out.println("notification " + key + " removed"));
            shown.clear();
            shown.putAll(now);

            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("activity: " + (i.getComponent() != null
                        ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getDataString())
                        + " " + i.getExtras());
            }

            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d != dialog) {
                dialog = d;
                System.out.println("dialog: " + shadowOf(d).getTitle() + " | " + shadowOf(d).getMessage());
            }
            Thread.sleep(100);
        }
        link.destroy();
    }
}
