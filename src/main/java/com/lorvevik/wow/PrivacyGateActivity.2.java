/*
 * Shows a first-run consent dialog and hands off to the activity class named com.lorvevik.wow.Tool
 * once consent is recorded. onCreate checks shared preferences for a stored key and launches
 * straight away if it is present. Otherwise it builds a dimmed screen with a card that holds a
 * header, a scrollable notice and two buttons. Accepting writes the key, swaps in a splash layout
 * and starts the main activity after a delay, while declining calls finishAffinity. The launching
 * flag is shared by the launch path and onStop, so the gate finishes itself once the started
 * activity has hidden it.
 */
package com.lorvevik.wow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;

/**
 * Consent gate shown before the main activity starts.
 */
public class PrivacyGateActivity extends Activity {
    /**
     * Preference file name. hasAgreed and agreeAndEnter must both use this same name, or stored
     * consent would never be found.
     */
    private static final String PREF_NAME = "com.lorvevik.wow.v2.playerprefs";
    private static final String URL_CHILD = "https://policy.example/kd-policy.html";
    private static final String URL_PRIVACY = "https://policy.example/privacy-policy.html";
    private static final String URL_USER = "https://site.example/user-policy-wlzg.html";

    /**
     * Set true just before the main activity is started. onStop reads it to decide whether to
     * finish the gate, and launchMain clears it if starting fails.
     */
    private boolean launching = false;

    /**
     * Converts density-independent pixels to whole pixels and truncates the fraction, so at
     * density 2.75, dp(12) gives 33.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning users skip the UI entirely and no content view is ever set. The gate then
        // closes itself in onStop once the main activity covers it.
        if (hasAgreed()) {
            launchMain();
            return;
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(0xffffffff));
        setupStatusBar();
        setContentView(buildRoot());
    }

    private boolean hasAgreed() {
        try {
            // Only the key's presence counts, not its value, so the 0 written by agreeAndEnter is
            // enough. Any failure while reading preferences counts as not yet agreed, so the
            // dialog shows.
            return getSharedPreferences(PREF_NAME, MODE_PRIVATE).contains("firstRunKey");
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void launchMain() {
        launching = true;
        try {
            Intent intent = new Intent();
            // The target is resolved by class name at run time, so a missing class only surfaces
            // as the exception caught below.
            intent.setClassName(this, "com.lorvevik.wow.Tool");
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } catch (Throwable ignored) {
            // The flag is cleared so onStop does not finish again, and the gate closes directly.
            launching = false;
            finish();
        }
    }

    private Bitmap roundCorners(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        // The corner radius scales with width, so a 200 px wide icon gets a 40.6 px radius.
        float radius = w * 0.203f;
        // A new ARGB_8888 bitmap starts fully transparent, so pixels outside the rounded path stay
        // see-through.
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(output);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        // The shader fills whatever shape is drawn with the source pixels. The path covers exactly
        // the w by h source bounds, so the CLAMP edges are never reached.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        android.graphics.Path path = new android.graphics.Path();
        path.addRoundRect(new RectF(0, 0, w, h), radius, radius,
                android.graphics.Path.Direction.CW);
        canvas.drawPath(path, paint);
        return output;
    }

    private void showLaunching() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xffffffff);
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        ImageView mark = new ImageView(this);
        mark.setScaleType(ImageView.ScaleType.FIT_XY);
        try {
            InputStream in = getAssets().open("privacy_gate_launchicon.png");
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap != null) {
                mark.setImageBitmap(roundCorners(bitmap));
            }
        } catch (Throwable ignored) {
        }
        // On a 1080 by 2340 px screen the icon is 192 px square. Its left margin of (1080 - 192) /
        // 2 = 444 centres it, and its top sits 897 px down.
        int iconSize = Math.round(w * 0.178f);
        FrameLayout.LayoutParams markParams =
                new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.TOP | Gravity.LEFT);
        markParams.leftMargin = (w - iconSize) / 2;
        markParams.topMargin = Math.round(h * 0.3833f);
        root.addView(mark, markParams);

        TextView title = new TextView(this);
        title.setText("\u672a\u6765\u4e4b\u5149");
        title.setTextColor(0xff1a1a1a);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // Text size is in raw pixels tied to screen width. A 1080 px wide screen gives 51.84 px
        // text, placed 229 px above the bottom on a 2340 px tall screen.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, w * 0.048f);
        FrameLayout.LayoutParams titleParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        titleParams.bottomMargin = Math.round(h * 0.098f);
        root.addView(title, titleParams);
        setContentView(root);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Close the gate once the main activity has covered it.
        if (launching) {
            // The flag is cleared before finishing, so a later stop does nothing more.
            launching = false;
            finish();
        }
    }

    private void agreeAndEnter() {
        try {
            // commit writes synchronously, so the key is stored before the splash appears. A
            // failed write is swallowed and the user still enters, but the dialog returns on the
            // next start.
            getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit()
                    .putInt("firstRunKey", 0)
                    .commit();
        } catch (Throwable ignored) {
        }
        // Marks the hand-off as under way from the moment the splash appears rather than only once
        // launchMain runs.
        launching = true;
        showLaunching();
        // Posting on the decor view runs launchMain on the main thread after 1200 ms, which keeps
        // the splash visible for that long.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                launchMain();
            }
        }, 1200);
    }

    /**
     * Opens the address in whatever app handles ACTION_VIEW. If no app can, the exception is
     * swallowed and nothing happens.
     */
    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Makes the status bar transparent and lets the layout extend under it. LIGHT_STATUS_BAR
     * requests dark icons so they stay visible against the white window.
     */
    private void setupStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Scales the view to 94% on press over 90 ms, then back to full size over 120 ms on release or
     * cancel.
     */
    private void attachPressScale(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(90).start();
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still fires.
                return false;
            }
        });
    }

    private View buildRoot() {
        FrameLayout root = new FrameLayout(this);
        // Semi-transparent black with alpha 0x7D dims the white window behind the card.
        root.setBackgroundColor(0x7D000000);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xffffffff);
        cardBg.setCornerRadius(dp(12));
        card.setBackground(cardBg);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // The card keeps 38 dp margins on each side but is capped at 440 dp. At density 3 on a
        // 1080 px screen, 1080 - 228 = 852 is below 1320, so the card is 852 px wide. Its height
        // is 55% of the screen.
        int cardWidth = Math.min(screenWidth - dp(38 * 2), dp(440));
        int cardHeight = (int) (screenHeight * 0.55f);
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                cardWidth,
                cardHeight,
                Gravity.CENTER);
        root.addView(card, cardParams);

        FrameLayout header = new FrameLayout(this);
        GradientDrawable headerBg = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xff15bdfd, 0xff0789fb});
        float r = dp(12);
        // Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left. Only the
        // top corners round, matching the card's own corners.
        headerBg.setCornerRadii(new float[] {r, r, r, r, 0, 0, 0, 0});
        header.setBackground(headerBg);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(118));
        card.addView(header, headerParams);

        ImageView title = new ImageView(this);
        title.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            InputStream in = getAssets().open("privacy_gate_title.png");
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // If decoding fails the bitmap is null and the view stays empty. If opening the asset
            // throws, the header simply shows no title image.
            title.setImageBitmap(bitmap);
            in.close();
        } catch (Throwable ignored) {
        }
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                dp(120),
                dp(62),
                Gravity.START | Gravity.CENTER_VERTICAL);
        titleParams.leftMargin = dp(22);
        header.addView(title, titleParams);

        ImageView icon = new ImageView(this);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        try {
            InputStream in = getAssets().open("privacy_gate_icon.png");
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            icon.setImageBitmap(bitmap);
            in.close();
        } catch (Throwable ignored) {
        }
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
                dp(85),
                dp(105),
                Gravity.END | Gravity.BOTTOM);
        iconParams.rightMargin = dp(15);
        header.addView(icon, iconParams);

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 makes the scroll view take whatever card height the header and
        // footer leave. Long notice text therefore scrolls inside the fixed-size card.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1);
        card.addView(scroll, scrollLp);

        TextView notice = new TextView(this);
        notice.setTextSize(13.3f);
        notice.setTextColor(0xff666666);
        notice.setLineSpacing(dp(3), 1.28f);
        notice.setText(buildNoticeText());
        // LinkMovementMethod makes link spans in the notice respond to taps, and the transparent
        // highlight hides the selection colour on tap.
        notice.setMovementMethod(LinkMovementMethod.getInstance());
        notice.setHighlightColor(Color.TRANSPARENT);
        notice.setPadding(dp(22), dp(18), dp(22), dp(8));
        scroll.addView(notice);

        LinearLayout footer = new LinearLayout(this);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(dp(22), dp(4), dp(22), dp(16));
        card.addView(footer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView agree = makePrimaryButton("\u540c\u610f\u5e76\u7ee7\u7eed");
        // Accepting records consent and starts the delayed hand-off to the main activity.
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeAndEnter();
            }
        });
        footer.addView(agree, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(46)));

        TextView exit = new TextView(this);
        exit.setText("\u4e0d\u540c\u610f\u5e76\u9000\u51fa");
        exit.setTextSize(16);
        exit.setTextColor(0xff888888);
        exit.setGravity(Gravity.CENTER);
        exit.setClickable(true);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining finishes this activity and those below it in the task that share its
                // affinity. Nothing is recorded, so the gate shows again on the next start.
                finishAffinity();
            }
        });
        attachPressScale(exit);
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(50));
        exitParams.topMargin = dp(2);
        footer.addView(exit, exitParams);
        return root;
    }

    /**
     * Builds a rounded button with the press-scale effect. A 23 dp corner radius on the 46 dp tall
     * slot it gets in the footer makes both ends fully round.
     */
    private TextView makePrimaryButton(String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextSize(16);
        button.setTextColor(0xffffffff);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setFocusable(true);
        attachPressScale(button);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xff1f9bfc);
        bg.setCornerRadius(dp(23));
        button.setBackground(bg);
        return button;
    }
}
