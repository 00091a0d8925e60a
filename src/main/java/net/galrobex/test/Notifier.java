/*
 * Creates the app's notification channels and builds every notification it posts: the ongoing
 * connection notice, messages and SOS alerts from JSON payloads, incoming calls with answer and
 * decline actions, and catch-up notices for a batch of missed items. channels must run before any
 * notify call, because each builder names a channel id and Android does not show a notification on
 * a channel that does not exist. show is the entry point for one payload: it may cancel a call,
 * drop the notification while MainActivity is visible, or hand off to incomingCall. Every tap that
 * opens MainActivity goes through open, which puts the target route in the "go" extra of an
 * immutable PendingIntent.
 */
package net.galrobex.test;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notification channels and the notifications the app posts.
 *
 * "beskeder", "sos" and "opkald" are IMPORTANCE_HIGH, which lets a
 * notification come out as a banner and buzz instead of sitting quietly in
 * the drawer. Channels are created once; the user can change them later in
 * the system settings.
 */
final class Notifier {

    /**
     * Channel ids passed to the builders and registered by channels. Changing an id creates a new
     * channel instead of renaming the old one, so settings the user made on the old id no longer
     * apply.
     */
    static final String CH_MSG = "beskeder",
            CH_CALL = "opkald",
            CH_SOS = "sos",
            CH_ACTIVE = "samtale",
            CH_LINK = "forbindelse";

    /**
     * Notification id of the connection notice. updateLink posts with this id and no tag, so each
     * call replaces the previous notice instead of adding a second one.
     */
    static final int ID_LINK = 1;

    private Notifier() {
    }

    /**
     * Registers all five channels. Calling createNotificationChannel again on an existing id keeps
     * the user's sound, vibration and importance choices and only updates the name and
     * description. This may run at every start, but it cannot change a channel's sound or pattern
     * once the channel exists.
     */
    static void channels(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);

        // IMPORTANCE_HIGH -> banner + short buzz.
        NotificationChannel msg = new NotificationChannel(CH_MSG, "Beskeder",
                NotificationManager.IMPORTANCE_HIGH);
        msg.setDescription("Ordrer, chat, @nævnelser og materialer");
        nm.createNotificationChannel(msg);

        // SOS uses the alarm sound and a long vibration pattern.
        NotificationChannel sos = new NotificationChannel(CH_SOS, "SOS",
                NotificationManager.IMPORTANCE_HIGH);
        sos.setDescription("Alarm fra en kollega");
        sos.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        sos.enableVibration(true);
        // Off/on durations in milliseconds, starting with the delay before the first pulse: 0
        // wait, 400 on, 120 off, 400 on, 120 off, 800 on, 1840 ms in all.
        sos.setVibrationPattern(new long[]{0, 400, 120, 400, 120, 800});
        nm.createNotificationChannel(sos);

        // Incoming calls: high importance with the ringtone sound.
        NotificationChannel call = new NotificationChannel(CH_CALL, "Opkald",
                NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("Tale- og videoopkald i appen");
        call.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        call.enableVibration(true);
        // Same off/on layout as the SOS pattern: three 300 ms pulses with 200 ms gaps, 1300 ms in
        // all.
        call.setVibrationPattern(new long[]{0, 300, 200, 300, 200, 300});
        nm.createNotificationChannel(call);

        // While a call is in progress. Low importance, no sound: just a line
        // in the drawer.
        NotificationChannel active = new NotificationChannel(CH_ACTIVE, "Opkald i gang",
                NotificationManager.IMPORTANCE_LOW);
        active.setDescription("Vises mens du er i et opkald");
        // Keeps the in-call line from adding to the launcher icon badge.
        active.setShowBadge(false);
        nm.createNotificationChannel(active);

        // The background connection notice. MIN: no sound, no peek.
        NotificationChannel svc = new NotificationChannel(CH_LINK, "Forbindelse",
                NotificationManager.IMPORTANCE_MIN);
        svc.setDescription("Viser at appen er forbundet i baggrunden (kan skjules)");
        svc.setShowBadge(false);
        nm.createNotificationChannel(svc);
    }

    /** The ongoing notice that shows the connection is alive while the app
     *  lives in the background. */
    static Notification link(Context ctx, String text) {
        // Ongoing means the user cannot swipe it away. The tap passes a null url, so the intent
        // carries no "go" extra and MainActivity opens without a route.
        return new Notification.Builder(ctx, CH_LINK)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(open(ctx, null, 0))
                .build();
    }

    /**
     * Posting again under ID_LINK replaces the notice in place, so only the text changes.
     */
    static void updateLink(Context ctx, String text) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.notify(ID_LINK, link(ctx, text));
    }

    /** One notification. The tag identifies it so that a new one with the
     *  same tag replaces the old one, and "sos" brings it to the screen. */
    static void show(Context ctx, JSONObject n) {
        if (n == null) return;
        // Payloads without a tag share the tag "app", so each untagged notification replaces the
        // previous one.
        String tag = n.optString("tag", "app");
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);

        /*
         * A notification that ends a call removes the call's notification and
         * closes the ringing screen if it is still open.
         */
        if (n.optBoolean("call_end")) {
            // Cancels with id 0 because every tagged notification here is posted with id 0, so the
            // tag alone picks out the call.
            nm.cancel(tag, 0);
            CallActivity.closeFor(tag);
            // Unless it is quiet, the same payload goes on through the checks below and is posted
            // like any other.
            if (n.optBoolean("quiet")) return;
        }

        /*
         * The app is open: it already sees the message itself, so no system
         * notification is posted. The exceptions are the test push and SOS.
         */
        if (MainActivity.visible && !"test".equals(tag) && !n.optBoolean("sos")) {
            return;
        }

        // Only a call payload with a positive call_id rings. A call flag with a missing or zero id
        // (optInt gives 0) falls through and is posted as an ordinary notification on the call
        // channel.
        if (n.optBoolean("call") && n.optInt("call_id") > 0) {
            incomingCall(ctx, n, tag);
            return;
        }

        // sos wins when both sos and call are set. Everything else goes to the message channel.
        String channel = n.optBoolean("sos") ? CH_SOS
                : n.optBoolean("call") ? CH_CALL : CH_MSG;

        // The tap opens the payload's url, or the notifications route if there is none.
        // tag.hashCode() is the request code, so notifications with different tags keep separate
        // PendingIntents.
        Notification.Builder b = new Notification.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(n.optString("title", ctx.getString(R.string.app_name)))
                .setContentText(n.optString("body"))
                .setStyle(new Notification.BigTextStyle().bigText(n.optString("body")))
                .setAutoCancel(true)
                .setContentIntent(open(ctx, n.optString("url", "#/notifikationer"),
                        tag.hashCode()));

        if (n.optBoolean("sos")) {
            // The full-screen intent uses tag.hashCode() + 1 so that it does not share a request
            // code with this tag's content intent. It also carries the lock extra.
            b.setCategory(Notification.CATEGORY_ALARM)
                    .setColor(ctx.getColor(R.color.rod))
                    // Full screen over the lock screen.
                    .setFullScreenIntent(open(ctx, n.optString("url", "#/sos"),
                            tag.hashCode() + 1, true), true);
        } else if (n.optBoolean("call")) {
            b.setCategory(Notification.CATEGORY_CALL)
                    .setColor(ctx.getColor(R.color.amber));
        } else {
            b.setCategory(Notification.CATEGORY_MESSAGE)
                    .setColor(ctx.getColor(R.color.amber));
        }

        // FLAG_INSISTENT is added after build() because Notification.Builder has no setter for it.
        Notification built = b.build();
        if (n.optBoolean("sos")) {
            // Keeps alerting until the user reacts.
            built.flags |= Notification.FLAG_INSISTENT;
        }
        // Tag plus id 0 is the key. A later payload with the same tag replaces this notification,
        // and call_end cancels it by the same key.
        nm.notify(tag, 0, built);
    }

    /**
     * An incoming call: a notification with answer and decline buttons, sound
     * and vibration from the channel, and a full-screen intent that opens the
     * ringing screen over the lock screen.
     */
    static void incomingCall(Context ctx, JSONObject n, String tag) {
        // callId is the request code for both the full-screen activity intent and the decline
        // broadcast. They do not clash because one is an activity PendingIntent and the other a
        // broadcast. The answer intent adds 100000 to keep it apart from other MainActivity
        // intents, such as the missed ones that use the item id.
        int callId = n.optInt("call_id");
        String title = n.optString("title", "Opkald");
        // Video is first inferred from the title prefix, and caller.kind may override it below.
        boolean video = title.startsWith("Video");
        // The caller name is the text after the first " fra "; +5 skips those five characters, so
        // "Taleopkald fra X" gives "X". Without the marker, the whole title is used.
        String caller = title.contains(" fra ")
                ? title.substring(title.indexOf(" fra ") + 5) : title;

        /*
         * The caller's name as shown by the system. For a group the name taken
         * from the title is kept.
         */
        JSONObject who = n.optJSONObject("caller");
        // An empty name also keeps the name taken from the title.
        if (who != null && !who.optString("name").isEmpty()
                && !"group".equals(who.optString("type"))) {
            caller = who.optString("name");
        }
        // An explicit kind from the server wins over the title.
        if (who != null && who.has("kind")) {
            // Any other kind, including an empty one, makes it a voice call.
            video = "video".equals(who.optString("kind"));
        }

        // The full-screen intent — our ringing and answering screen.
        Intent full = new Intent(ctx, CallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .putExtra("call_id", callId)
                .putExtra("tag", tag)
                .putExtra("title", caller)
                .putExtra("video", video);
        // The caller object travels as a JSON string, because an Intent extra cannot hold a
        // JSONObject.
        if (who != null) full.putExtra("caller", who.toString());
        // FLAG_UPDATE_CURRENT refreshes the extras when a new ring arrives for the same call id.
        // FLAG_IMMUTABLE is required for apps targeting API 31 or later.
        PendingIntent fullPi = PendingIntent.getActivity(ctx, callId, full,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Answering opens the app at the answer route.
        PendingIntent answer = open(ctx, "#/opkald/svar/" + callId, 100000 + callId, true);

        // Decline goes through a BroadcastReceiver so the app need not be opened.
        Intent decline = new Intent(ctx, CallActionReceiver.class)
                .setAction("net.galrobex.test.DECLINE")
                .putExtra("call_id", callId)
                .putExtra("tag", tag);
        // The receiver gets the call id and the tag, which it needs to end the right call and its
        // notification.
        PendingIntent declinePi = PendingIntent.getBroadcast(ctx, callId, decline,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The content text prefers the caller's role: role "R" on a video call gives "R ·
        // videoopkald". Without a role it falls back to a generic voice or video line. Tapping the
        // notification also opens CallActivity.
        Notification.Builder b = new Notification.Builder(ctx, CH_CALL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(title)
                .setContentText(who != null && !who.optString("role").isEmpty()
                        ? who.optString("role") + (video ? " · videoopkald" : " · taleopkald")
                        : (video ? "Videoopkald i appen" : "Taleopkald i appen"))
                .setCategory(Notification.CATEGORY_CALL)
                .setColor(ctx.getColor(R.color.gron))
                // Removed after a minute if nobody reacts.
                .setOngoing(true)
                .setTimeoutAfter(60000)
                .setContentIntent(fullPi)
                .setFullScreenIntent(fullPi, true);

        /*
         * On Android 12 (API 31) and later a call uses CallStyle, which gives
         * the system's own answer/decline buttons and shows the caller.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Person p = new Person.Builder()
                    .setName(caller)
                    .setImportant(true)
                    .build();
            // CallStyle supplies its own buttons from the decline and answer intents, so no
            // actions are added on this path.
            b.setStyle(Notification.CallStyle.forIncomingCall(p, declinePi, answer));
        } else {
            // Before API 31, plain actions without icons stand in for the CallStyle buttons, with
            // decline first.
            b.addAction(new Notification.Action.Builder(null, "Afvis", declinePi).build())
             .addAction(new Notification.Action.Builder(null, "Besvar", answer).build());
        }

        Notification built = b.build();
        // Keeps ringing until the user reacts or the timeout removes it.
        built.flags |= Notification.FLAG_INSISTENT;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Uses the same tag-and-id-0 key that show cancels on call_end.
        nm.notify(tag, 0, built);
    }

    /**
     * Removes every active notification of this app whose tag begins with "call-", using each
     * one's own id. A call posted under a tag without that prefix is left alone.
     */
    static void cancelCalls(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (sbn.getTag() != null && sbn.getTag().startsWith("call-")) {
                nm.cancel(sbn.getTag(), sbn.getId());
            }
        }
    }

    /**
     * Missed while the phone had no connection. More than three are collapsed
     * into one notification.
     */
    static void missed(Context ctx, JSONArray all) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Above three items a single summary is posted under the fixed tag "missed", so a later
        // batch replaces an earlier summary. With four items the title reads "4 nye beskeder".
        if (all.length() > 3) {
            nm.notify("missed", 0, new Notification.Builder(ctx, CH_MSG)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle(all.length() + " nye beskeder")
                    .setContentText("Kom mens telefonen var uden forbindelse")
                    .setAutoCancel(true)
                    .setContentIntent(open(ctx, "#/notifikationer", 2))
                    .build());
            return;
        }
        // Three or fewer items get one notification each, tagged "n" plus the item id, so a repeat
        // of the same id replaces the earlier one instead of adding another.
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.optJSONObject(i);
            // Only links that start with "#/" are used as routes. Anything else, including a
            // missing link, opens the notification list.
            String url = n.optString("link", "");
            String tag = "n" + n.optLong("id");
            nm.notify(tag, 0, new Notification.Builder(ctx, CH_MSG)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle(n.optString("title"))
                    .setContentText(n.optString("body"))
                    .setColor(ctx.getColor(R.color.amber))
                    .setAutoCancel(true)
                    .setContentIntent(open(ctx, url.startsWith("#/") ? url : "#/notifikationer",
                            (int) n.optLong("id")))
                    .build());
        }
    }

    /**
     * Shorthand for an intent that is not marked for the lock screen.
     */
    private static PendingIntent open(Context ctx, String url, int req) {
        return open(ctx, url, req, false);
    }

    /**
     * SINGLE_TOP delivers the intent to a MainActivity already on top through onNewIntent instead
     * of stacking a new one.
     */
    private static PendingIntent open(Context ctx, String url, int req, boolean lock) {
        Intent i = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (url != null) i.putExtra("go", url);
        // Marks intents meant to be shown over the lock screen.
        if (lock) i.putExtra("lock", true);
        // Extras are not part of a PendingIntent's identity, so only the request code keeps two
        // routes to MainActivity apart. FLAG_UPDATE_CURRENT lets the newest extras win when a code
        // is shared.
        return PendingIntent.getActivity(ctx, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
