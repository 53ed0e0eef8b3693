/*
 * Tests picking media for the page. One path is the file input through onShowFileChooser; the
 * other is the bridge's video choosers, which ask for storage permission, open a picker and upload
 * the picked file. A local HttpServer keeps the token header and body of the last request, so the
 * multipart upload can be checked. `await` drives the main looper until the page receives the
 * expected callback, and meanwhile collects the page calls seen along the way in `calls`.
 */
package com.welrarix.xingyao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DoubleUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class MediaPickTest extends AppTestBase {
    /**
     * Created per test on an ephemeral port, which `cfg` reads back into the upload URL.
     */
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String token, body;
    /**
     * Successive distinct page calls noted by `await`, in order. Each test instance starts with an
     * empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // PictureSelector drops a picker launch within 800 ms of the last one, which another test may have made
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            token = x.getRequestHeaders().getFirst("token");
            body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
            // The path /err answers 500 and every other path answers 200. Both send the 4-byte
            // body "done", and the 500's reason phrase is what reaches the page in the failure
            // callback.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/err") ? 500 : 200, 4);
            x.getResponseBody().write("done".getBytes());
            x.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void fileInputAsksPermissionThenGivesPickedImageOrNull() throws Exception {
        // A one-element array serves as a mutable holder, because the lambda cannot assign a local
        // variable.
        Uri[][] got = {null};
        ValueCallback<Uri[]> page = v -> got[0] = v;
        FileChooserParams params = new FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, params));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        grant(asked.requestedPermissions);
        // The request code 101 comes back with a 0 (PERMISSION_GRANTED) for each of the two
        // permissions, after which the picker is started for result with code 188.
        activity.onRequestPermissionsResult(101, asked.requestedPermissions, new int[]{0, 0});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PictureSelectorActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(188, picker.requestCode);

        LocalMedia image = new LocalMedia();
        image.setPath(file("a.jpg").getPath());
        // The picked image carries the same file as both its path and its Android Q path.
        image.setAndroidQToPath(image.getPath());
        activity.onActivityResult(188, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(List.of(image))));
        assertEquals(1, got[0].length);
        // The page receives exactly one URI, and it is a content URI rather than the file path.
        assertEquals("content", got[0][0].getScheme());

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, params);
        // A cancelled pick still answers the pending callback, with null, so the file input is not
        // left waiting.
        activity.onActivityResult(188, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }

    @Test
    public void chooseVideoUploadsWithTokenHeaderAndKeyPart() throws Exception {
        pickVideo("/up", file("v.mp4"));
        assertEquals("chooseVideoCallback('done')", await("chooseVideoCallback"));
        assertEquals("uploaded()", calls.get(0));
        assertTrue(calls.get(1).startsWith("uploading('"));
        assertEquals("t1", token);
        // The multipart part is named after the config's key and carries the picked file's name.
        assertTrue(body.contains("name=\"vid\"; filename=\"v.mp4\""));
    }

    @Test
    public void chooseVideoReportsServerErrorAndRefusesNonVideo() throws Exception {
        pickVideo("/err", file("v.mp4"));
        String failed = "chooseVideoFailedCallback('Internal Server Error')";
        assertEquals(failed, await("chooseVideoFailedCallback"));

        // A file without a video type is refused with a toast before any upload. The last page
        // call is therefore still the failure from the previous pick.
        pickVideo("/up", file("a.txt"));
        assertEquals("请选择视频文件", lastToast());
        assertEquals(failed, lastJs());
    }

    @Test
    public void chooseVideoQnUploadsPickedVideo() throws Exception {
        // The QN chooser starts the picker without a result code. The pick comes back through the
        // static `PictureSelectionConfig.listener` instead of `onActivityResult`.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        bridge.callChooseVideoFromAndroidQN(cfg("/up"));
        permissionRoundTrip();
        assertEquals(PictureSelectorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        LocalMedia video = new LocalMedia();
        video.setAndroidQToPath(file("q.mp4").getPath());
        // Only the Android Q path is set, and the upload takes both the file and its name from it.
        PictureSelectionConfig.listener.onResult(List.of(video));
        assertEquals("chooseVideoCallbackQN('done')", await("chooseVideoCallbackQN"));
        assertTrue(body.contains("name=\"vid\"; filename=\"q.mp4\""));
    }

    /**
     * Builds the bridge's JSON config. `host` is the full upload URL including the path that picks
     * the server's status, `key` is the multipart field name, and `token` is sent as a header.
     */
    private String cfg(String path) {
        return "{\"host\":\"http://127.0.0.1:" + server.getAddress().getPort() + path + "\",\"key\":\"vid\",\"token\":\"t1\"}";
    }

    /**
     * Writes 4 bytes into the cache directory under the given name. The extension decides whether
     * the choosers treat the file as video.
     */
    private File file(String name) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        Files.write(f.toPath(), "data".getBytes());
        return f;
    }

    /** callChooseVideoFromAndroid(cfg) with f picked in the system picker. */
    private void pickVideo(String path, File f) {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        bridge.callChooseVideoFromAndroid(cfg(path));
        permissionRoundTrip();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Runs the main looper task by task, noting each page call, until one starts with prefix (about 10 s at most). */
    private String await(String prefix) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String js = "";
        // The loop gives at most 1000 rounds, each running one task or sleeping 10 ms, so waiting
        // on work from other threads tops out near 10 s. If the prefix never appears, the last
        // call seen is returned and the caller's assertion fails on it.
        for (int i = 0; i < 1000 && !js.startsWith(prefix); i++) {
            // `String.valueOf` turns a missing evaluation into "null", so `startsWith` never meets
            // a null.
            js = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
            // A call is noted only when it differs from the last one noted, so repeats across
            // looper rounds are kept once.
            if (calls.isEmpty() || !calls.get(calls.size() - 1).equals(js)) calls.add(js);
            if (main.isIdle()) Thread.sleep(10); else main.runOneTask();
        }
        return js;
    }
}
