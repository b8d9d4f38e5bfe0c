/*
 * Checks and requests Android runtime permissions, and routes the grant result back to the media
 * picker. requestPermission stores the requested PermissionEnum set in shared static state. It
 * runs the callback directly when everything is already granted or the device is below API 23, and
 * otherwise asks the activity once the rationale dialog is confirmed. The host activity must then
 * forward onRequestPermissionsResult here, which opens the gallery or camera by request code, or
 * shows the refusal message of the first permission requested. The dialog pair avoids opening a
 * second one for the permission whose dialog is showing.
 */
package com.lorvevik.wow.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtil {
    /**
     * onRequestPermissionsResult uses these codes to decide whether to open the gallery or the
     * camera.
     */
    public static final int REQUEST_PERMISSION_FOR_GALLERY = 10231;
    public static final int REQUEST_PERMISSION_FOR_CAMERA = 10232;

    /**
     * Holds the set of the latest requestPermission call and is overwritten on each call, so only
     * that request's refusal message can be shown.
     */
    private static List<PermissionEnum> currentRequestPermission = new ArrayList<>();


    /**
     * 判断权限集合
     * permissions 权限数组 例如{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE ,Manifest.permission.READ_EXTERNAL_STORAGE};
     * return true-表示权限均已开启 ，false-表示存在未开启的权限
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        // Below API 23, permissions are granted at install time, so true is returned without
        // checking; an empty array also gives true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//Android6.0
            for (String permission : permissions) {
                int checkPermission = ActivityCompat.checkSelfPermission(context, permission);
                if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 申请权限 （原生）
     * permissions 权限数组 例如{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE ,Manifest.permission.READ_EXTERNAL_STORAGE};
     */
    public void requestPermissions(Context context, String... permissions) {
        // Request code 1 is not one of the codes onRequestPermissionsResult acts on, so a grant
        // here opens neither picker.
        int REQUEST_PERMISSION_CODE = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions((Activity) context, permissions, REQUEST_PERMISSION_CODE);
        }
    }

    /**
     * 申请权限 （通过框架）
     * permissions 权限数组 例如{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE ,Manifest.permission.READ_EXTERNAL_STORAGE};
     */
    public static void requestPermission(Context context, int requestCode, IRequestPermissionCallback callback, PermissionEnum... enums) {
        // An empty set returns without running the callback and leaves the previous request's
        // state in place.
        if (enums.length == 0) {
            return;
        }
        currentRequestPermission.clear();
        currentRequestPermission.addAll(Arrays.asList(enums));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = new String[currentRequestPermission.size()];
            for (int i = 0; i < currentRequestPermission.size(); i++) {
                permissions[i] = currentRequestPermission.get(i).getPermission();
            }
            // checkPermissions is true only when every permission is granted, so the branch below
            // asks only when at least one is missing.
            boolean allPermissionGranted = checkPermissions(context, permissions);
            if (!allPermissionGranted) {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    // The rationale of the first permission comes first; the outcome arrives later
                    // through onRequestPermissionsResult, not through callback, which is not run on
                    // this path.
                    showPermissionRequestAlert(context, enums[0], () -> activity.requestPermissions(permissions, requestCode));
                }
            } else {
                if (callback != null)
                    callback.call();
            }
        } else {
            if (callback != null)
                callback.call();
        }
    }

    /**
     * Skips the request when the tracked dialog is still showing for the same permission, e.g. a
     * second CAMERA rationale while the first is open; a different permission replaces the tracked
     * dialog.
     */
    public static void showPermissionRequestAlert(Context context, PermissionEnum permissionEnum, IPermissionAlertCallback permissionAlertCallback) {
        if (myAlertDialog != null && myAlertDialog.getAlertDialog().isShowing() &&
                myAlertDialog.getPermissionEnum().getPermission().equals(permissionEnum.getPermission())) {
            return;
        }
        myAlertDialog = createDialog(context, permissionAlertCallback, permissionEnum);
        myAlertDialog.getAlertDialog().show();
    }

    /**
     * The title is the app name plus a fixed suffix and the body is the enum's reason; the confirm
     * button runs permissionAlertCallback, and cancel only closes the dialog.
     */
    private static MyAlertDialog createDialog(Context context, IPermissionAlertCallback permissionAlertCallback, PermissionEnum permissionEnum) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).setTitle(AppUtils.getAppName(context) + "-权限申请")
                .setMessage(permissionEnum.getReason())
                .setPositiveButton("确定", (dialog, which) -> {
                    if (permissionAlertCallback != null)
                        permissionAlertCallback.onClick();
                })
                .setNegativeButton("取消", null).create();
        MyAlertDialog myAlertDialog = new MyAlertDialog();
        myAlertDialog.setAlertDialog(alertDialog);
        myAlertDialog.setPermissionEnum(permissionEnum);
        return myAlertDialog;
    }


    /**
     * Only grantResults[0] decides, so for the gallery's two storage permissions the first one
     * alone controls whether the picker opens. On refusal, the toast shows the reject alert of the
     * first permission in the latest requestPermission call, whatever requestCode says.
     */
    public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case REQUEST_PERMISSION_FOR_GALLERY:
                    MediumUtils.startGallery(context);
                    break;
                case REQUEST_PERMISSION_FOR_CAMERA:
                    MediumUtils.startCamera(context);
                    break;
            }
        } else {
            if (currentRequestPermission != null && currentRequestPermission.size() > 0) {
                Toast.makeText(context, currentRequestPermission.get(0).getRejectAlert(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The last rationale dialog created, kept so showPermissionRequestAlert can spot a repeat for
     * the same permission.
     */
    private static MyAlertDialog myAlertDialog;


    public interface IPermissionAlertCallback {
        void onClick();
    }

    public interface IRequestPermissionCallback {
        void call();
    }

    /**
     * Pairs a dialog with the permission it explains, so the repeat check can compare permissions.
     */
    private static class MyAlertDialog {
        private AlertDialog alertDialog;
        private PermissionEnum permissionEnum;

        public AlertDialog getAlertDialog() {
            return alertDialog;
        }

        public void setAlertDialog(AlertDialog alertDialog) {
            this.alertDialog = alertDialog;
        }

        public PermissionEnum getPermissionEnum() {
            return permissionEnum;
        }

        public void setPermissionEnum(PermissionEnum permissionEnum) {
            this.permissionEnum = permissionEnum;
        }
    }
}
