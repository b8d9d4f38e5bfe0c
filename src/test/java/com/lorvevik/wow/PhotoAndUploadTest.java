/*
 * Runs the photo and upload helpers inside a Robolectric Tool and checks what reaches the disk,
 * the storage server and the game. Sample images are real JPEGs written with ImageIO and tagged
 * with an EXIF orientation, so a saved copy can be checked for rotation as well as for the JPEG
 * marker. MediumUtils reports a saved path to the Photo object through GetTakeImagePath, and
 * OSSUtils reports to a callback and to the Upload object through AndroidFinishUpload; messages
 * are read back from log entries tagged Unity. A LocalOssServer on a free port receives the
 * uploads, and its objects map holds what was put.
 */
package com.lorvevik.wow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.lorvevik.wow.utils.CFileUtils;
import com.lorvevik.wow.utils.MediumUtils;
import com.lorvevik.wow.utils.OSSUtils;
import com.lorvevik.wow.utils.PermissionUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import ossserver.LocalOssServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoAndUploadTest {
    private static LocalOssServer storage;
    private Tool tool;

    @BeforeClass
    public static void pointUploadsAtTheStandIn() throws Exception {
        // Port 0 asks for any free port; port() then reports the one taken.
        storage = new LocalOssServer(0);
        // Set once before any Tool is built, so the uploads in this class reach this local server.
        System.setProperty("oss.endpoint", "http://127.0.0.1:" + storage.port());
    }

    @AfterClass
    public static void stopTheStandIn() {
        // Stops the server once every test in the class is done.
        storage.stop();
    }

    @Before
    public void startTool() {
        tool = Robolectric.buildActivity(Tool.class).setup().get();
        // Names the game objects later messages go to, which lastTold matches as Photo and Upload.
        MediumUtils.setGameObjectName("Photo");
        OSSUtils.setGameObjectName("Upload");
    }

    /** A real 40x20 JPEG whose EXIF says it must be turned by 90 degrees. */
    private static void writeSidewaysJpeg(File file) throws Exception {
        // A 40 wide, 20 tall black image.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        // Rotate 90 means an upright copy must come out 20 wide and 40 tall.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // saveAttributes rewrites the file with the new tag.
        exif.saveAttributes();
    }

    private static String lastTold(String method) {
        String prefix = method + "(";
        String found = null;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Unity")) {
            // Keeps overwriting, so the last match wins; it strips the method and brackets, so
            // Upload.AndroidFinishUpload(empty) gives empty, and with no match the result is null.
            if (log.msg.startsWith(prefix)) found = log.msg.substring(prefix.length(), log.msg.length() - 1);
        }
        return found;
    }

    private static void assertUprightJpegInTheFolder(Tool tool, String path) throws Exception {
        // The saved copy lives in the Lorvevik folder, whose path ends with a separator, and is
        // named .jpg.
        assertTrue(path.startsWith(CFileUtils.GetLorvevikFolder(tool)) && path.endsWith(".jpg"));
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // FF D8 is the JPEG start-of-image marker, so the bytes are JPEG whatever the name says.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        Bitmap saved = BitmapFactory.decodeFile(path);
        // Width and height swapped from 40x20 show the EXIF rotation was applied to the pixels.
        assertEquals(20, saved.getWidth());
        assertEquals(40, saved.getHeight());
    }

    @Test
    public void galleryPickIsSavedUprightAsJpegAndReachesTheGame() throws Exception {
        // Both storage permissions are granted up front, so no dialog comes first.
        shadowOf(tool.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediumUtils.showGallery(tool);
        ShadowActivity.IntentForResult pick = shadowOf(tool).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        File picked = new File(tool.getCacheDir(), "picked.jpg");
        writeSidewaysJpeg(picked);
        // The pick result carries a file URI to the sideways image.
        shadowOf(tool).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertUprightJpegInTheFolder(tool, lastTold("Photo.GetTakeImagePath"));
    }

    @Test
    public void cameraPermissionDialogRequestDenialShotAndCancel() throws Exception {
        // Camera is not granted, so a titled explanation dialog shows first.
        MediumUtils.showCamera(tool);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未来之光-权限申请", shadowOf(dialog).getTitle().toString());
        // Accepting it issues the runtime request; idle runs the work the click posted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request asks for CAMERA alone, under the camera request code.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(tool).getLastRequestedPermission().requestedPermissions);
        assertEquals(PermissionUtil.REQUEST_PERMISSION_FOR_CAMERA, shadowOf(tool).getNextStartedActivityForResult().requestCode);

        tool.onRequestPermissionsResult(PermissionUtil.REQUEST_PERMISSION_FOR_CAMERA,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial shows a toast and opens no camera.
        assertEquals("请在设置中打开相机权限才能使用该功能", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tool).getNextStartedActivityForResult());

        tool.onRequestPermissionsResult(PermissionUtil.REQUEST_PERMISSION_FOR_CAMERA,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // A grant goes straight on to the camera, with an output URI under the FileProvider
        // authority.
        ShadowActivity.IntentForResult shot = shadowOf(tool).getNextStartedActivityForResult();
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lorvevik.wow.FileProvider", output.getAuthority());
        // The URI's last segment names the file in the external Pictures folder, and the test
        // writes the shot there itself.
        File photo = new File(tool.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        writeSidewaysJpeg(photo);
        // With null data the photo is read from the output file.
        shadowOf(tool).receiveResult(shot.intent, Activity.RESULT_OK, null);
        String path = lastTold("Photo.GetTakeImagePath");
        assertUprightJpegInTheFolder(tool, path);

        // A cancelled shot saves and reports nothing.
        MediumUtils.startCamera(tool);
        shadowOf(tool).receiveResult(shadowOf(tool).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The message is unchanged, so the cancel reported nothing.
        assertEquals(path, lastTold("Photo.GetTakeImagePath"));

        // The process may die while the camera is open: the shot still comes back once the static URI is gone.
        MediumUtils.startCamera(tool);
        shot = shadowOf(tool).getNextStartedActivityForResult();
        writeSidewaysJpeg(new File(photo.getParentFile(), ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()));
        Field photoUri = MediumUtils.class.getDeclaredField("photoUri");
        photoUri.setAccessible(true);
        // The saved copy still appears afterwards, so handling the result does not rely on
        // photoUri.
        photoUri.set(null, null);
        shadowOf(tool).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertUprightJpegInTheFolder(tool, lastTold("Photo.GetTakeImagePath"));
    }

    private File smallJpeg() throws Exception {
        File image = new File(tool.getCacheDir(), "upload.jpg");
        // An 8 by 8 black JPEG.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", image);
        return image;
    }

    /** Uploads the image with these credentials and waits for what the callback and the game are told. */
    private List<String> upload(String keyId, File image) throws Exception {
        List<String> reported = new ArrayList<>();
        // Only keyId varies between tests; secret and token stay fixed.
        OSSUtils.ossUpload(tool, keyId, "secret", "token", image.getPath(), new OSSUtils.Callback() {
            @Override
            public void onSuccess(String url) {
                reported.add(url);
            }

            @Override
            public void onFail() {
                reported.add("fail");
            }
        });
        // The callback and the game's message are posted separately; wait for both.
        for (int i = 0; i < 200 && (reported.isEmpty() || lastTold("Upload.AndroidFinishUpload") == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reported;
    }

    @Test
    public void uploadPutsTheJpegIntoTheBucketAndReportsItsUrl() throws Exception {
        List<String> reported = upload("STS.id", smallJpeg());
        assertEquals(1, reported.size());
        // The reported URL is the bucket's base address followed by the object key.
        String key = reported.get(0).substring("https://bucket.oss.example/".length());
        // Keys look like wlzg/upload_file/ followed by digits and .jpg.
        assertTrue(key.matches("wlzg/upload_file/\\d+\\.jpg"));
        // The server keeps objects under the bucket name lorvevik followed by the key.
        byte[] stored = storage.objects.get("lorvevik/" + key);
        assertEquals((byte) 0xFF, stored[0]);
        assertEquals((byte) 0xD8, stored[1]);
        // The game is told the same URL the callback got.
        assertEquals(reported.get(0), lastTold("Upload.AndroidFinishUpload"));
    }

    @Test
    public void refusedUploadReportsFailureAndEmpty() throws Exception {
        // An empty keyId fails: the callback gets one failure and the game is told empty.
        assertEquals(List.of("fail"), upload("", smallJpeg()));
        assertEquals("empty", lastTold("Upload.AndroidFinishUpload"));
    }

    @Test
    public void missingOrUndecodableImageIsReportedAsFailedAndNotPut() throws Exception {
        File notAnImage = new File(tool.getCacheDir(), "notes.txt");
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as Android does: null for no image
        // Counted beforehand, so any put would show as a change.
        int stored = storage.objects.size();
        for (File image : new File[] {new File(tool.getCacheDir(), "missing.jpg"), notAnImage}) {
            // Clears the log so lastTold sees only this round's message.
            ShadowLog.clear();
            assertEquals(List.of("fail"), upload("STS.id", image));
            assertEquals("empty", lastTold("Upload.AndroidFinishUpload"));
        }
        // Neither file was put into storage.
        assertEquals(stored, storage.objects.size());
    }
}
