/*
 * Uploads a JPEG to an object storage bucket with temporary STS credentials supplied by the
 * caller, and reports the resulting public URL to Unity and to a Java callback. The path-based
 * ossUpload reads and re-encodes the image, names it after the current time, and hands the bytes
 * to the byte-based ossUpload. That method rebuilds the shared static client on every call and
 * starts an asynchronous put. Its completion handler posts results back to the UI thread, but only
 * when the context is an Activity.
 */
package com.lorvevik.wow.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OSSUtils {
    /**
     * Shared client, rebuilt by initOSS before every upload.
     */
    private static OSSClient oss;
    /**
     * The service's endpoint; the system property oss.endpoint points it elsewhere, e.g. at the
     * local stand-in.
     */
    private static String endpoint = System.getProperty("oss.endpoint", "https://oss-cn-beijing.aliyuncs.com");
    /**
     * Top-level prefix inside the bucket; the object key and the returned URL both start with it.
     */
    private static final String folderPath = "wlzg";

    private static final String RANDOM_STRING = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Each of the length characters is drawn uniformly from RANDOM_STRING's 62 letters and digits;
     * a length of 0 gives an empty string.
     */
    private static String getRandomString(int length) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < length; i++) {
            int index = random.nextInt(RANDOM_STRING.length());
            char randomChar = RANDOM_STRING.charAt(index);
            sb.append(randomChar);
        }

        return sb.toString();
    }

    /**
     * Unity object that receives the AndroidFinishUpload message; while it is null, that message
     * is not sent.
     */
    private static String gameObjectName;

    public static void setGameObjectName(String name) {
        gameObjectName = name;
    }

    /**
     * Rebuilds the shared client for the fixed endpoint, authenticating with the STS key id,
     * secret and security token as passed in. The application context is handed over, not the
     * caller's Activity.
     */
    private static void initOSS(Context context, String accessKeyId, String accessKeySecret, String securityToken) {
        // 创建ClientConfiguration对象，用于配置连接超时等参数。
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(60 * 1000); // 连接超时时间60秒
        conf.setSocketTimeout(60 * 1000); // Socket超时时间60秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
        // 关闭HttpDns。
        conf.setHttpDnsEnable(false);
        // 开启OSS SDK的日志功能。
        OSSLog.enableLog();
        // 设置鉴权模式为STS
        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                accessKeyId,
                accessKeySecret,
                securityToken
        );

        // Options handed to OSSClient below, with the endpoint added to the custom-CNAME exclude
        // list.
        ClientConfiguration cfg = new ClientConfiguration();
        List<String> cnameExcludeList = new ArrayList<String>();
        cnameExcludeList.add(endpoint);
        cfg.setCustomCnameExcludeList(cnameExcludeList);

        oss = new OSSClient(context.getApplicationContext(), endpoint, credentialProvider, cfg);
    }

    /**
     * Upload result listener; its methods run on the UI thread, and only when the upload was
     * started with an Activity context.
     */
    public interface Callback {
        void onSuccess(String url);

        void onFail();
    }

    /**
     * A null path shows a toast and stops. Otherwise the file is re-encoded to JPEG, and the
     * object is named after the current milliseconds, e.g. 1700000000000 becomes
     * upload_file/1700000000000.jpg under the folder prefix. A file that can't be read or decoded
     * is not uploaded and is reported as a failed upload.
     */
    public static void ossUpload(Context context, String accessKeyId, String accessKeySecret, String securityToken, String imagePath, Callback callback) {
        if (imagePath == null) {
            Toast.makeText(context, "请先选择图片", Toast.LENGTH_SHORT).show();
            return;
        }
        byte[] bytes = convertImageToByte(imagePath);
        if (bytes.length == 0) {
            reportFailure(context, callback);
            return;
        }
        String uploadFileName = System.currentTimeMillis() + "";
        ossUpload(context, accessKeyId, accessKeySecret, securityToken, uploadFileName, bytes, callback);
    }

    /**
     * Stores the bytes under folderPath/upload_file/imgname.jpg. The reported URL is built locally
     * from a fixed host and that same key, not read from the put result.
     */
    public static void ossUpload(Context context, String accessKeyId, String accessKeySecret, String securityToken, String imgname, byte[] bytes, Callback callback) {
        initOSS(context, accessKeyId, accessKeySecret, securityToken);
        String objectName = "upload_file/" + imgname + ".jpg";
        // 构造上传请求。
        PutObjectRequest put = new PutObjectRequest("lorvevik", folderPath + "/" + objectName, bytes);
        String resultUrl = "https://bucket.oss.example/" + folderPath + "/" + objectName;
        // asyncPutObject returns at once; one of the two handlers below runs later, which is why
        // each of them posts its work to the UI thread.
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                if (callback != null) {
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(() -> callback.onSuccess(resultUrl));
                    }
                }
                if (gameObjectName != null) {
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(() -> {
                            UnityPlayer.UnitySendMessage(gameObjectName, "AndroidFinishUpload", resultUrl);
                        });
                    }
                }
            }

            // Client-side and service failures are handled alike.
            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                reportFailure(context, callback);
            }
        });
    }

    /**
     * The Java callback gets onFail, and Unity gets the literal "empty" in place of a URL, which
     * its receiver must treat as failure; both run on the UI thread, and only for an Activity.
     */
    private static void reportFailure(Context context, Callback callback) {
        if (callback != null) {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(callback::onFail);
            }
        }
        if (gameObjectName != null) {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(() -> {
                    UnityPlayer.UnitySendMessage(gameObjectName, "AndroidFinishUpload", "empty");
                });
            }
        }
    }

    /**
     * Re-encodes any decodable image file as quality-100 JPEG. If the file can't be opened or
     * decoded, an empty array is returned; the input stream is closed in finally either way.
     */
    private static byte[] convertImageToByte(String imagePath) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(imagePath);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bos.toByteArray();
    }
}
