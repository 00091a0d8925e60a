/*
 * Turns each permission or system setting the app relies on into an Item with a state string, in a
 * fixed order that both the list screen and toJson follow. check reads the current values on every
 * call and keeps nothing between calls, so anyRed and toJson each repeat all the system queries.
 * fix decides for each item whether to show the runtime dialog or open a settings page. It records
 * in the "perms" preferences which permissions have been requested before.
 */
package net.galrobex.test;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The permissions and settings the app depends on, and their state.
 *
 * rod = something does not work.
 * gul = only one function is lost (video without camera).
 */
final class Perms {

    /**
     * Result of one check. fix uses a null runtime to choose a settings page over the dialog.
     */
    static final class Item {
        final String key;          // navn hos serveren
        final String title;        // hvad brugeren ser
        final String why;          // hvad det betyder, hvis den mangler
        final String state;        // gron | gul | rod
        final String runtime;      // android.Manifest.* eller null for indstillinger

        Item(String k, String t, String w, String s, String r) {
            key = k; title = t; why = w; state = s; runtime = r;
        }

        /**
         * Only gron counts as ok, so both gul and rod items get a fix button.
         */
        boolean ok() { return "gron".equals(state); }
    }

    private Perms() {}

    static List<Item> check(Context c) {
        List<Item> out = new ArrayList<>();
        NotificationManager nm = c.getSystemService(NotificationManager.class);

        // Uden dette ingen notifikationer i det hele taget — rød.
        boolean noti = nm.areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    || granted(c, android.Manifest.permission.POST_NOTIFICATIONS));
        // Below API 33 notifications need no runtime permission, so runtime is null and fix goes
        // straight to the settings page. From 33 on, the dialog is tried first.
        out.add(new Item("notifikationer", "Notifikationer",
                "Besked om ordrer, chat, opkald og SOS.",
                noti ? "gron" : "rod",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? android.Manifest.permission.POST_NOTIFICATIONS : null));

        // Uden dette vises opkald ikke i fuld skærm.
        boolean fsi = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || nm.canUseFullScreenIntent();
        // Before API 34 full-screen intents need no grant from the user, so the item is always
        // gron there. A null runtime routes fix to the special settings page.
        out.add(new Item("fuldskaerm", "Opkald i fuld skærm",
                "Et opkald ringer på låseskærmen ligesom et telefonopkald.",
                fsi ? "gron" : "rod", null));

        boolean mic = granted(c, android.Manifest.permission.RECORD_AUDIO);
        out.add(new Item("mikrofon", "Mikrofon",
                "Tale- og videoopkald.", mic ? "gron" : "rod",
                android.Manifest.permission.RECORD_AUDIO));

        // Gul, ikke rød: taleopkald virker uden.
        boolean cam = granted(c, android.Manifest.permission.CAMERA);
        out.add(new Item("kamera", "Kamera",
                "Videoopkald og fotos af materialer.", cam ? "gron" : "gul",
                android.Manifest.permission.CAMERA));

        boolean loc = granted(c, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Only fine location counts here, although fix asks for fine and coarse together.
        out.add(new Item("placering", "Placering",
                "SOS sender din position.", loc ? "gron" : "rod",
                android.Manifest.permission.ACCESS_FINE_LOCATION));

        // SOS går som SMS, når der ikke er net. Kun relevant på en telefon.
        boolean phone = !c.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY)
                || granted(c, android.Manifest.permission.SEND_SMS);
        // Devices without telephony pass automatically, so such a device never shows SMS as
        // missing.
        out.add(new Item("sms", "SMS",
                "SOS sendes som SMS, når der ikke er net.",
                phone ? "gron" : "rod", android.Manifest.permission.SEND_SMS));

        PowerManager pm = c.getSystemService(PowerManager.class);
        // True only when the user has exempted this package from battery optimisation.
        boolean bat = pm.isIgnoringBatteryOptimizations(c.getPackageName());
        out.add(new Item("batteri", "Batterioptimering slået fra",
                "Ellers lukker telefonen appen i baggrunden, og den ringer ikke.",
                bat ? "gron" : "rod", null));

        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        // Only the ENABLED status fails. WHITELISTED and DISABLED both count as gron.
        boolean data = cm.getRestrictBackgroundStatus()
                != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        out.add(new Item("baggrundsdata", "Data i baggrunden",
                "Datasparer må ikke lukke for appen.", data ? "gron" : "rod", null));

        return out;
    }

    /**
     * Runs the full check and stops at the first rod item; gul never makes this true.
     */
    static boolean anyRed(Context c) {
        for (Item i : check(c)) if ("rod".equals(i.state)) return true;
        return false;
    }

    /**
     * Only key, title and state are sent; why and runtime stay on the device. A failing put skips
     * that item without stopping the array.
     */
    static JSONArray toJson(Context c) {
        JSONArray a = new JSONArray();
        for (Item i : check(c)) {
            try {
                a.put(new JSONObject().put("key", i.key).put("title", i.title).put("state", i.state));
            } catch (JSONException ignore) {}
        }
        return a;
    }

    static boolean granted(Context c, String perm) {
        return c.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the permission dialog the first time. Once Android will no longer
     * ask again, the user is sent to the settings page instead.
     */
    static void fix(Activity a, Item it, int req) {
        SharedPreferences sp = a.getSharedPreferences("perms", Activity.MODE_PRIVATE);
        if (it.runtime != null) {
            // shouldShowRequestPermissionRationale is also false before the first request, so the
            // asked flag is what tells "never asked" from "denied for good". Only asked plus no
            // rationale means Android will not show the dialog again.
            boolean asked = sp.getBoolean("asked." + it.runtime, false);
            if (asked && !a.shouldShowRequestPermissionRationale(it.runtime)) {
                // Denied permanently, so only the settings page can grant it.
                open(a, "notifikationer".equals(it.key)
                        ? notificationSettings(a) : appDetails(a));
                return;
            }
            sp.edit().putBoolean("asked." + it.runtime, true).apply();
            // Fine location is requested together with coarse, because from API 31 the user may
            // grant only approximate location and the system expects both in one request.
            String[] want = android.Manifest.permission.ACCESS_FINE_LOCATION.equals(it.runtime)
                    ? new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}
                    : new String[]{it.runtime};
            // The answer comes back to the activity's onRequestPermissionsResult with req.
            a.requestPermissions(want, req);
            return;
        }
        // Items without a runtime permission are routed by key: fuldskaerm, batteri,
        // baggrundsdata, and notifikationer below API 33.
        switch (it.key) {
            case "notifikationer": open(a, notificationSettings(a)); break;
            case "baggrundsdata":
                open(a, new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                        Uri.parse("package:" + a.getPackageName()))); break;
            case "batteri":
                open(a, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + a.getPackageName()))); break;
            case "fuldskaerm":
                // Below API 34 nothing opens, but check always reports gron there, so no button is
                // shown for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) open(a,
                        new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + a.getPackageName()))); break;
            default: open(a, appDetails(a));
        }
    }

    static Intent appDetails(Context c) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + c.getPackageName()));
    }

    static Intent notificationSettings(Context c) {
        return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName());
    }

    /**
     * Falls back to the app details page when the specific settings screen cannot be started, and
     * does nothing if that also fails.
     */
    static void open(Activity a, Intent i) {
        try { a.startActivity(i); }
        catch (Exception e) { try { a.startActivity(appDetails(a)); } catch (Exception ignore) {} }
    }
}
