/*
 * Lets an Android activity hosting Unity get an image, either by picking one from the gallery or
 * by taking a photo, and hands the saved file path to Unity and to an optional callback.
 * showGallery and showCamera first go through PermissionUtil.requestPermission, and once access is
 * in place the matching start method launches an external activity with its own request code. The
 * host activity must forward its onActivityResult here. That method reads the image from its
 * content URI, turns it upright from EXIF orientation on API 24 and later, re-encodes it as JPEG
 * into the folder CFileUtils provides, and reports the path. The static game object name and
 * camera output URI are state shared between these calls.
 */
package com.lorvevik.wow.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class MediumUtils {

    /**
     * Unity object that receives the GetTakeImagePath message; while it is null, results reach
     * only the Java callback.
     */
    private static String gameObjectName;
    /**
     * Request codes given to startActivityForResult; onActivityResult tells gallery picks from
     * camera shots by them, so the two values must stay distinct.
     */
    private static final int REQUEST_IMAGE_PICK = 1234;
    private static final int PHOTOGRAPH_CODE = 1233;
    /**
     * Set by startCamera and read back in onActivityResult; a second startCamera before the first
     * result arrives replaces it. It is also kept in the preferences file MediumUtils, where
     * onActivityResult finds it if the process was restarted while the camera was open.
     */
    private static Uri photoUri;

    public static void setGameObjectName(String name) {
        gameObjectName = name;
    }

    /**
     * Receives the path of the JPEG that onActivityResult saved.
     */
    public interface SuccessCallback {
        void callback(String path);
    }


    /**
     * Asks for the read and write storage permissions under the gallery request code. If both are
     * already granted, or the device is below API 23, the gallery opens at once; otherwise
     * PermissionUtil.onRequestPermissionsResult opens it after a grant.
     */
    public static void showGallery(Context context) {
        PermissionUtil.requestPermission(context, PermissionUtil.REQUEST_PERMISSION_FOR_GALLERY, new PermissionUtil.IRequestPermissionCallback() {
            @Override
            public void call() {
                startGallery(context);
            }
        }, PermissionEnum.READ_EXTERNAL_STORAGE, PermissionEnum.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Same flow as showGallery, but for the camera permission and the camera request code.
     */
    public static void showCamera(Context context) {
        PermissionUtil.requestPermission(context, PermissionUtil.REQUEST_PERMISSION_FOR_CAMERA, new PermissionUtil.IRequestPermissionCallback() {
            @Override
            public void call() {
                startCamera(context);
            }
        }, PermissionEnum.CAMERA);
    }

    /**
     * Creates an empty temporary JPEG and exposes it through FileProvider; the authority is the
     * package name plus ".FileProvider" and must match the provider declared in the manifest. It
     * passes that URI as EXTRA_OUTPUT so the camera app writes the full photo into the file. If
     * the file can't be created, or the context isn't an Activity, nothing is launched.
     */
    public static void startCamera(Context context) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 创建图片文件
        File photoFile = null;
        try {
            photoFile = createImageFile(context);
        } catch (IOException ex) {
            // 错误处理
            ex.printStackTrace();
        }
        // 获取文件的 Uri
        if (photoFile != null) {
            photoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            context.getSharedPreferences("MediumUtils", Context.MODE_PRIVATE).edit().putString("photoUri", photoUri.toString()).apply();
            // 启动相机应用
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.startActivityForResult(takePictureIntent, PHOTOGRAPH_CODE);
            }
        }
    }

    /**
     * The chosen item's content URI comes back as the result intent's data; without an Activity
     * context nothing is launched.
     */
    public static void startGallery(Context context) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.startActivityForResult(intent, REQUEST_IMAGE_PICK);
        }
    }

    /**
     * createTempFile inserts a unique part between the timestamp prefix and ".jpg", so two shots
     * within the same second still get separate files, all in the app-specific external Pictures
     * directory.
     */
    private static File createImageFile(Context context) throws IOException {
        // 创建图片文件名
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* 前缀 */
                ".jpg",         /* 后缀 */
                storageDir      /* 文件夹 */
        );
        return image;
    }

    /**
     * The host activity must call this from its own onActivityResult. Cancelled results and
     * unknown request codes are ignored. A gallery result needs the intent's data URI. A camera
     * result carries no data, so the URI stored by startCamera is read instead. Both paths send
     * the saved path to Unity as GetTakeImagePath and then to successCallback.
     */
    public static void onActivityResult(Context context, int requestCode, int resultCode, Intent intent, SuccessCallback successCallback) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMAGE_PICK:
                    if (intent != null) {
                        Uri imageUri = intent.getData();
                        Bitmap bitmap = getBitmapFromUri(context, imageUri);
                        String imgPath = saveImage(context, bitmap);
                        if (gameObjectName != null) {
                            UnityPlayer.UnitySendMessage(gameObjectName, "GetTakeImagePath", imgPath);
                        }
                        if (successCallback != null) {
                            successCallback.callback(imgPath);
                        }
                    }
                    break;
                case PHOTOGRAPH_CODE:
                    // The camera wrote its photo to photoUri, so the intent is not consulted here.
                    if (photoUri == null) {
                        photoUri = Uri.parse(context.getSharedPreferences("MediumUtils", Context.MODE_PRIVATE).getString("photoUri", ""));
                    }
                    Bitmap bitmap = getBitmapFromUri(context, photoUri);
                    String imgPath = saveImage(context, bitmap);
                    if (gameObjectName != null) {
                        UnityPlayer.UnitySendMessage(gameObjectName, "GetTakeImagePath", imgPath);
                    }
                    if (successCallback != null) {
                        successCallback.callback(imgPath);
                    }
                    break;
            }
        }
    }

    /**
     * Decodes the whole image, closes the stream, then reads orientation through a second stream
     * over the same URI; if opening the URI throws, null is returned.
     */
    private static Bitmap getBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = null;
        try {
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input != null) {
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                // 处理图片方向
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    bitmap = rotateImageIfRequired(context, bitmap, uri);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as quality-100 JPEG to the folder path plus the current milliseconds plus
     * ".jpg" and returns that full path. The folder string is joined directly to the name, so it
     * has to end with a separator. A null bitmap still leaves a file, just an empty one, and its
     * path is returned. If the file can't be opened, nothing is written and null is returned.
     */
    private static String saveImage(Context context, Bitmap bm) {
        String savePath = CFileUtils.GetLorvevikFolder(context);
        FileOutputStream fos = null;
        String fileName = null;
        try {
            File folder = new File(savePath);
            if (!folder.exists()) { // 判断文件路径是否存在, 如果不存在则创建一个新文件夹
                folder.mkdirs();
            }
            // 设置保存参数到文件中
            fileName = System.currentTimeMillis() + ".jpg";
            String path = savePath + fileName;

            fos = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            Log.i("Unity", Objects.requireNonNull(e.getMessage()));
            e.printStackTrace();
            return null;
        }
        if (null != bm) {
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        }
        try {
            fos.flush();
        } catch (IOException e) {
            Log.i("Unity", Objects.requireNonNull(e.getMessage()));
            e.printStackTrace();
        }
        try {
            fos.close();
        } catch (IOException e) {
            Log.i("Unity", Objects.requireNonNull(e.getMessage()));
            e.printStackTrace();
        }
        return fileName != null ? savePath + fileName : null;
    }

    /**
     * Reads the EXIF orientation tag and turns the bitmap by 90, 180 or 270 degrees to match;
     * mirrored, undefined or unreadable orientations return the bitmap as given. The stream opened
     * for the tag is closed on every path.
     */
    private static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) {
        try (InputStream input = context.getContentResolver().openInputStream(selectedImage)) {
            ExifInterface ei = new ExifInterface(input);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotate(img, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotate(img, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotate(img, 270);
                default:
                    return img;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Builds a new filtered bitmap through a rotation matrix; at 90 or 270 degrees, width and
     * height swap, e.g. 4000x3000 becomes 3000x4000.
     */
    private static Bitmap rotate(Bitmap img, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
    }
}
