package net.galrobex.test;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * App self-update check.
 *
 * Endpoints, under the web app's root (MainActivity.base):
 *   <server>/app/<slug>/api/android/version  -> {code,name}
 *   <server>/app/<slug>/api/android/apk      -> the .apk
 *
 * Flow: one quick version check (rate-limited to every 6h, cross-session) ->
 * if the remote versionCode is higher, ask; "Hent" opens the apk URL in the
 * browser. Runs off the UI thread; silent on any error; never installs by force.
 */
final class Updater {
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private static final long EVERY_MS = 6 * 60 * 60 * 1000L;

    private Updater() {}

    static void check(final MainActivity activity, boolean force) {
        final SharedPreferences pf =
            activity.getSharedPreferences("app", Context.MODE_PRIVATE);
        final long now = System.currentTimeMillis();
        // If the clock moves backwards, the difference is negative and stays below the interval,
        // so checks are skipped until the clock passes the stored time.
        if (!force && now - pf.getLong("updateCheckedAt", 0L) < EVERY_MS) return;
        // The timestamp is saved before the request runs, so a failed or offline check still waits
        // the full interval. A forced check bypasses the wait but also restarts it.
        pf.edit().putLong("updateCheckedAt", now).apply();

        final String versionUrl = MainActivity.base(activity) + "api/android/version";
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(versionUrl).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                if (c.getResponseCode() != 200) {
                    c.disconnect();
                    return;
                }
                JSONObject j = new JSONObject(read(c.getInputStream()));
                // A missing or non-numeric "code" becomes 0, which never exceeds 4, so no dialog
                // appears.
                int remote = j.optInt("code", 0);
                // 4 is this build's versionCode
                if (remote <= 4) return;
                // Without "name", the message reads "Version  er klar".
                final String name = j.optString("name", "");
                final String apkUrl = MainActivity.base(activity) + "api/android/apk";
                activity.runOnUiThread(() -> {
                    // The response can arrive after the activity has started finishing; the dialog
                    // is skipped then.
                    if (activity.isFinishing()) return;
                    new AlertDialog.Builder(activity)
                        .setTitle("Ny version af appen")
                        .setMessage("Version " + name
                            + " er klar (du har 0.4.0). Hent den og tryk Installér.")
                        .setPositiveButton("Hent", (d, w) -> activity.startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))))
                        .setNegativeButton("Senere", null)
                        .show();
                });
            } catch (Exception ignored) {
                // Offline / server unavailable: fail silently.
            }
        }).start();
    }

    static String read(InputStream in) throws Exception {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
