/*
 * Tests WeChat sharing and image saving through the bridge. A local HttpServer serves a red 40×40
 * PNG for paths ending .png, non-image text for .txt, and 404 for everything else. `installWeChat`
 * registers a package whose signature the SDK accepts, and `sentToWeChat` rebuilds the request the
 * SDK sent from the next started activity's extras. `isRed` samples the centre pixel, so tests can
 * tell a downloaded image from a fallback thumbnail.
 */
package com.welrarix.xingyao;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class ShareSaveTest extends AppTestBase {
    private HttpServer server;
    private String host;
    /**
     * Kept after encoding so it can be served, used to build data URIs, and compared by length.
     */
    private byte[] redPng;

    @Before
    public void serveImages() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        redPng = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending .png get `redPng` and paths ending .txt get text. Any other path gets
            // null, which is answered with 404 and length -1, meaning no response body.
            byte[] body = path.endsWith(".png") ? redPng : path.endsWith(".txt") ? "not an image".getBytes() : null;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Installs a package com.tencent.mm signed with the certificate that the WeChat SDK checks. */
    private void installWeChat() throws Exception {
        // Reads the SDK class's raw bytes as ISO-8859-1, so every byte maps to exactly one
        // character and the regex can scan them.
        String sdkClass = new String(SendMessageToWX.class.getResourceAsStream("/com/tencent/mm/opensdk/openapi/WXApiImplComm.class").readAllBytes(), StandardCharsets.ISO_8859_1);
        Matcher certificate = Pattern.compile("308[0-9a-f]{1000,}").matcher(sdkClass);
        assertTrue(certificate.find());
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The long hex run found in that class becomes the package's signature, so the SDK's
        // signature check passes.
        weChat.signatures = new Signature[]{new Signature(certificate.group())};
        shadowOf(activity.getPackageManager()).installPackage(weChat);
    }

    private SendMessageToWX.Req sentToWeChat() throws Exception {
        // Waits because the start can come after work on other threads. Taking the intent consumes
        // it, so the next call sees the next send.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return new SendMessageToWX.Req(shadowOf(activity).getNextStartedActivity().getExtras());
    }

    /**
     * The scene dialog has exactly two rows. As the tests assert, row 0 sends to a chat session
     * and row 1 to the timeline.
     */
    private void chooseScene(int row) {
        idle();
        LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.layout_container);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(row).performClick();
    }

    private static boolean isRed(byte[] image) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // A pure red pixel, (255, 0, 0), passes; white or grey fails on the green bound.
        return Color.red(pixel) > 200 && Color.green(pixel) < 60;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // BitmapFactory answers null for bytes that are no image
    public void webPageShareSendsChosenSceneWithDownloadedThumbnail() throws Exception {
        installWeChat();
        // The share JSON uses unquoted keys and single quotes, and the bridge accepts it.
        bridge.sharingForAndroidBySDK("{uid:'7',link:'http://app.example/p/1',content:'描述',image:'" + host + "/t.png',title:'标题'}");
        chooseScene(1);
        SendMessageToWX.Req req = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("标题", req.message.title);
        assertEquals("描述", req.message.description);
        assertEquals("http://app.example/p/1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(isRed(req.message.thumbData));

        // A 404 for the image still yields a non-empty thumbnail, but not the red one, so a
        // fallback is sent.
        bridge.sharingForAndroidBySDK("{link:'http://app.example/p/2',image:'" + host + "/missing',title:'t'}");
        chooseScene(0);
        req = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(req.message.thumbData.length > 0);
        assertTrue(!isRed(req.message.thumbData));

        // A .txt URL answers 200 with bytes that decode to no bitmap, and this too falls back to a
        // non-red thumbnail.
        bridge.sharingForAndroidBySDK("{link:'http://app.example/p/3',image:'" + host + "/page.txt',title:'t'}");
        chooseScene(0);
        assertTrue(!isRed(sentToWeChat().message.thumbData));
    }

    @Test
    public void webPageShareWithoutWeChatToasts() throws Exception {
        bridge.sharingForAndroidBySDK("{link:'http://app.example/p/1',title:'t'}");
        chooseScene(0);
        // Without WeChat installed, choosing a scene only toasts and starts nothing.
        waitFor(() -> "您未安装微信".equals(lastToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void base64ImageGoesToFriendOrMomentsAndEmptyInputToasts() throws Exception {
        installWeChat();
        String dataUri = "data:image/png;base64," + Base64.encodeToString(redPng, Base64.NO_WRAP);
        bridge.sharingWX64ImgForAndroidBySDK(dataUri);
        idle();
        SendMessageToWX.Req req = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        // The decoded image bytes are sent whole, with the same length as the PNG that was
        // encoded.
        assertEquals(redPng.length, ((WXImageObject) req.message.mediaObject).imageData.length);
        assertTrue(isRed(req.message.thumbData));

        bridge.sharingWX64ImgTimelineForAndroidBySDK(dataUri);
        idle();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sentToWeChat().scene);

        // An empty string is refused with a format-error toast rather than a send.
        bridge.sharingWX64ImgForAndroidBySDK("");
        idle();
        waitFor(() -> "图片格式错误".equals(lastToast()));
    }

    @Test
    public void multipleImagesAreDownloadedAndSharedInOneChooser() throws Exception {
        grant(WRITE_EXTERNAL_STORAGE);
        // The image URLs are passed as a JSON array of strings.
        bridge.sharingMultiImgsForAndroid("[\"" + host + "/a.png\",\"" + host + "/b.png\"]");
        permissionRoundTrip();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> images = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, images.size());
        assertEquals("content", images.get(0).getScheme());
        // Both downloads are cached as .png files in `getPicturesDir(false)`. The chooser wraps
        // one ACTION_SEND_MULTIPLE intent carrying content URIs for them.
        File cache = new File(new StorageDirs(activity).getPicturesDir(false));
        assertEquals(2, cache.listFiles((dir, name) -> name.endsWith(".png")).length);
    }

    @Test
    public void downloadedImageIsSavedToPicturesAndA404IsToldAndSavesNothing() throws Exception {
        grant(WRITE_EXTERNAL_STORAGE);
        File pictures = new File(new StorageDirs(activity).getPicturesDir(true));
        bridge.callAndroidDownloadImg(host + "/missing.jpg");
        permissionRoundTrip();
        waitFor(() -> "保存失败".equals(lastToast()));
        // A failed download leaves `getPicturesDir(true)` empty, which holds only because the
        // directory starts empty in each test.
        assertEquals(0, pictures.list().length);

        bridge.callAndroidDownloadImg(host + "/a.png");
        permissionRoundTrip();
        waitFor(() -> "保存成功".equals(lastToast()));
        // After a successful save, the single file there decodes to the red image.
        assertTrue(isRed(java.nio.file.Files.readAllBytes(pictures.listFiles()[0].toPath())));
    }

    @Test
    public void base64ImageIsDecodedIntoPictures() throws Exception {
        grant(WRITE_EXTERNAL_STORAGE);
        // Base64.DEFAULT breaks lines every 76 characters, so the save path must decode wrapped
        // input.
        bridge.callAndroidDownloadBase64Img("data:image/png;base64," + Base64.encodeToString(redPng, Base64.DEFAULT));
        permissionRoundTrip();
        waitFor(() -> "保存成功".equals(lastToast()));
        File[] saved = new File(new StorageDirs(activity).getPicturesDir(true)).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        assertTrue(isRed(java.nio.file.Files.readAllBytes(saved[0].toPath())));
    }
}
