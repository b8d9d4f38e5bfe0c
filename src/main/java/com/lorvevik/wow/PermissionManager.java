/*
 * Lets a Unity game request Android runtime permissions through a headless fragment added to the
 * Unity activity, then notifies a named game object once all of them are granted.
 * SetRequestPermission maps index codes into the shared permissions array and calls
 * RequestAllPermission. That call either sends the Unity message at once or starts the system
 * request, optionally after an explanation dialog. onRequestPermissionsResult then sends the same
 * message on full grant, or shows a toast.
 */
package com.lorvevik.wow;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager extends Fragment {
  private static final String TAG = "PermissionMgr";
  private static final boolean DEBUG = false;

  /**
   * Created once; later calls return it without adding the fragment again and ignore their
   * gameObject argument.
   */
  private static PermissionManager Instance = null;
  private String gameObjectName;
  private String invokeGoName = "";
  private String invokeMethod = "";
  private String reason = "";
  AlertDialog mPermissionDialog;

  public static final int NONE = 0;

  /**
   * Static and shared: each SetRequestPermission call replaces it, and both the grant check and
   * the system request read it.
   */
  static String[] permissions = {android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE };

  /**
   * 对外提供单件
   */
  public static PermissionManager GetInstance(String gameObject) {
    if (Instance == null) {
      if (UnityPlayer.currentActivity.isDestroyed())
        return null;
      Instance = new PermissionManager();
      Instance.gameObjectName = gameObject;
      UnityPlayer.currentActivity.getFragmentManager().beginTransaction()
              .add(Instance, TAG).commitAllowingStateLoss();
    }
    return Instance;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Retaining keeps this object, with its pending target and method, across activity recreation
    // such as rotation.
    setRetainInstance(true);
  }

  // 按索引对应 SetRequestPermission 传入的权限编号
  String[] PERMISSIONSET = {
          android.Manifest.permission.CAMERA,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
          android.Manifest.permission.READ_CONTACTS,
          android.Manifest.permission.READ_PHONE_STATE
  };

  /**
   * Each element of per indexes PERMISSIONSET, so {0, 3} asks for camera and phone state; an index
   * outside 0 to 3 throws. Clearing reason means no dialog is shown.
   */
  public boolean SetRequestPermission(int[] per,String gameObject, String method) {
    this.invokeGoName = gameObject;
    this.invokeMethod = method;
    this.reason = "";
    permissions = new String[per.length];
    for (int index = 0 ;  index < per.length ; ++ index) {
      permissions[index] = PERMISSIONSET[per[index]];
    }
    return RequestAllPermission();
  }

  public boolean SetRequestPermission(int[] per,String gameObject, String method, String msg) {
    this.invokeGoName = gameObject;
    this.invokeMethod = method;
    this.reason = msg;
    permissions = new String[per.length];
    for (int index = 0 ;  index < per.length ; ++ index) {
      permissions[index] = PERMISSIONSET[per[index]];
    }
    return RequestAllPermission();
  }

  private final int mRequestCode = 100;
  List<String> mPermissionList = new ArrayList<String>();
  /**
   * Returns true only when nothing is left to grant, after sending the pending message; false when
   * there is no activity or a request was started, whose answer arrives in
   * onRequestPermissionsResult.
   */
  public boolean RequestAllPermission () {
    mPermissionList.clear();
    if (UnityPlayer.currentActivity == null) {
      return false;
    }
    for (int i = 0; i < permissions.length; i++) {
      if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
        mPermissionList.add(permissions[i]);
      }
    }

    if (mPermissionList.size() > 0) {//有权限未授权的时候
      if (this.reason != null && this.reason.length() > 0) {
        // Choosing the negative button requests nothing and sends nothing, so the pending method
        // stays stored.
        new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle("权限申请").setMessage(this.reason)
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                doRequest();
              }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            }).show();
      } else {
        doRequest();
      }
      return false;
    } else {
      if (this.invokeMethod != null && this.invokeGoName != null && !this.invokeMethod.isEmpty()) {
        UnityPlayer.UnitySendMessage(invokeGoName, this.invokeMethod, "");
        // Clearing the method makes the callback fire at most once per SetRequestPermission call.
        this.invokeMethod = "";
      }
    }

    return true;
  }

  private void doRequest(){
    // From Android 6.0 the fragment's own request delivers the result to this fragment's
    // onRequestPermissionsResult; below that the request goes through the activity.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Passes the whole permissions array, not just mPermissionList, so already granted entries
      // appear in the results too.
      requestPermissions(permissions, mRequestCode);
    } else {
      ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permissions, mRequestCode);
    }
  }

  /**
   * 显示缺失权限提示
   */
  private void showPermissionDialog() {
    Toast.makeText(getActivity(), "请在手机设置中开启权限", Toast.LENGTH_SHORT).show();
  }

  /**
   * 取消权限弹窗
   */
  private void cancelPermissionDialog() {
    mPermissionDialog.cancel();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    if (mRequestCode == requestCode) {
      boolean hasPermissionDenied = false;//有权限没有通过
      for (int i = 0; i < grantResults.length; i++) {
        // One denied entry is enough, so results {GRANTED, DENIED} show the toast and send no
        // message.
        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
          hasPermissionDenied = true;
        }
      }
      if (hasPermissionDenied) {//如果有没有被允许的权限
        showPermissionDialog();
      } else {
        //全部通过
        if (!this.invokeMethod.isEmpty()) {
          UnityPlayer.UnitySendMessage(invokeGoName, this.invokeMethod, "");
          this.invokeMethod = "";
        }
      }
    }
  }
}
