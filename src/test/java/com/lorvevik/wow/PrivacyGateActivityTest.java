/*
 * Tests for the privacy gate shown at launch, run under Robolectric. Agreeing stores the key
 * firstRunKey in shared preferences, shows the splash text and starts Tool only after the main
 * looper has been advanced. Declining or leaving during the splash finishes the gate and starts
 * nothing. A launch that finds the key already stored goes straight to Tool. Each bracketed title
 * in the notice carries exactly one link to its own URL.
 */
package com.lorvevik.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrivacyGateActivityTest {
    /**
     * Preferences file the gate writes; agreed() checks only whether firstRunKey exists in it, not
     * what value it holds.
     */
    private static final String PREFS = "com.lorvevik.wow.v2.playerprefs";

    /**
     * Launching through the package's launcher intent also checks that the manifest routes
     * MAIN/LAUNCHER to the gate; setup() carries the activity through create, start and resume.
     */
    private PrivacyGateActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (PrivacyGateActivity) Robolectric.buildActivity(PrivacyGateActivity.class, intent).setup().get();
    }

    /**
     * Depth-first search that returns the first TextView whose text starts with the prefix, or
     * null. Callers click the result directly, so a missing button fails the test with a
     * NullPointerException.
     */
    private static TextView findText(View view, String start) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), start);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean agreed() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, 0).contains("firstRunKey");
    }

    @Test
    public void agreeRecordsTheKeyAndStartsTool() {
        PrivacyGateActivity gate = launch();
        findText(gate.getWindow().getDecorView(), "同意并继续").performClick();
        assertTrue(agreed());
        assertTrue(findText(gate.getWindow().getDecorView(), "未来之光") != null);
        // Advances the main looper's clock by 1200 ms, so work posted with a delay of up to that
        // long runs before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("com.lorvevik.wow.Tool",
                shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingDuringTheSplashStartsNothing() {
        // Built without the launch intent, unlike launch(), because the controller is needed to
        // drive pause and stop by hand.
        ActivityController<PrivacyGateActivity> controller = Robolectric.buildActivity(PrivacyGateActivity.class).setup();
        findText(controller.get().getWindow().getDecorView(), "同意并继续").performClick();
        // Stops the gate after agreeing but before the delay has passed; the gate must finish and
        // the delayed start must stay silent even once the same 1200 ms have run.
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void declineAndReturningUser() {
        PrivacyGateActivity gate = launch();
        findText(gate.getWindow().getDecorView(), "不同意并退出").performClick();
        assertTrue(gate.isFinishing());
        assertFalse(agreed());
        assertNull(shadowOf(gate).getNextStartedActivity());

        // Any int stored under the key marks a returning user; commit() writes synchronously, so
        // the next launch already sees the key.
        RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, 0).edit().putInt("firstRunKey", 0).commit();
        PrivacyGateActivity again = launch();
        // No looper idling here: a returning user gets Tool started during setup itself.
        assertEquals("com.lorvevik.wow.Tool",
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachTitleLinkOpensItsOwnUrl() {
        PrivacyGateActivity gate = launch();
        TextView notice = findText(gate.getWindow().getDecorView(), "点击");
        Spanned text = (Spanned) notice.getText();
        String[][] expected = {
                {"【未来之光用户协议】", "https://site.example/user-policy-wlzg.html"},
                {"【未来之光儿童隐私保护指引】", "https://policy.example/kd-policy.html"},
                {"【隐私声明】", "https://policy.example/privacy-policy.html"},
                {"【未来之光隐私政策】", "https://policy.example/privacy-policy.html"}};
        for (String[] pair : expected) {
            // For each title, the span at its first character must be the only ClickableSpan there
            // and must end exactly at the title's end, so no link spills over its neighbours. Two
            // titles share the privacy-policy URL.
            int at = text.toString().indexOf(pair[0]);
            ClickableSpan[] spans = text.getSpans(at, at + 1, ClickableSpan.class);
            assertEquals(pair[0], 1, spans.length);
            assertEquals(at + pair[0].length(), text.getSpanEnd(spans[0]));
            // The span is invoked directly with the notice as its view; the gate must answer with
            // an ACTION_VIEW intent whose data is the expected URL.
            spans[0].onClick(notice);
            Intent opened = shadowOf(gate).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(pair[1], opened.getDataString());
        }
    }
}
