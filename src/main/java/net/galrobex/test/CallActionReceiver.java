/*
 * Receives the DECLINE broadcast of an incoming call, from the notification's decline action or
 * from CallActivity's Afvis: removes that call's notification, closes its ringing screen and tells
 * the server, off the main thread.
 */
package net.galrobex.test;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallActionReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context ctx, Intent i) {
        String tag = i.getStringExtra("tag");
        // Same tag-and-id-0 key that Notifier posts the call under.
        ctx.getSystemService(NotificationManager.class).cancel(tag, 0);
        CallActivity.closeFor(tag);

        String url = MainActivity.base(ctx) + "api/android/call/" + i.getIntExtra("call_id", 0)
                + "/decline";
        PendingResult done = goAsync();
        new Thread(() -> {
            try {
                LinkService.post(url, "");
            } catch (Exception ignored) {
                // Offline / server unavailable: fail silently, like Updater.
            } finally {
                done.finish();
            }
        }).start();
    }
}
