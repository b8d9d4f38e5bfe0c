/*
 * Pairs each runtime permission the app asks for with two user-facing messages: a reason shown
 * before asking, and an alert shown after a refusal. A static map, built once when the enum loads,
 * maps a platform permission string back to its constant.
 */
package com.lorvevik.wow.utils;

import android.Manifest;

import java.util.HashMap;
import java.util.Map;

public enum PermissionEnum {
    READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE,
            "请求存储权限用于选取图片等功能",
            "请在设置中打开存储权限才能使用该功能"),
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "请求存储权限用于选取图片等功能",
            "请在设置中打开存储权限才能使用该功能"),
    CAMERA(Manifest.permission.CAMERA,
            "请求相机权限用户选取图片等功能",
            "请在设置中打开相机权限才能使用该功能");

    /**
     * Filled by the static block below; enum constants are created before static initializers run,
     * so values() is complete there.
     */
    private static Map<String, PermissionEnum> map = new HashMap<>();

    /**
     * Returns null for a permission string not listed here, e.g. a location permission.
     */
    public static PermissionEnum getPermissionEnum(String permission) {
        if (map.containsKey(permission)) {
            return map.get(permission);
        }
        return null;
    }

    static {
        PermissionEnum[] values = PermissionEnum.values();
        for (PermissionEnum value : values) {
            map.put(value.getPermission(), value);
        }
    }

    private String permission;
    private String reason;
    private String rejectAlert;

    PermissionEnum(String permission, String reason, String rejectAlert) {
        this.permission = permission;
        this.reason = reason;
        this.rejectAlert = rejectAlert;
    }

    public String getPermission() {
        return permission;
    }

    public String getReason() {
        return reason;
    }

    public String getRejectAlert() {
        return rejectAlert;
    }
}
