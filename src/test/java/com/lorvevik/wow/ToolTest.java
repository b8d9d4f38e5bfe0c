/*
 * Checks that a created Tool is stored both in Tool.toolActivity and in
 * UnityPlayer.currentActivity. It also checks that a granted gallery permission, handed to
 * onRequestPermissionsResult, ends in an ACTION_PICK intent on the external images URI.
 */
package com.lorvevik.wow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import com.lorvevik.wow.utils.PermissionUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolTest {
    @Test
    public void startedToolKeepsItselfAndHandsPermissionResultsToPermissionUtil() {
        Tool tool = Robolectric.buildActivity(Tool.class).setup().get();
        assertSame(tool, Tool.toolActivity);
        assertSame(tool, UnityPlayer.currentActivity);

        // The result is delivered without any request being made first, so only the routing from
        // the request code to the gallery picker is tested.
        tool.onRequestPermissionsResult(PermissionUtil.REQUEST_PERMISSION_FOR_GALLERY,
                new String[] {"android.permission.READ_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(tool).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.getData());
    }
}
