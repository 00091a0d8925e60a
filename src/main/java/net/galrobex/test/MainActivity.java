/*
 * The app's start screen: a WebView around the web app at <server>/app/<slug>/. onCreate registers
 * the notification channels, starts LinkService, opens PermissionsActivity while something rod is
 * missing and asks Updater for a newer version. Every notification tap arrives here with the route
 * in the "go" extra, on a fresh start or through onNewIntent.
 */
package net.galrobex.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {

    /** True between onResume and onPause; Notifier.show posts nothing then. */
    static volatile boolean visible;

    private WebView web;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Notifier.channels(this);

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        go(getIntent());

        startForegroundService(new Intent(this, LinkService.class));
        if (Perms.anyRed(this)) startActivity(new Intent(this, PermissionsActivity.class));
        Updater.check(this, false);
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        go(i);
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override protected void onPause() {
        visible = false;
        super.onPause();
    }

    /**
     * Loads the web app at the route in the "go" extra, or at its root without one. "lock" shows
     * the screen over the lock screen, and an answer route ends the ringing.
     */
    private void go(Intent i) {
        String route = i.getStringExtra("go");
        if (i.getBooleanExtra("lock", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        if (route != null && route.startsWith("#/opkald/")) Notifier.cancelCalls(this);
        web.loadUrl(base(this) + (route == null ? "" : route));
    }

    /** The "server" setting: the root that every URL of the app starts with. */
    static String server(Context c) {
        return c.getSharedPreferences("app", MODE_PRIVATE).getString("server", "https://updates.example");
    }

    /** The app's name on the server, the "slug" setting. */
    static String slug(Context c) {
        return c.getSharedPreferences("app", MODE_PRIVATE).getString("slug", "test");
    }

    /** The web app's root, <server>/app/<slug>/; the app's own API lies under api/android/. */
    static String base(Context c) {
        return server(c) + "/app/" + slug(c) + "/";
    }
}
