/*
 * The main activity: hosts the Unity game and keeps itself in toolActivity for the static tools.
 * Activity results go to MediumUtils and permission results to PermissionUtil.
 */
package com.lorvevik.wow;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorvevik.wow.utils.MediumUtils;
import com.lorvevik.wow.utils.PermissionUtil;
import com.unity3d.player.UnityPlayerActivity;

public class Tool extends UnityPlayerActivity {
    public static Activity toolActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolActivity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MediumUtils.onActivityResult(this, requestCode, resultCode, data, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
