/*
 * Exercises the game's native helpers inside a Robolectric Tool activity: BarTools and NewBarTools
 * for the window's bars, ShockTools for vibration, MarketTool for store and app intents, and
 * PermissionManager for runtime permissions. Each helper comes from GetInstance with a name, and
 * the main looper is idled before it is used. Results are read from the window's layout flags, the
 * decor view's system UI visibility, the shadow Vibrator, started intents, dialogs and toasts, and
 * from log entries tagged Unity, in which the tests look for messages to the game written as
 * object.method(message).
 */
package com.lorvevik.wow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameToolsTest {
    private ActivityController<Tool> controller;
    private Tool tool;

    /** The game's singletons outlive one test; each test starts with a fresh Tool and fresh fragments. */
    @Before
    public void startTool() throws Exception {
        // Each of the four classes keeps its singleton in a static field named Instance;
        // setAccessible lets the test write it whatever its access, and the null receiver fits a
        // static field.
        for (Class<?> type : new Class<?>[] {BarTools.class, ShockTools.class, MarketTool.class, PermissionManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("Instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // setup takes Tool through create, start and resume, so onCreate has stored it in
        // toolActivity before any helper runs.
        controller = Robolectric.buildActivity(Tool.class).setup();
        tool = controller.get();
    }

    private static void idle() {
        // Runs everything already posted to the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int flags() {
        // The flags are compared whole, so any extra flag fails a check.
        return tool.getWindow().getAttributes().flags;
    }

    private int visibility() {
        return tool.getWindow().getDecorView().getSystemUiVisibility();
    }

    private static boolean told(String message) {
        // True if any message to the game so far matches exactly, empty brackets included.
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void barStatesSetTheWindowFlags() {
        BarTools bars = BarTools.GetInstance("Bars");
        // Lets the work GetInstance posted to the main looper run before the helper is used.
        idle();
        bars.SetState(2);
        // State 2 lays content under the status bar while keeping the window out of fullscreen.
        assertEquals(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | LayoutParams.FLAG_LAYOUT_IN_SCREEN, flags());
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, visibility());

        bars.SetState(1);
        // State 1 leaves FORCE_NOT_FULLSCREEN alone, so it also clears the layout flag set by
        // state 2.
        assertEquals(LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, flags());
        bars.SetState(3);
        assertEquals(LayoutParams.FLAG_TRANSLUCENT_STATUS | LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | LayoutParams.FLAG_LAYOUT_IN_SCREEN, flags());
        // State 3 adds a translucent status bar and dark status icons through the light flag.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, visibility());
        // Fullscreen keeps the translucent status bar chosen by state 3.
        bars.SetState(4);
        // FULLSCREEN replaces FORCE_NOT_FULLSCREEN while the translucent bit stays, so the outcome
        // depends on the order in which states are set.
        assertEquals(LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_TRANSLUCENT_STATUS, flags());

        bars.HideNavigationBar();
        // Hiding the navigation bar sets the visibility outright, dropping the light and layout
        // bits left by state 3.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN, visibility());
        bars.ShowNavigationBar();
        // Showing it resets the visibility to 0.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, visibility());
    }

    @Test
    public void newBarToolsImmersiveAndStatusBarIcons() {
        // Starts from FULLSCREEN plus LOW_PROFILE to see which bits the call keeps.
        tool.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        NewBarTools.SetStatusBarVisibleAndNavBarImmersive();
        // FULLSCREEN is cleared so the status bar shows, LOW_PROFILE survives, and the navigation
        // bar hides in sticky immersive mode.
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, visibility());

        NewBarTools.SetStatusBarLight();
        assertTrue((visibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertTrue((visibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        // Light status also needs the window to draw bar backgrounds itself, with a transparent
        // color over the laid-out-fullscreen content.
        assertTrue((flags() & LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertEquals(Color.TRANSPARENT, tool.getWindow().getStatusBarColor());
        NewBarTools.SetStatusBarDark();
        // Dark removes only the light bit.
        assertEquals(0, visibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void shockVibratesThePatternAndStops() {
        ShockTools shock = ShockTools.GetInstance("Shock");
        idle();
        Vibrator vibrator = (Vibrator) tool.getSystemService(Context.VIBRATOR_SERVICE);
        long[] pattern = {0, 200, 100, 200};
        shock.StartShock(pattern, 1);
        // The pattern and the repeat index reach the Vibrator unchanged.
        assertArrayEquals(pattern, shadowOf(vibrator).getPattern());
        assertEquals(1, shadowOf(vibrator).getRepeat());
        shock.StopShock();
        assertTrue(shadowOf(vibrator).isCancelled());

        // Repeat index 0 loops the pattern from its start, so the vibration runs until something
        // stops it.
        shock.StartShock(pattern, 0);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Pausing and stopping the activity ends the vibration without StopShock.
        controller.pause().stop();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void marketOpensTheUrlInTheGivenPackage() {
        MarketTool market = MarketTool.GetInstance("Market");
        idle();
        // The second argument names the package the URL is opened in.
        market.OpenMarket("market://details?id=com.lorvevik.wow", "com.store");
        Intent intent = shadowOf(tool).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.lorvevik.wow"), intent.getData());
        assertEquals("com.store", intent.getPackage());
        market.OpenMarket("market://details?id=com.lorvevik.wow", "");
        // An empty package leaves the intent without one, so any handler may open it.
        assertNull(shadowOf(tool).getNextStartedActivity().getPackage());
    }

    @Test
    public void marketCountsHandlersAndOpensOrSkipsApps() {
        MarketTool market = MarketTool.GetInstance("Market");
        idle();
        // Counts the activities that resolve a market URL; none are registered yet.
        assertEquals(0, market.hasAnyMarketInstalled());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.store";
        store.activityInfo.name = "com.store.Main";
        // One handler registered for the market intent the tool queries raises the count to 1.
        shadowOf(tool.getPackageManager()).addResolveInfoForIntent(
                new Intent().setData(Uri.parse("market://details?id=android.browser")), store);
        assertEquals(1, market.hasAnyMarketInstalled());

        market.OpenWeChat();
        // The chat app is started through an explicit component in that app's package.
        assertEquals("com.tencent.mm", shadowOf(tool).getNextStartedActivity().getComponent().getPackageName());
        // Missing apps are ignored.
        shadowOf(tool.getApplication()).checkActivities(true);
        market.OpenWeChat();
        market.OpenQQ();
        assertNull(shadowOf(tool).getNextStartedActivity());
    }

    @Test
    public void grantedPermissionsAnswerTheGameAtOnce() {
        PermissionManager permissions = PermissionManager.GetInstance("Permissions");
        idle();
        shadowOf(tool.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        // Indexes 0 and 3 map to CAMERA and READ_PHONE_STATE; with both granted the call returns
        // true and tells the game at once, with an empty message.
        assertTrue(permissions.SetRequestPermission(new int[] {0, 3}, "Game", "OnGranted"));
        assertTrue(told("Game.OnGranted()"));
    }

    @Test
    public void permissionRequestRationaleGrantAndDenial() {
        PermissionManager permissions = PermissionManager.GetInstance("Permissions");
        idle();
        // Camera is not granted here, so with a rationale the call returns false and shows the
        // rationale dialog first.
        assertFalse(permissions.SetRequestPermission(new int[] {0}, "Game", "OnCamera", "拍照需要相机"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("拍照需要相机", shadowOf(dialog).getMessage().toString());
        // The positive button goes on to the system request.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric records the request as an activity started for result, carrying the
        // permission names in the REQUEST_PERMISSIONS_NAMES extra.
        ShadowActivity.IntentForResult request = shadowOf(tool).getNextStartedActivityForResult();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // A granted result sent back for that request ends with the game's callback.
        shadowOf(tool).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
        assertTrue(told("Game.OnCamera()"));

        // Without a rationale no dialog appears and the request starts at once; index 2 maps to
        // READ_CONTACTS.
        assertFalse(permissions.SetRequestPermission(new int[] {2}, "Game", "OnContacts"));
        request = shadowOf(tool).getNextStartedActivityForResult();
        shadowOf(tool).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.READ_CONTACTS})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_DENIED}));
        // A denial shows a toast, and the game is not told.
        assertEquals("请在手机设置中开启权限", ShadowToast.getTextOfLatestToast());
        assertFalse(told("Game.OnContacts()"));
    }
}
