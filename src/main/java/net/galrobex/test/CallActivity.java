/*
 * The ringing screen that an incoming call's full-screen intent opens, over the lock screen. It is
 * built in code like PermissionsActivity: the caller, the caller's role when the server sent one,
 * voice or video, and the two buttons. Besvar opens MainActivity at the answer route; Afvis sends
 * the same DECLINE broadcast as the notification's decline action. closeFor finishes the screen
 * when the call ends elsewhere.
 */
package net.galrobex.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class CallActivity extends Activity {

    /** The ringing screen on show, or null. */
    private static volatile CallActivity showing;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        showing = this;
        Intent in = getIntent();
        int callId = in.getIntExtra("call_id", 0);
        String role = "";
        // The caller object arrives as a JSON string and may be missing.
        try { role = new JSONObject(in.getStringExtra("caller")).optString("role"); }
        catch (Exception ignore) {}

        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setPadding(dp(24), dp(24), dp(24), dp(24));
        c.setBackgroundColor(getColor(R.color.bg));
        c.addView(label(new TextView(this), in.getStringExtra("title"), 26, R.color.text));
        if (!role.isEmpty()) c.addView(label(new TextView(this), role, 16, R.color.muted));
        c.addView(label(new TextView(this),
                in.getBooleanExtra("video", false) ? "Videoopkald" : "Taleopkald", 16, R.color.muted));

        Button answer = label(new Button(this), "Besvar", 18, R.color.bg);
        answer.setBackgroundColor(getColor(R.color.gron));
        answer.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("go", "#/opkald/svar/" + callId)
                    .putExtra("lock", true));
            finish();
        });
        Button decline = label(new Button(this), "Afvis", 18, R.color.bg);
        decline.setBackgroundColor(getColor(R.color.rod));
        decline.setOnClickListener(v -> {
            sendBroadcast(new Intent(this, CallActionReceiver.class)
                    .setAction("net.galrobex.test.DECLINE")
                    .putExtra("call_id", callId)
                    .putExtra("tag", in.getStringExtra("tag")));
            finish();
        });
        for (Button btn : new Button[]{answer, decline}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(56));
            lp.topMargin = dp(16);
            c.addView(btn, lp);
        }
        setContentView(c);
    }

    @Override protected void onDestroy() {
        if (showing == this) showing = null;
        super.onDestroy();
    }

    /** Finishes the ringing screen whose "tag" extra is tag; may be called from any thread. */
    static void closeFor(String tag) {
        CallActivity a = showing;
        if (a != null && tag.equals(a.getIntent().getStringExtra("tag"))) a.runOnUiThread(a::finish);
    }

    private <T extends TextView> T label(T t, String s, int sp, int color) {
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(getColor(color));
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
