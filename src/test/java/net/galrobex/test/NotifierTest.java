/*
 * Robolectric tests of Notifier, read back through the NotificationManager shadow. The show helper
 * creates the channels, hands one JSON payload to Notifier.show and returns what is posted under
 * the payload's tag at id 0, or null if nothing is there. The go helper reads the route that a tap
 * would open. The tests cover channel settings, which channel each kind of payload lands on, the
 * ringing screen a call's full-screen intent builds, the end of a call and how missed batches are
 * posted.
 */
package net.galrobex.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 2, 4, 5 and 8: channels, payloads, incoming calls and missed batches. */
@RunWith(RobolectricTestRunner.class)
public class NotifierTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * visible is static and shared across tests, so a true left over from another test would hide
     * the ordinary payloads posted here.
     */
    @Before public void hidden() {
        MainActivity.visible = false;
    }

    private Notification show(String json) throws Exception {
        Notifier.channels(app);
        Notifier.show(app, new JSONObject(json));
        // The lookup assumes the payload's tag, or "app" when there is none, at id 0. A payload
        // posted under any other key reads back as null, the same as one that posted nothing.
        return shadowOf(nm).getNotification(new JSONObject(json).optString("tag", "app"), 0);
    }

    private static String go(Notification n) {
        // The shadow keeps the Intent that the PendingIntent was made from, so the route can be
        // read without sending it.
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("go");
    }

    @Test public void channelsAsWritten() {
        Notifier.channels(app);
        NotificationChannel sos = nm.getNotificationChannel(Notifier.CH_SOS);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, sos.getImportance());
        assertEquals(AudioAttributes.USAGE_ALARM, sos.getAudioAttributes().getUsage());
        // These are vibration timings in ms, starting with the delay: wait 0, buzz 400, pause 120,
        // buzz 400, pause 120, buzz 800.
        assertArrayEquals(new long[]{0, 400, 120, 400, 120, 800}, sos.getVibrationPattern());
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
                nm.getNotificationChannel(Notifier.CH_CALL).getAudioAttributes().getUsage());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                nm.getNotificationChannel(Notifier.CH_ACTIVE).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_MIN,
                nm.getNotificationChannel(Notifier.CH_LINK).getImportance());
    }

    @Test public void messageSosAndCallWithoutId() throws Exception {
        // The payload has no url, yet the tap still gets a route: #/notifikationer.
        Notification msg = show("{\"tag\":\"chat-1\",\"title\":\"Ny besked\",\"body\":\"Hej\"}");
        assertEquals(Notifier.CH_MSG, msg.getChannelId());
        assertEquals("Ny besked", msg.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("#/notifikationer", go(msg));

        // With both sos and call set, the channel is CH_SOS. FLAG_INSISTENT repeats the sound
        // until the notification is dealt with. The full-screen intent carries the url as go, and
        // lock is set.
        Notification sos = show("{\"tag\":\"sos-1\",\"sos\":true,\"call\":true,\"url\":\"#/sos/1\"}");
        assertEquals(Notifier.CH_SOS, sos.getChannelId());
        assertNotEquals(0, sos.flags & Notification.FLAG_INSISTENT);
        Intent full = shadowOf(sos.fullScreenIntent).getSavedIntent();
        assertEquals("#/sos/1", full.getStringExtra("go"));
        assertTrue(full.getBooleanExtra("lock", false));

        // Without a call_id, the call still lands on CH_CALL with CATEGORY_CALL.
        Notification call = show("{\"tag\":\"call-0\",\"call\":true}");
        assertEquals(Notifier.CH_CALL, call.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, call.category);
    }

    @Test public void nothingWhileTheAppIsVisibleButTestAndSos() throws Exception {
        // While the app is visible, the chat payload posts nothing, but the tag "test" and this
        // sos payload are still posted.
        MainActivity.visible = true;
        assertNull(show("{\"tag\":\"chat-1\",\"title\":\"Hej\"}"));
        assertEquals(Notifier.CH_MSG, show("{\"tag\":\"test\"}").getChannelId());
        assertEquals(Notifier.CH_SOS, show("{\"tag\":\"sos-2\",\"sos\":true}").getChannelId());
    }

    @Test public void incomingCallRingsAndOpensTheRingingScreen() throws Exception {
        // The screen must show "Anna" from a title that reads "Taleopkald fra Anna". caller.kind
        // video outweighs the title's voice word: the text joins the role and videoopkald, and the
        // screen shows Videoopkald.
        Notification n = show("{\"tag\":\"call-7\",\"call\":true,\"call_id\":7,"
                + "\"title\":\"Taleopkald fra Anna\",\"caller\":{\"role\":\"Værkfører\",\"kind\":\"video\"}}");
        assertEquals(Notifier.CH_CALL, n.getChannelId());
        assertNotEquals(0, n.flags & Notification.FLAG_INSISTENT);
        assertEquals("Værkfører · videoopkald", n.extras.getString(Notification.EXTRA_TEXT));

        // The ringing screen is built from the intent inside the full-screen PendingIntent, as the
        // system would start it.
        CallActivity a = Robolectric.buildActivity(CallActivity.class,
                shadowOf(n.fullScreenIntent).getSavedIntent()).setup().get();
        // The children come in CallActivity's order: name, role, kind, then Besvar and Afvis.
        // Without a role, every later child moves up one place.
        LinearLayout c = (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Anna", ((TextView) c.getChildAt(0)).getText().toString());
        assertEquals("Værkfører", ((TextView) c.getChildAt(1)).getText().toString());
        assertEquals("Videoopkald", ((TextView) c.getChildAt(2)).getText().toString());

        // Answer: MainActivity at the answer route, over the lock screen.
        ((Button) c.getChildAt(3)).performClick();
        // Besvar starts MainActivity with the answer route and lock set, then finishes the ringing
        // screen.
        Intent answer = shadowOf(a).getNextStartedActivity();
        assertEquals("#/opkald/svar/7", answer.getStringExtra("go"));
        assertTrue(answer.getBooleanExtra("lock", false));
        assertTrue(a.isFinishing());
    }

    @Test public void callEndCancelsClosesAndQuietStops() throws Exception {
        Notification n = show("{\"tag\":\"call-9\",\"call\":true,\"call_id\":9}");
        CallActivity a = Robolectric.buildActivity(CallActivity.class,
                shadowOf(n.fullScreenIntent).getSavedIntent()).setup().get();
        // A quiet call_end leaves nothing under the call's tag and closes the ringing screen
        // through closeFor. Idling the main looper lets any finish posted there run before the
        // check.
        assertNull(show("{\"tag\":\"call-9\",\"call_end\":true,\"quiet\":true}"));
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
        // Without quiet, the same tag gets a new notification carrying the payload's title.
        assertEquals("Ubesvaret opkald",
                show("{\"tag\":\"call-9\",\"call_end\":true,\"title\":\"Ubesvaret opkald\"}")
                        .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test public void missedOneEachUpToThreeThenOneSummary() throws Exception {
        Notifier.missed(app, new JSONArray("[{\"id\":1,\"title\":\"A\",\"link\":\"#/ordrer/1\"},"
                + "{\"id\":2,\"title\":\"B\",\"link\":\"https://x\"}]"));
        assertEquals("#/ordrer/1", go(shadowOf(nm).getNotification("n1", 0)));
        assertEquals("#/notifikationer", go(shadowOf(nm).getNotification("n2", 0)));
        assertNull(shadowOf(nm).getNotification("missed", 0));

        // Four items give only a "missed" summary titled with the count, 4, and no per-item
        // notification such as n3.
        Notifier.missed(app, new JSONArray("[{\"id\":3},{\"id\":4},{\"id\":5},{\"id\":6}]"));
        assertEquals("4 nye beskeder", shadowOf(nm).getNotification("missed", 0)
                .extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(nm).getNotification("n3", 0));
    }
}
