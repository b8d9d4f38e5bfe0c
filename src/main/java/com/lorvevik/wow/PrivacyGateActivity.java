/*
 * Defines an Activity subclass that holds only constants: a fully qualified class name, a key
 * string, a palette of opaque ARGB colours, and the full Chinese privacy notice. The notice covers
 * the requested permissions, the device identifier read by a third-party SDK, and a guardian
 * notice for users under 14.
 */
package com.lorvevik.wow;

import android.app.Activity;

/**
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
}
