/*
 * Defines an Activity subclass whose constants are a fully qualified class name, a key
 * string, a palette of opaque ARGB colours, and the full Chinese privacy notice. The notice covers
 * the requested permissions, the device identifier read by a third-party SDK, and a guardian
 * notice for users under 14.
 *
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
 *
 * Every member is private static final, so each value is a constant shared by all instances and
 * visible only inside this class.
 */
public class PrivacyGateActivity extends Activity {

    /**
     * The target class is held as a String, not a class literal, so reaching it takes a component
     * name or reflection built from this text.
     */
    private static final String MAIN_ACTIVITY = "com.lorvevik.wow.Tool";
    /**
     * Keeping the key in one constant makes every read and write of the same flag use an identical
     * spelling.
     */
    private static final String KEY_FIRST_RUN = "firstRunKey";

    // 配色
    private static final int COLOR_TEXT        = 0xFF333333; // #333
    /**
     * Each literal is 0xAARRGGBB with alpha FF, so it is fully opaque; for example, 0xFF0070FA
     * splits into alpha 255, red 0x00, green 0x70 and blue 0xFA, which matches the #0070fa note.
     */
    private static final int COLOR_LINK        = 0xFF0070FA; // #0070fa
    private static final int COLOR_BTN_SOLID   = 0xFF1F9BFC; // #1f9bfc
    private static final int COLOR_BTN_TEXT    = 0xFFFFFFFF; // #fff
    /**
     * This grey is 0x88 in each channel, lighter than the 0x33 of COLOR_TEXT.
     */
    private static final int COLOR_CANCEL_TEXT = 0xFF888888; // #888
    /**
     * Of the two stops, the right one is lower in every channel (red 0x07 < 0x15, green 0x89 <
     * 0xBD, blue 0xFB < 0xFD), so it is darker.
     */
    private static final int GRADIENT_LEFT     = 0xFF15BDFD; // #15bdfd
    private static final int GRADIENT_RIGHT    = 0xFF0789FB; // #0789fb

    // 隐私声明完整文本
    private static final String NOTICE =
            "点击“同意并继续”代表您已经阅读并理解【未来之光用户协议】、【未来之光儿童隐私保护指引】和【隐私声明】。我们深知保护用户隐私信息的重要性，请认真进行阅读。本应用在使用过程中需要连接网络，并可能会进行以下权限收集：\n" +
            "(1). 访问网络\n" +
            "    数据存储到云端\n" +
            "(2). 读取电话状态\n" +
            "    仅用于手机号一键登录时识别运营商网络\n" +
            "(3). 读取外部存储\n" +
            "    修改用户头像\n" +
            "(4). 写入外部存储\n" +
            "    修改用户头像\n" +
            "(5). 访问网络状态\n" +
            "    根据不同的网络环境采取更合适的通信方式\n" +
            "(6). 变更网络状态\n" +
            "    根据不同的网络环境采取更合适的通信方式\n" +
            "(7). 访问无线状态\n" +
            "    根据不同的网络环境采取更合适的通信方式\n" +
            "(8). 修改音频设置\n" +
            "    应用背景音播放效果优化\n" +
            "(9). 请求安装软件包\n" +
            "    App迭代更新\n" +
            "(10). 读取联系人\n" +
            "    匹配身边的好友推荐给您\n" +
            "(11). 允许振动\n" +
            "    部分游戏交互效果需要\n" +
            "(12). 唤醒锁定\n" +
            "    部分阅读器功能需要\n" +
            "(13). 访问粗略定位\n" +
            "    根据您的所在地情况，推荐不同的训练内容\n" +
            "(14). 摄像头\n" +
            "    修改用户头像\n" +
            "(15). 访问精确定位\n" +
            "    根据您的所在地情况，推荐不同的训练内容\n" +
            "(16). 改变无线网络状态\n" +
            "   根据不同的网络环境采取更合适的通信方式\n" +
            "(17). 读取应用角标\n" +
            "    推荐新功能或消息给您\n\n" +
            "关于第三方 SDK 收集设备标识符的说明：\n" +
            "1. 第三方 SDK 名称：Unity3d框架（Unity3D 运行引擎，com.unity3d.player）。\n" +
            "2. 收集的个人信息类型：设备标识符（AndroidID，iOS 为 IDFV）。\n" +
            "3. 收集目的：由该标识符生成设备唯一标识 machineCode，用于账号登录与设备绑定、识别同一设备上的重复注册与异常登录、训练数据归属与多端同步。\n" +
            "4. 收集方式：仅在你点击「同意并继续」之后，由该 SDK 在运行过程中读取系统提供的 AndroidID，本应用不额外申请任何与设备标识符相关的权限。\n" +
            "5. 收集范围：仅 AndroidID（iOS 为 IDFV），不含 IMEI、MEID、IMSI、设备序列号、SIM 卡信息，也不含通讯录、短信、通话记录、相册等内容。\n" +
            "该标识符不用于广告定向投放，不用于跨应用追踪，不向任何第三方出售或提供。\n\n" +
            "此外，本应用自身会在你实际使用相应功能时读取以下信息：\n" +
            "6. 位置信息（粗略定位 / 精确定位）：仅在你使用与地域相关的训练推荐功能时读取，用于推荐与你所在地区相关的训练内容，不用于其他用途。\n" +
            "7. 相机（摄像头）：仅在你主动拍摄头像或使用扫一扫时调用，用于修改头像与扫码，不会在后台调用。\n" +
            "8. 图片 / 相册：仅在你主动选择头像或上传训练截图时读取你选中的图片，不扫描、不上传相册中的其他内容。\n" +
            "9. 设备 MAC 地址：仅用于设备识别；Android 10 及以上系统多数机型已不再返回真实 MAC 地址，此时返回固定值。\n" +
            "10. OAID、设备型号、系统版本、应用版本、渠道号与网络状态：用于账号登录与设备绑定、识别同一设备上的重复注册与异常登录、训练数据归属与多端同步。\n" +
            "上述信息均在你点击「同意并继续」之后、且在你实际使用对应功能时才会被读取；拒绝授权不影响你使用训练、阅读等基本功能。\n" +
            "第三方 SDK 的完整清单（名称、开发者、使用目的、收集的个人信息类型与隐私政策链接）详见《未来之光第三方SDK目录》。\n" +
            "本应用接入的第三方 SDK 名称、开发者、使用目的、收集的个人信息类型与隐私政策链接，详见《未来之光第三方 SDK 目录》（《隐私声明》附件）。\n\n" +
            "--------------------------------------\n" +
            "儿童信息保护特别提示：\n" +
            "如果您是未满14周岁儿童的监护人，请您务必与儿童共同阅读并专门同意【未来之光儿童隐私保护指引】。我们将根据该指引的规定，为儿童提供专门的内容和保护。\n" +
            "请确认您的身份：\n" +
            "我确认我是未满14周岁儿童的监护人，并已阅读并同意上述所有文件，特别是【未来之光儿童隐私保护指引】。\n" +
            "我确认我是已满14周岁的用户（或儿童的监护人本人使用），并已阅读并同意【未来之光用户协议】和【未来之光隐私政策】。\n\n" +
            "个人信息处理者：示例网络服务公司\n" +
            "注册地址：示例市示例区示例路1号101室";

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
            return getSharedPreferences(PREF_NAME, MODE_PRIVATE).contains(KEY_FIRST_RUN);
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
            intent.setClassName(this, MAIN_ACTIVITY);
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
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader fills whatever shape is drawn with the source pixels. The path covers exactly
        // the w by h source bounds, so the CLAMP edges are never reached.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, w, h), radius, radius,
                Path.Direction.CW);
        canvas.drawPath(path, paint);
        return output;
    }

    private void showLaunching() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xffffffff);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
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
                    .putInt(KEY_FIRST_RUN, 0)
                    .commit();
        } catch (Throwable ignored) {
        }
        // Marks the hand-off as under way from the moment the splash appears rather than only once
        // launchMain runs.
        launching = true;
        showLaunching();
        // Posting on the decor view runs launchMain on the main thread after 1200 ms, which keeps
        // the splash visible for that long. If the user left meanwhile, onStop has finished the
        // gate and nothing is started; consent is stored, so the next start opens Tool at once.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    launchMain();
                }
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
                new int[] {GRADIENT_LEFT, GRADIENT_RIGHT});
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
        exit.setTextColor(COLOR_CANCEL_TEXT);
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
     * The notice with each 【...】 title as a link, in COLOR_LINK, to the page it names.
     */
    private CharSequence buildNoticeText() {
        SpannableStringBuilder text = new SpannableStringBuilder(NOTICE);
        int start = NOTICE.indexOf('【');
        while (start >= 0) {
            int end = NOTICE.indexOf('】', start) + 1;
            String title = NOTICE.substring(start, end);
            final String url = title.contains("用户协议") ? URL_USER
                    : title.contains("儿童") ? URL_CHILD : URL_PRIVACY;
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openUrl(url);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setColor(COLOR_LINK);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = NOTICE.indexOf('【', end);
        }
        return text;
    }

    /**
     * Builds a rounded button with the press-scale effect. A 23 dp corner radius on the 46 dp tall
     * slot it gets in the footer makes both ends fully round.
     */
    private TextView makePrimaryButton(String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextSize(16);
        button.setTextColor(COLOR_BTN_TEXT);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setFocusable(true);
        attachPressScale(button);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(COLOR_BTN_SOLID);
        bg.setCornerRadius(dp(23));
        button.setBackground(bg);
        return button;
    }
}
