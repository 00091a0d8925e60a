/*
 * Robolectric tests of MainActivity, run against a server setting that nothing answers at. Each
 * test builds the activity and then reads what its WebView last loaded through url. One test
 * checks what a plain start sets off. The other starts from a tap-style intent and then sends an
 * answer route through newIntent, as a second tap would.
 */
package net.galrobex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 6 and 9: start, answer and a tap that opens a route. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This depends on setContentView(web) making the WebView the first child of
     * android.R.id.content; Launch also reads the URL through this helper.
     */
    static String url(MainActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Before public void settings() {
        // Nothing listens on port 9 here: the update check fails at once, as offline.
        RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit()
                .putString("server", "http://127.0.0.1:9").putString("slug", "hp").commit();
    }

    @Test public void startMakesChannelsLoadsTheAppAndOpensThePermissionScreen() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five is the number of channels that onCreate leaves behind through Notifier.channels, so
        // this number changes if that method does.
        assertEquals(5, a.getSystemService(NotificationManager.class).getNotificationChannels().size());
        assertEquals("http://127.0.0.1:9/app/hp/", url(a));
        // Robolectric only records the service start here; LinkService itself is never created in
        // this test.
        assertEquals(LinkService.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());
        // Robolectric grants no permission, so several items are rod.
        assertEquals(PermissionsActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void tapOpensRouteOverTheLockScreenAndAnAnswerRouteEndsTheRinging() {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("go", "#/ordrer/5").putExtra("lock", true);
        // setup runs onCreate with this intent, so go() appends the route to the root, and lock
        // adds FLAG_SHOW_WHEN_LOCKED to the window.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tap).setup();
        MainActivity a = c.get();
        assertEquals("http://127.0.0.1:9/app/hp/#/ordrer/5", url(a));
        assertNotEquals(0, a.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        NotificationManager nm = a.getSystemService(NotificationManager.class);
        Notification n = new Notification.Builder(a, Notifier.CH_CALL).setSmallIcon(R.drawable.ic_stat).build();
        // There are two notifications at id 0, one under a call tag and one not, so the checks
        // below show that the answer route removes only the call.
        nm.notify("call-7", 0, n);
        nm.notify("ordre", 0, n);
        // This arrives through onNewIntent, and because the route starts with #/opkald/, go()
        // calls Notifier.cancelCalls before loading.
        c.newIntent(new Intent(a, MainActivity.class).putExtra("go", "#/opkald/svar/7"));
        assertEquals("http://127.0.0.1:9/app/hp/#/opkald/svar/7", url(a));
        assertNull(shadowOf(nm).getNotification("call-7", 0));
        assertNotNull(shadowOf(nm).getNotification("ordre", 0));
    }
}
