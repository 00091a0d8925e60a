/*
 * Builds a scrollable screen in code: a title, an intro text, one card per Perms item and a
 * closing button. draw rebuilds the card list on every onResume and after each permission dialog
 * result, so the cards update straight away when the user comes back from a settings page or
 * answers a dialog. Each missing item gets a button that hands off to Perms.fix. The closing
 * button records when the screen was left, in the "perms" preferences, and finishes.
 */
package net.galrobex.test;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows which permissions the app needs to notify and ring while in the
 * background, and lets the user grant the missing ones.
 */
public class PermissionsActivity extends Activity {

    /**
     * Request code for Perms.fix. onRequestPermissionsResult does not check it and redraws for any
     * code.
     */
    private static final int REQ = 20;
    private LinearLayout list;
    private Button done;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.bg));

        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(16), dp(20), dp(16), dp(24));
        scroll.addView(c);

        c.addView(text(getString(R.string.perms_title), 22, R.color.text, true));

        TextView intro = text("Appen skal have lov til følgende for at give besked og ringe, "
                + "når den ligger i baggrunden. Tryk på knappen ud for det, der mangler.",
                15, R.color.muted, false);
        intro.setPadding(0, dp(6), 0, dp(14));
        c.addView(intro);

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        c.addView(list);

        done = new Button(this);
        done.setAllCaps(false);
        done.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Stores the leave time under "shownAt" in the same "perms" preferences where Perms.fix
        // keeps its asked flags.
        done.setOnClickListener(v -> {
            getSharedPreferences("perms", MODE_PRIVATE).edit()
                    .putLong("shownAt", System.currentTimeMillis()).apply();
            finish();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        lp.topMargin = dp(18);
        c.addView(done, lp);

        setContentView(scroll);
    }

    @Override protected void onResume() {
        super.onResume();
        // Redrawing here picks up changes the user made on a system settings page, because this
        // activity resumes on the way back.
        draw();
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        draw();
    }

    private void draw() {
        // Clears the old cards first; draw runs repeatedly and would otherwise append duplicates.
        list.removeAllViews();
        boolean critical = false;
        for (Perms.Item it : Perms.check(this)) {
            // One rod item turns the button into the muted "continue without" variant. gul items
            // never do.
            if ("rod".equals(it.state)) critical = true;
            list.addView(row(it));
        }
        done.setText(critical ? "Fortsæt uden (noget virker ikke)" : "Alt er klar — fortsæt");
        done.setTextColor(getColor(critical ? R.color.text : R.color.amber_ink));
        done.setBackground(round(getColor(critical ? R.color.bg_3 : R.color.amber), 12));
    }

    private View row(Perms.Item it) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(12), dp(12), dp(12));
        GradientDrawable bg = round(getColor(R.color.bg_2), 14);
        bg.setStroke(dp(1), getColor(R.color.line));
        card.setBackground(bg);

        View dot = new View(this);
        // A 6 dp corner radius on a 12 dp square draws a full circle.
        dot.setBackground(round(getColor(color(it.state)), 6));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(12), dp(12));
        lp.rightMargin = dp(12);
        card.addView(dot, lp);

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(text(it.title, 16, R.color.text, true));
        TextView why = text(it.why, 13, R.color.muted, false);
        col.addView(why);

        // gron reads as granted, gul gets its own note, and rod or any other state gets the plain
        // missing label.
        String status = it.ok() ? "Tilladt"
                : "gul".equals(it.state) ? "Mangler — kun nødvendig til video og fotos" : "Mangler";
        TextView st = text(status, 13, color(it.state), true);
        st.setPadding(0, dp(3), 0, 0);
        col.addView(st);

        // Width 0 with weight 1 lets the text column take all the space that the dot and the
        // button leave.
        card.addView(col, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        if (!it.ok()) {
            Button fix = new Button(this);
            fix.setAllCaps(false);
            // Items with a runtime permission show the dialog label; the others open a settings
            // page.
            fix.setText(it.runtime != null ? "Tillad" : "Åbn");
            fix.setTextColor(getColor(R.color.amber_ink));
            fix.setBackground(round(getColor(R.color.amber), 10));
            fix.setOnClickListener(v -> Perms.fix(this, it, REQ));
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, dp(40));
            fp.leftMargin = dp(10);
            card.addView(fix, fp);
        }

        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.bottomMargin = dp(8);
        card.setLayoutParams(cp);
        return card;
    }

    /**
     * Any unknown state falls back to graa.
     */
    private static int color(String s) {
        switch (s) {
            case "gron": return R.color.gron;
            case "rod": return R.color.rod;
            case "gul": return R.color.gul;
            default: return R.color.graa;
        }
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(getColor(color));
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private GradientDrawable round(int color, int r) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(r));
        return d;
    }

    /**
     * Converts dp to pixels for this screen's density and rounds: 16 dp at density 2.625 gives 42
     * px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
