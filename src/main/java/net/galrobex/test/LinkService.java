/*
 * The foreground service that keeps the app connected to its server while it lies in the
 * background. A thread holds <base>api/android/stream open: after each connect it reports
 * Perms.toJson to the server, hands the missed batch to Notifier.missed and then each line of the
 * stream, one JSON payload, to Notifier.show. When the stream fails or ends, it waits and connects
 * again. The ongoing notice says which of these it is doing.
 */
package net.galrobex.test;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkService extends Service {

    /** Wait before connecting again, in ms. */
    private static final long RETRY_MS = 5000;

    private Thread loop;
    private volatile HttpURLConnection stream;

    @Override public void onCreate() {
        super.onCreate();
        Notifier.channels(this);
        startForeground(Notifier.ID_LINK, Notifier.link(this, "Forbinder …"));
        loop = new Thread(this::run, "link");
        loop.start();
    }

    @Override public void onDestroy() {
        loop.interrupt();
        // A blocked read ignores the interrupt; closing the connection ends it. That is done off
        // the main thread, because the JDK's connection waits for the read to end first.
        HttpURLConnection c = stream;
        if (c != null) new Thread(c::disconnect).start();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) {
        return null;
    }

    private void run() {
        String api = MainActivity.base(this) + "api/android/";
        while (!loop.isInterrupted()) {
            try {
                stream = (HttpURLConnection) new URL(api + "stream").openConnection();
                stream.setConnectTimeout(8000);
                if (stream.getResponseCode() == 200) {
                    Notifier.updateLink(this, "Forbundet");
                    post(api + "perms", Perms.toJson(this).toString());
                    HttpURLConnection m = (HttpURLConnection) new URL(api + "missed").openConnection();
                    try {
                        JSONArray missed = new JSONArray(Updater.read(m.getInputStream()));
                        if (missed.length() > 0) Notifier.missed(this, missed);
                    } finally {
                        m.disconnect();
                    }
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(stream.getInputStream(), UTF_8));
                    for (String line; (line = in.readLine()) != null && !loop.isInterrupted(); ) {
                        Notifier.show(this, new JSONObject(line));
                    }
                }
            } catch (Exception e) {
                // Offline, refused or cut off: told below, then tried again.
            }
            if (stream != null) stream.disconnect();
            if (loop.isInterrupted()) return;
            Notifier.updateLink(this, "Ingen forbindelse – prøver igen");
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** POSTs a JSON body and waits for the answer, whatever it is. */
    static void post(String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(UTF_8));
        }
        c.getResponseCode();
        c.disconnect();
    }
}
