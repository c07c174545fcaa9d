/*
 * Builds the incoming-call screen entirely in code and returns its root view. A radial-gradient
 * background holds a vertical column: a call-type label, an avatar area, the name and a brand
 * line, then a weighted spacer that pushes a row with decline and answer buttons to the bottom.
 * The avatar area stacks a pulsing glow, a circle image and an initial letter; a background thread
 * fetches the picture and, on success, swaps the letter for a circular image on the main thread.
 * Button taps go straight to the Listener, and the view keeps no call state.
 */
package kz.syderia.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Единый «нативный» интерфейс входящего звонка, используется полноэкранной
 * Activity поверх экрана блокировки (IncomingCallActivity).
 *
 * Макет всегда-на-весь-экран: ничего не наезжает.
 */
public class IncomingCallView {

    /**
     * Invoked from the button click handlers on the main thread; with a null listener both buttons
     * do nothing.
     */
    public interface Listener {
        void onAccept();
        void onDecline();
    }

    public static View build(final Context ctx, String name, final String avatar, String type,
                             final Listener listener) {
        // d is the density factor; dp(d, v) rounds v*d, so for example 28 dp at density 2.75
        // becomes 77 px.
        final float d = ctx.getResources().getDisplayMetrics().density;
        // Null or empty names fall back to a generic label, which then also feeds firstLetter
        // below.
        if (name == null || name.isEmpty()) name = "Входящий звонок";

        // Фон: глубокий тёмный градиент + тёплое сияние у аватара (в духе «текучего стекла»).
        final GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The gradient centre sits 30% down the screen, near the avatar, and the 560 dp radius
        // spreads the three stops from dark red to near black.
        bg.setGradientCenter(0.5f, 0.30f);
        bg.setColors(new int[]{ 0xFF451219, 0xFF1B0A10, 0xFF080608 });
        bg.setGradientRadius(dp(d, 560));

        final FrameLayout root = new FrameLayout(ctx);
        root.setBackground(bg);
        // A clickable root consumes taps on empty areas so they do not pass through; fitting
        // system windows pads the content clear of the system bars.
        root.setClickable(true);
        root.setFitsSystemWindows(true);

        final LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // With 96 dp top and 56 dp bottom padding, and the weighted spacer below, the buttons sit
        // a fixed distance above the bottom edge.
        col.setPadding(dp(d, 28), dp(d, 96), dp(d, 28), dp(d, 56));
        root.addView(col);

        TextView kind = new TextView(ctx);
        kind.setText("video".equals(type) ? "Входящий видеозвонок" : "Входящий звонок");
        kind.setTextColor(0x99FFFFFF);
        kind.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        kind.setLetterSpacing(0.18f);
        kind.setGravity(Gravity.CENTER);
        col.addView(kind);

        // ── Аватар с пульсирующим свечением ──
        final int sz = dp(d, 138);
        FrameLayout avaWrap = new FrameLayout(ctx);
        LinearLayout.LayoutParams awlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        awlp.topMargin = dp(d, 40);
        avaWrap.setLayoutParams(awlp);
        col.addView(avaWrap);

        final View glow = new View(ctx);
        int gsz = dp(d, 190);
        GradientDrawable glowD = new GradientDrawable();
        glowD.setShape(GradientDrawable.OVAL);
        glowD.setColor(0x4DE53935);
        glow.setBackground(glowD);
        FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(gsz, gsz);
        glp.gravity = Gravity.CENTER;
        glow.setLayoutParams(glp);
        avaWrap.addView(glow);

        final ImageView ava = new ImageView(ctx);
        FrameLayout.LayoutParams alp = new FrameLayout.LayoutParams(sz, sz);
        alp.gravity = Gravity.CENTER;
        ava.setLayoutParams(alp);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x1FFFFFFF);
        circle.setStroke(dp(d, 3), 0x40FFFFFF);
        ava.setBackground(circle);
        avaWrap.addView(ava);

        // The letter is laid over the image at the same size and is hidden once a picture loads.
        final TextView initial = new TextView(ctx);
        initial.setText(firstLetter(name));
        initial.setTextColor(0xF2FFFFFF);
        initial.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        initial.setTypeface(Typeface.DEFAULT_BOLD);
        initial.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams ilp = new FrameLayout.LayoutParams(sz, sz);
        ilp.gravity = Gravity.CENTER;
        initial.setLayoutParams(ilp);
        avaWrap.addView(initial);

        // Posted so the animators start after the view is attached instead of during construction.
        // Scale from 1 to 1.16 and alpha from 0.70 to 0.20 each run 1150 ms and reverse
        // indefinitely, so one full pulse lasts 2.3 s.
        glow.post(new Runnable() {
            public void run() {
                try {
                    ObjectAnimator sx = ObjectAnimator.ofFloat(glow, "scaleX", 1f, 1.16f);
                    ObjectAnimator sy = ObjectAnimator.ofFloat(glow, "scaleY", 1f, 1.16f);
                    ObjectAnimator al = ObjectAnimator.ofFloat(glow, "alpha", 0.70f, 0.20f);
                    for (ObjectAnimator a : new ObjectAnimator[]{sx, sy, al}) {
                        a.setDuration(1150);
                        a.setRepeatCount(ObjectAnimator.INFINITE);
                        a.setRepeatMode(ObjectAnimator.REVERSE);
                        a.start();
                    }
                } catch (Exception ign) {}
            }
        });

        TextView nm = new TextView(ctx);
        nm.setText(name);
        nm.setTextColor(0xFFFFFFFF);
        nm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        nm.setTypeface(Typeface.DEFAULT_BOLD);
        nm.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        nlp.topMargin = dp(d, 28);
        nm.setLayoutParams(nlp);
        col.addView(nm);

        TextView brand = new TextView(ctx);
        brand.setText("Salamm");
        brand.setTextColor(0x80FFFFFF);
        brand.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        brand.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        blp.topMargin = dp(d, 4);
        brand.setLayoutParams(blp);
        col.addView(brand);

        View spacer = new View(ctx);
        // A zero-size spacer with weight 1 takes all leftover height, which pushes the button row
        // down to the bottom padding.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1f));
        col.addView(spacer);

        // ── Кнопки ──
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        // A weight sum of 2, with each button wrapper weighted 1, splits the row into equal
        // halves: decline on the left, answer on the right.
        row.setWeightSum(2f);
        row.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        col.addView(row);

        row.addView(actionButton(ctx, d, "Отклонить", 0xFFFF3B5C, R.drawable.ic_call_decline, false,
                new View.OnClickListener() { public void onClick(View v) { if (listener != null) listener.onDecline(); } }));
        row.addView(actionButton(ctx, d, "Ответить", 0xFF2ECC5B, R.drawable.ic_call_answer, true,
                new View.OnClickListener() { public void onClick(View v) { if (listener != null) listener.onAccept(); } }));

        // Loading starts only after the tree is complete, so ava and initial already exist when
        // the callback posts its result.
        loadAvatar(ctx, ava, initial, avatar);
        return root;
    }

    /**
     * Returns a column with a 72 dp coloured circle holding the icon and a caption below it; the
     * 20 dp padding on each side leaves a 32 dp icon area. Only the answer button passes pulse as
     * true.
     */
    private static LinearLayout actionButton(Context ctx, float d, String text, int color, int iconRes,
                                             boolean pulse, View.OnClickListener onClick) {
        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER);
        wrap.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        final ImageView btn = new ImageView(ctx);
        int sz = dp(d, 72);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        btn.setBackground(g);
        btn.setImageResource(iconRes);
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = dp(d, 20);
        btn.setPadding(pad, pad, pad, pad);
        btn.setLayoutParams(new LinearLayout.LayoutParams(sz, sz));
        btn.setOnClickListener(onClick);
        wrap.addView(btn);

        if (pulse) {
            // The button hops 9 dp up while growing to 1.08x, 620 ms each way, and both animators
            // share that duration so the hop and the scale stay in step.
            final float hop = dp(d, 9);
            btn.post(new Runnable() {
                public void run() {
                    try {
                        ObjectAnimator ty = ObjectAnimator.ofFloat(btn, "translationY", 0f, -hop);
                        ty.setDuration(620);
                        ty.setRepeatCount(ObjectAnimator.INFINITE);
                        ty.setRepeatMode(ObjectAnimator.REVERSE);
                        ty.setInterpolator(new AccelerateDecelerateInterpolator());
                        ty.start();
                        ObjectAnimator sc = ObjectAnimator.ofPropertyValuesHolder(btn,
                                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.08f),
                                PropertyValuesHolder.ofFloat("scaleY", 1f, 1.08f));
                        sc.setDuration(620);
                        sc.setRepeatCount(ObjectAnimator.INFINITE);
                        sc.setRepeatMode(ObjectAnimator.REVERSE);
                        sc.start();
                    } catch (Exception ign) {}
                }
            });
        }

        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextColor(0xB3FFFFFF);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tlp.topMargin = dp(d, 10);
        t.setLayoutParams(tlp);
        wrap.addView(t);
        return wrap;
    }

    /**
     * A null or empty avatar does nothing and leaves the initial letter showing. The download runs
     * on a new thread with 5 s connect and read timeouts; a failed decode or any exception also
     * leaves the placeholder as it is.
     */
    private static void loadAvatar(final Context ctx, final ImageView ava, final TextView initial, String avatar) {
        if (avatar == null || avatar.isEmpty()) return;
        // Same rule as the notification icon: values starting with http are used as given, and
        // others get a fixed host prefix.
        final String url = avatar.startsWith("http") ? avatar : "https://app-host.example" + avatar;
        final Handler main = new Handler(Looper.getMainLooper());
        // The callback uses the application context for resources instead of the context passed
        // in.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(5000);
                    c.setInstanceFollowRedirects(true);
                    final Bitmap bmp = BitmapFactory.decodeStream(c.getInputStream());
                    if (bmp == null) return;
                    // Views may only be changed on the main thread, so the decoded bitmap is
                    // posted to a main-looper Handler.
                    main.post(new Runnable() {
                        public void run() {
                            try {
                                RoundedBitmapDrawable rd = RoundedBitmapDrawableFactory.create(app.getResources(), bmp);
                                rd.setCircular(true);
                                ava.setImageDrawable(rd);
                                // Clearing the translucent circle background and hiding the letter
                                // leaves only the round picture visible.
                                ava.setBackground(null);
                                initial.setVisibility(View.GONE);
                            } catch (Exception ign) {}
                        }
                    });
                } catch (Exception ignored) {}
                finally { if (c != null) c.disconnect(); }
            }
        }).start();
    }

    /**
     * Example: v = 72 at density 3 gives 216 px.
     */
    private static int dp(float d, float v) { return Math.round(v * d); }

    private static String firstLetter(String s) {
        if (s == null || s.isEmpty()) return "?";
        s = s.trim().replaceFirst("^@", "");
        return s.isEmpty() ? "?" : s.substring(0, 1).toUpperCase();
    }
}
