/*
 * Robolectric tests of Perms and PermissionsActivity. Robolectric grants nothing unless a test
 * does, so each state follows from what the test sets on the system shadows. The tests index items
 * by a fixed order, which is the order of the report and of the cards: notifications, full screen,
 * microphone, camera, location, SMS, battery, background data. The tests cover the screen, the
 * report's content and what fixing an item does on the first and later tries.
 */
package net.galrobex.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 10 and 11: the permission screen, and the rules behind its cards and the report. */
@RunWith(RobolectricTestRunner.class)
public class PermsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void screenShowsACardEachFixesAndCloses() {
        PermissionsActivity a = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // Two levels below content sits the screen's column; its third child holds the cards and
        // its fourth is the done button.
        LinearLayout c = (LinearLayout) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        LinearLayout list = (LinearLayout) c.getChildAt(2);
        // There is one card per item, eight in all, the same count as the report entries below.
        assertEquals(8, list.getChildCount());

        // The microphone card (third) is rod, so its button asks for the permission.
        ((LinearLayout) list.getChildAt(2)).getChildAt(2).performClick();
        // The third child of a card is its button. The microphone is not granted, so the click
        // requests RECORD_AUDIO alone.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);

        Button done = (Button) c.getChildAt(3);
        // With items still missing, the done button offers to go on without them.
        assertEquals("Fortsæt uden (noget virker ikke)", done.getText().toString());
        done.performClick();
        assertTrue(a.isFinishing());
        // Closing the screen stores a shownAt time in the "perms" preferences; the test only
        // checks that it is above 0.
        assertTrue(a.getSharedPreferences("perms", 0).getLong("shownAt", 0) > 0);
    }

    @Test public void statesFollowTheSystemAndOnlyKeyTitleAndStateAreReported() throws Exception {
        // Each of these lines changes one system state: the microphone is granted, telephony is
        // present, battery optimization is ignored and background data is restricted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getSystemService(ConnectivityManager.class))
                .setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        JSONArray a = Perms.toJson(app);
        // The microphone and battery turn gron from the states above. The camera shows gul while
        // not granted, whereas the other ungranted items show rod. SMS stays rod with telephony
        // present, and background data is rod while it is restricted. Only key, title and state
        // are reported.
        assertEquals("[{\"key\":\"notifikationer\",\"title\":\"Notifikationer\",\"state\":\"rod\"},"
                + "{\"key\":\"fuldskaerm\",\"title\":\"Opkald i fuld skærm\",\"state\":\"rod\"},"
                + "{\"key\":\"mikrofon\",\"title\":\"Mikrofon\",\"state\":\"gron\"},"
                + "{\"key\":\"kamera\",\"title\":\"Kamera\",\"state\":\"gul\"},"
                + "{\"key\":\"placering\",\"title\":\"Placering\",\"state\":\"rod\"},"
                + "{\"key\":\"sms\",\"title\":\"SMS\",\"state\":\"rod\"},"
                + "{\"key\":\"batteri\",\"title\":\"Batterioptimering slået fra\",\"state\":\"gron\"},"
                + "{\"key\":\"baggrundsdata\",\"title\":\"Data i baggrunden\",\"state\":\"rod\"}]",
                a.toString());
    }

    @Test public void fixAsksOnceThenOpensSettings() {
        PermissionsActivity a = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // check takes the activity, because fix asks for permissions and starts settings screens
        // from it.
        List<Perms.Item> items = Perms.check(a);

        // Fine location is asked together with coarse.
        Perms.fix(a, items.get(4), 1);
        // Location is the fifth item; one request carries both location permissions.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);

        // Asked before and no rationale: Android won't ask again, so a settings page opens.
        Perms.fix(a, items.get(0), 1);
        // The first fix on notifications only requests the permission; this second one opens the
        // notification settings.
        Perms.fix(a, items.get(0), 1);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // Location was already asked for above, so a second fix opens the app's details page;
        // which page opens depends on the item.
        Perms.fix(a, items.get(4), 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // Settings without a runtime permission go by key.
        Perms.fix(a, items.get(6), 1);
        // The battery item goes straight to its request screen by key, without any runtime request
        // first.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(a).getNextStartedActivity().getAction());
    }
}
