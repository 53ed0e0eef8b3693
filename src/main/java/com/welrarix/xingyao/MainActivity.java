/*
 * Wraps a web app in an AgentWeb-managed WebView and connects the page to native features.
 * onCreate loads the home page, exposes a JsBridge to page script as "android", and registers a
 * receiver whose local broadcasts are forwarded to the page through quickCallJs. A file-input
 * request from the page is held in filePathCallback and acceptMimeType by onShowFileChooser. It
 * then goes through a permission request with code 101 to onPermissionGranted, which opens a
 * picker whose result reaches the page either in onActivityResult or in picker callbacks. homeUrl
 * and lastUrl are shared by navigation, back handling and the self-restart done from onResume and
 * the payment-app branch.
 */
package com.welrarix.xingyao;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.just.agentweb.AgentWeb;
import com.just.agentweb.DefaultWebClient;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.tools.PictureFileUtils;
import com.luck.picture.lib.PictureSelectionModel;
import com.luck.picture.lib.PictureSelector;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.welrarix.xingyao.selector.engine.SelectorImageEngine;
import com.welrarix.xingyao.zxing.activity.CaptureActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-screen host: the page does its work in the WebView, and this activity supplies pickers,
 * uploads, external-app launches and push registration on the page's behalf.
 */
public class MainActivity extends BaseActivity {
    /**
     * Parent layout that AgentWeb fills with its WebView at MATCH_PARENT size.
     */
    private FrameLayout container;
    /**
     * Built once in onCreate; the onBackPressed and onResume paths dereference it without a null
     * check, so they rely on onCreate having completed.
     */
    private AgentWeb agentWeb;
    /**
     * Same WebView that agentWeb wraps, cached so the error view and the long-press hit test can
     * reach it directly.
     */
    private WebView webView;
    /**
     * Object exposed to page script; it also serves request codes 105, 106 and 107 and supplies
     * the share payload for the receiver.
     */
    private JsBridge jsBridge;
    /**
     * Content root that the splash view is added to, and later removed from, in onPageFinished.
     */
    private ViewGroup splashContainer;
    /**
     * Non-null only while the splash is showing; onPageFinished sets it to null so the removal is
     * scheduled only while it is still shown.
     */
    private View splashView;
    // 延迟时间
    private int splashDelay = 2000;
    // 状态栏是否沉浸
    private boolean immersiveStatusBar = false;

    // H5首页地址
    private String homeUrl = "http://app.example";

    // 加载失败提示
    private ImageView errorImage;
    // 加载失败提示
    private TextView errorText;

    // 记录上个链接
    private String lastUrl = homeUrl;

    // 是否用错误图片提示
    private boolean showErrorImage;

    // 加载失败提示
    private String errorTip = "加载失败,点击重试!";

    // 上传文件mime类型
    private String acceptMimeType = "image/*";

    /**
     * Time in milliseconds of the last back press that showed the exit tip; starting at 0 makes
     * the first press always show the tip, because the elapsed time is then far above 2000.
     */
    private long lastBackPressTime = 0;

    /**
     * Pending WebView file-chooser callback; every handler that answers it, with a result or with
     * null, sets it back to null so the same callback is not answered twice.
     */
    private ValueCallback<Uri[]> filePathCallback;

    // 登录用户id
    private String userId;

    // 极光推送注册id
    private String registrationId;

    // 是否已跳转过支付宝
    private boolean alipayPending;

    /**
     * 获取应用缓存目录
     *
     * @return 应用缓存目录路径
     */
    private String getCacheDirPath() {
        // 获取应用外部缓存目录（SD卡）
        File externalCacheDir = getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // files directory is used instead, and that directory gets no .nomedia marker.
        if (externalCacheDir != null) {
            // The marker keeps media scanners from indexing the compressed images the gallery
            // picker writes into this directory.
            createNoMediaFile(externalCacheDir.getAbsolutePath());
            return externalCacheDir.getAbsolutePath();
        } else {
            // 若外部缓存目录无法获取，使用内部数据存储目录
            return getFilesDir().getAbsolutePath();
        }
    }


    /**
     * If the first system locale's language code does not end with "zh", resources are switched to
     * English; otherwise the current configuration is reapplied unchanged. For example, "fr" gives
     * English and "zh" stays as it is.
     */
    private void applyAppLanguage() {
        Locale locale;
        // On Android N and above the configuration holds a locale list, and its first entry is the
        // user's top preference; older versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        Log.e("TAG", "setLanguage: " + locale.getLanguage());
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        //设定语系
        if (!locale.getLanguage().endsWith("zh")) {
            config.setLocale(Locale.ENGLISH);
        }
        // Pushes the possibly changed configuration into this activity's Resources, so getString
        // calls made after this point in onCreate use the chosen language.
        resources.updateConfiguration(config, displayMetrics);
        getApplicationContext().createConfigurationContext(config);
    }

    /**
     * Dispatches on request code; each branch except the chooser's cancel path runs only on
     * RESULT_OK, and intents launched through launchForResult return to their own callbacks
     * instead of arriving here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the gallery opened in onPermissionGranted with PictureConfig.CHOOSE_REQUEST;
        // single selection mode means only the first item is read.
        if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            List<LocalMedia> files = PictureSelector.obtainMultipleResult(data);
            String path = null;
            LocalMedia localMedia = files.get(0);
            // Path choice: for video, the Android Q transformed copy is used on Q and later,
            // otherwise the original path. For images, the compressed file is preferred, then the
            // cropped file, then the original.
            if (acceptMimeType.contains("video")) {
                //是视频
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    path = localMedia.getAndroidQToPath();
                } else {
                    path = localMedia.getPath();
                }
            } else if (localMedia.isCompressed()) {
                path = localMedia.getCompressPath();
            } else if (localMedia.isCut()) {
                if (localMedia.isCompressed()) {
                    path = localMedia.getCompressPath();
                } else {
                    path = localMedia.getCutPath();
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    path = localMedia.getAndroidQToPath();
                } else {
                    path = localMedia.getPath();
                }
            }
            if (TextUtils.isEmpty(path)) {
                return;
            }
            if (filePathCallback == null) {
                return;
            }
            // Both branches convert the local file into a Uri the same way, so the WebView
            // receives a Uri rather than a raw path.
            Uri[] results = null;
            if (acceptMimeType.contains("video")) {
                Uri videoUri = PictureFileUtils.parUri(this, new File(path));
                Log.e("123333", "videotempUri==: " + videoUri);
                results = new Uri[]{videoUri};

            } else {
                Uri tempUri = PictureFileUtils.parUri(this, new File(path));
                Log.e("123", "tempUri: " + tempUri);
                results = new Uri[]{tempUri};
            }

            Log.e("123", "path: " + path);
            if (filePathCallback != null) {
                // Delivers the single-element array to the page's file input and clears the field,
                // which lets the next chooser request start fresh.
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
        } else if (resultCode == RESULT_CANCELED && requestCode == PictureConfig.CHOOSE_REQUEST) {
            // Cancelling the gallery must still answer the page with null, or its file input would
            // keep waiting on this callback.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        } else if (requestCode == 103 && resultCode == RESULT_OK) {
            // Request code 103 returns one path in the "data" extra, which is wrapped in a
            // one-element list for MediaUploader.
            new MediaUploader(MainActivity.this).upload(new ArrayList<String>() {{
                add(data.getStringExtra("data"));
            }});
        } else if (requestCode == 108 && resultCode == RESULT_OK) {
            // Request code 108 returns a JSON array of path strings in "data"; Gson turns it into
            // a List<String> through the TypeToken.
            List<String> imagePathList = new Gson().fromJson(data.getStringExtra("data"), new TypeToken<List<String>>() {
            }.getType());
            new MediaUploader(MainActivity.this).upload(imagePathList);
        } else if (requestCode == 104 && resultCode == RESULT_OK) {
            // Request code 104 only opens the scanner screen; its decoded text comes back later
            // through the "handleDecode_scan" broadcast handled by the receiver.
            startActivity(new Intent(this, CaptureActivity.class));
        } else if (requestCode == 105 && resultCode == RESULT_OK) {
            jsBridge.downloadImage(data.getStringExtra("data"));
        } else if (requestCode == 107 && resultCode == RESULT_OK) {
            jsBridge.saveTempImage();
        } else if (requestCode == 106 && resultCode == RESULT_OK) {
            jsBridge.reportDeviceId();
        } else if (resultCode == RESULT_OK && requestCode == 110) {
            // 选择视频并上传
            String uploadConfig = data.getStringExtra("data");
            Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
            fileIntent.setType("*/*");
            fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*"});
            launchForResult(fileIntent, new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    if (data == null) {
                        return;
                    }
                    Uri uri = data.getData();
                    // The picked content Uri is resolved to a file path. The MIME type is then
                    // looked up from its extension, and an unknown extension ends the flow without
                    // any message to the page.
                    if (TextUtils.isEmpty(uri.toString())) {
                        return;
                    }
                    String videoPath = PictureFileUtils.getPath(MainActivity.this, uri);
                    String fileExtension = FileExtensionUtils.getFileExtension(videoPath);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                    if (TextUtils.isEmpty(mimeType)) {
                        return;
                    }
                    Log.e("videoPath", "videoPath = " + videoPath);
                    if (mimeType == null || !mimeType.contains("video")) {
                        ToastUtil.show(MainActivity.this, "请选择视频文件");
                    } else {
                        try {
                            if (agentWeb != null) {
                                // The page is told "uploaded" before the request is sent; the real
                                // outcome arrives later through chooseVideoCallback or
                                // chooseVideoFailedCallback.
                                agentWeb.getJsAccessEntrace().quickCallJs("uploaded");
                            }
                            JSONObject jsonObject = new JSONObject(uploadConfig);
                            String host = jsonObject.optString("host");
                            String filePath = jsonObject.optString("key");
                            String token = jsonObject.optString("token");
                            Log.e("TAG", "onResult: " + host + " " + filePath);
                            // Multipart POST to host: the file goes in the form field named by the
                            // config's key value, and the token is sent both as a header and as a
                            // form parameter.
                            OkGo.post(host).headers("token", token).params(filePath, new File(videoPath)).params("token", token).execute(new StringCallback() {
                                @Override
                                public void onSuccess(String s, Call call, Response response) {
                                    Log.e("TAG", "onSuccess: " + s);
                                    if (agentWeb != null) {
                                        agentWeb.getJsAccessEntrace().quickCallJs("chooseVideoCallback", s);
                                    }
                                }

                                @Override
                                public void onError(Call call, Response response, Exception e) {
                                    super.onError(call, response, e);
                                    // 网络异常时没有响应
                                    String message = response != null ? response.message() : (e != null ? e.getMessage() : null);
                                    Log.e("TAG", "onError: " + message);
                                    if (agentWeb != null) {
                                        agentWeb.getJsAccessEntrace().quickCallJs("chooseVideoFailedCallback", message);
                                    }
                                }

                                @Override
                                public void upProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
                                    super.upProgress(currentSize, totalSize, progress, networkSpeed);
                                    Log.e("TAG", "currentSize: " + currentSize + " ,currentSize:" + totalSize + ",progress: " + progress + " ,networkSpeed:" + networkSpeed);
                                    if (agentWeb != null) {
                                        // Progress values are turned into strings before
                                        // quickCallJs, so uploading(current, total, progress,
                                        // speed) receives four string arguments.
                                        agentWeb.getJsAccessEntrace().quickCallJs("uploading", "" + currentSize, "" + totalSize, "" + progress, "" + networkSpeed);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed upload config is reported to the page through the same
                            // failure function an HTTP error uses.
                            if (agentWeb != null) {
                                agentWeb.getJsAccessEntrace().quickCallJs("chooseVideoFailedCallback", e.getMessage());
                            }
                        }
                    }
                }
            });

        } else if (resultCode == RESULT_OK && requestCode == 112) {
            // 此请求的结果不做处理
        } else if (resultCode == RESULT_OK && requestCode == 111) {
            // Request code 111 uses the same host/key/token config, but the video is chosen and
            // compressed through PictureSelector's gallery, and the POST carries the token only as
            // a form parameter.
            String uploadConfig = data.getStringExtra("data");

            PictureSelectionModel selectionModel = PictureSelector.create(MainActivity.this).openGallery(PictureMimeType.ofVideo()).imageEngine(SelectorImageEngine.getInstance()).selectionMode(PictureConfig.SINGLE).isAndroidQTransform(true).isZoomAnim(true).imageSpanCount(3).isPreviewImage(true).isOpenClickSound(false).isCompress(true).minimumCompressSize(500);
            selectionModel.forResult(new OnResultCallbackListener<LocalMedia>() {
                @Override
                public void onResult(List<LocalMedia> result) {
                    // An empty selection is ignored; only a successful upload reaches the page, as
                    // chooseVideoCallbackQN, and errors are not forwarded.
                    if (result.size() > 0) {
                        LocalMedia localMedia = result.get(0);
                        String path = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            path = localMedia.getAndroidQToPath();
                        } else {
                            path = localMedia.getPath();
                        }
                        Log.e("path ", "onResult: " + path);
                        try {
                            if (agentWeb != null) {
                                agentWeb.getJsAccessEntrace().quickCallJs("uploaded");
                            }
                            JSONObject jsonObject = new JSONObject(uploadConfig);
                            String host = jsonObject.optString("host");
                            String filePath = jsonObject.optString("key");
                            String token = jsonObject.optString("token");
                            OkGo.post(host).params(filePath, new File(path)).params("token", token).execute(new StringCallback() {
                                @Override
                                public void onSuccess(String s, Call call, Response response) {
                                    if (agentWeb != null) {
                                        Log.e("onSuccess = > ", "onSuccess: " + s);
                                        agentWeb.getJsAccessEntrace().quickCallJs("chooseVideoCallbackQN", s);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    /**
     * Back navigates inside the WebView when it has history; otherwise two presses within 2000 ms
     * are needed to leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (agentWeb.getWebCreator().getWebView().canGoBack()) {
            // On a chat page under the p.qiao.baidu.com host, back reloads the last own-site page
            // recorded by shouldOverrideUrlLoading (or homeUrl if none) instead of stepping back
            // through the chat's history.
            if (agentWeb.getWebCreator().getWebView().getUrl().contains("http://p.qiao.baidu.com")) {
                agentWeb.getWebCreator().getWebView().loadUrl(TextUtils.isEmpty(lastUrl) ? homeUrl : lastUrl);
            } else {
                agentWeb.getWebCreator().getWebView().goBack();
            }
        } else if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            ToastUtil.show(getApplicationContext(), getString(R.string.logoutTip));
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Setup order matters: the language is applied before the error view and splash are inflated,
     * and the WebView is created before jsBridge and the settings that depend on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // From Android P on, processes of one app cannot share a WebView data directory, so any
        // process other than the main one, whose name equals the package name, gets its own
        // suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getCurrentProcessName(this);
            String packageName = getPackageName();
            if (!packageName.equals(processName)) {
                // 为每个进程设置单独的数据目录，参数指定一个后缀，可随意设定
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Replaces the hard-coded default with the localized string; applyAppLanguage runs after
        // this line, so this text is read before the language is switched.
        errorTip = getString(R.string.errorTip);

        applyAppLanguage();

        // Shown by AgentWeb when the main frame fails to load; tapping anywhere on it reloads the
        // current page.
        LinearLayout errorView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.err_view, null);
        errorView.setOnClickListener(v -> {
            webView.reload();
        });
        // showErrorImage selects which of the two hidden views in err_view is made visible: the
        // GIF-capable Glide image or the text tip.
        if (showErrorImage) {
            errorImage = errorView.findViewById(R.id.ivError);
            Glide.with(this).load(R.drawable.error).into(errorImage);
            errorImage.setVisibility(View.VISIBLE);
        } else {
            errorText = errorView.findViewById(R.id.tvError);
            errorText.setText(errorTip);
            errorText.setVisibility(View.VISIBLE);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("handleDecode_scan");
        filter.addAction("action_pay");
        filter.addAction("action_share");
        filter.addAction("JPUSH_REGISTER");
        filter.addAction("LOGINED");
        filter.addAction("action_login");
        // Registered as not exported, so only broadcasts sent from inside this app reach the
        // receiver; onDestroy unregisters it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // A "url" extra marks a restart started by onResume or the payment branch, which loads
        // that URL directly; a plain launch shows the splash over the content root until the first
        // page finishes.
        String curUrl = getIntent().getStringExtra("url");
        if (!TextUtils.isEmpty(curUrl)) {
            homeUrl = curUrl;
        } else {//show splash
            splashContainer = findViewById(android.R.id.content);
            splashView = LayoutInflater.from(this).inflate(R.layout.activity_splash, null);
            ImageView iv = splashView.findViewById(R.id.iv_src);
            Glide.with(this).load(R.drawable.splash).into(iv);
            splashContainer.addView(splashView);
        }

        container = findViewById(R.id.layout_container);

        agentWeb = AgentWeb.with(this)//传入Activity
                .setAgentWebParent(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb 的父控件
                .closeIndicator()
                .setWebViewClient(webViewClient)
                .setWebChromeClient(webChromeClient)
                .setSecurityType(AgentWeb.SecurityType.DEFAULT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DERECT)
                .setMainFrameErrorView(errorView)
                .createAgentWeb()
                .ready()
                .go(homeUrl);


        // The bridge receives agentWeb so its methods can call back into the page; page script
        // reaches it as window.android.
        jsBridge = new JsBridge(agentWeb, MainActivity.this);
        agentWeb.getJsInterfaceHolder().addJavaObject("android", jsBridge);

        webView = agentWeb.getWebCreator().getWebView();
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // 长按图片保存
        webView.setOnLongClickListener(v -> {
            requestAppPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return false;
        });
        // 沉浸式状态栏
        if (immersiveStatusBar) {
            ImmersionBar statusBarConfig = ImmersionBar.with(this);
            statusBarConfig.fitsSystemWindows(false);
            statusBarConfig.hideBar(BarHide.FLAG_HIDE_STATUS_BAR);
            statusBarConfig.init();
        }

    }

    /**
     * The receiver field is assigned at construction, so the null check always passes once the
     * activity has been created.
     */
    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * When the WebView shows no page, a blank page, or one of the listed payment gateway pages
     * after returning from another app, the activity restarts itself on homeUrl with no
     * transition, and finish() keeps the old instance from staying in the back stack.
     */
    @Override
    protected void onResume() {
        super.onResume();

        String url = agentWeb.getWebCreator().getWebView().getUrl();
        Log.e("url","onResume: "+url);
        if (TextUtils.isEmpty(url) || url.contains("about:blank")
                || url.contains("https://mapi.alipay.com/gateway.do?")
                || url.contains("https://wx.tenpay.com/cgi-bin/mmpayweb-bin")
                || url.contains("weixin://wap/pay?"))
        {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("url", homeUrl);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Intercepts every navigation so that payment, phone, map and off-site links leave the
     * WebView, and records the last own-site page in lastUrl.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only the first page finish while the splash exists schedules its removal, delayed by
            // splashDelay (2000 ms), so the splash stays visible that long after the page is
            // ready.
            if (splashView != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        splashContainer.removeView(splashView);
                        splashView = null;
                    }
                }, splashDelay);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            // 证书校验失败时取消加载
            handler.cancel();
        }

        // Order matters: lastUrl is recorded before the URL is rewritten, and the payment-app
        // check runs before the generic branches. Every path returns true, because the navigation
        // has either been loaded here or handed to another app.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                url = request.getUrl().toString();
            } else {
                url = request.toString();
            }
            // Navigations to plain-text data URLs are redirected to the home page.
            if (url.contains("data:text/plain")) {
                url = homeUrl;
            }
            Log.e("url","shouldOverrideUrlLoading: "+url);
            // Only http(s) pages on the home site, other than the chat host, become the return
            // point used by back handling and onResume.
            if (!url.contains("http://p.qiao.baidu.com") && !isForeignPage(url)) {
                if (url.startsWith("http") || url.contains("https")) {
                    lastUrl = url;
                }
            }

            // The WeChat payment scheme URL is replaced with an empty string, so none of the later
            // branches match and view.loadUrl receives an empty URL.
            if (url.contains("weixin://wap/pay?")) {
                url = "";
            }
            Log.e("shouldO", "shouldOverrideUrlLoading: " + url);

            if (alipayPending && url.contains("alipays://platformapi")) {
                alipayPending = false;
                Intent entryIntent = new Intent(MainActivity.this, MainActivity.class);
                entryIntent.putExtra("url", homeUrl);
                startActivity(entryIntent);
                overridePendingTransition(0, 0);
                finish();
                return true;
            }
            if (url.contains("alipays://platformapi")) {
                alipayPending = true;
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            // 微信支付
            if (url.contains("https://wx.tenpay.com/cgi-bin/mmpayweb-bin")) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Referer", homeUrl); //重点
                view.loadUrl(url, headers);
                Log.e("微信支付的", "微信支付的: " + url);
                return true;
            }

            if (url.startsWith("tel:")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            } else if (url.startsWith("http://uri.amap.com/") || url.startsWith("https://uri.amap.com/")) {

                try {
                    if (isPackageInstalled("com.autonavi.minimap")) {
                        Uri rUri = Uri.parse(url);

                        String dlon = "0";
                        String dlat = "0";
                        String place = rUri.getQueryParameter("position");
                        if (place != null) {
                            // position is "lon,lat"; for example position=116.3,39.9 gives dlon
                            // "116.3" and dlat "39.9". With no comma, or with no position
                            // parameter, both stay "0".
                            if (place.contains(",")) {
                                dlon = place.split(",")[0];
                                dlat = place.split(",")[1];
                            }
                        }
                        String poiName = rUri.getQueryParameter("name");

                        // android 调起高德地图
                        String uri = "androidamap://navi?sourceApplication=" + getResources().getString(R.string.app_name) + "&poiname=" + poiName + "&lat=" + dlat + "&lon=" + dlon + "&dev=0";
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uri));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("https://upi.sale/") || url.startsWith("https://www.goldpays.in") || isForeignPage(url)) {
                // 站外网页交给浏览器打开，不在带js接口的WebView里加载
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            // Remaining own-site URLs are loaded explicitly in this WebView.
            view.loadUrl(url);
            return true;
        }
    };

    /**
     * 不是首页所在站点、也不是页面里要打开的支付宝收银台、微信支付和百度商桥的http(s)网页
     */
    private boolean isForeignPage(String url) {
        String host = Uri.parse(url).getHost();
        return url.startsWith("http") && host != null && !host.equalsIgnoreCase(Uri.parse(homeUrl).getHost())
                && !url.contains("https://mapi.alipay.com/gateway.do?")
                && !url.contains("https://wx.tenpay.com/cgi-bin/mmpayweb-bin")
                && !url.contains("http://p.qiao.baidu.com");
    }

    /**
     * Replaces the WebView's default alert dialog and handles the page's file inputs.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {

        // The alert uses a blank title and the localized confirm button. result.confirm() is
        // called only from that button, which resumes the waiting script; returning true stops the
        // WebView's default dialog.
        @Override
        public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {

            AlertDialog.Builder localBuilder = new AlertDialog.Builder(MainActivity.this);
            localBuilder.setTitle("  ");
            localBuilder.setMessage(message);
            localBuilder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    result.confirm();
                }
            });
            AlertDialog dialog = localBuilder.create();
            dialog.show();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams){
            // A chooser that is still open is answered with null first, so the page's earlier file
            // input is released before the new callback is stored.
            if (MainActivity.this.filePathCallback != null) {
                MainActivity.this.filePathCallback.onReceiveValue(null);
                MainActivity.this.filePathCallback = null;
            }
            MainActivity.this.filePathCallback = filePathCallback;
            // Only the first accept type is kept. It later picks video versus image handling, and
            // it stays at its previous value when the page gives none.
            if(fileChooserParams.getAcceptTypes()!=null && fileChooserParams.getAcceptTypes().length>0) {
                acceptMimeType = fileChooserParams.getAcceptTypes()[0];
            }
            Log.e("MIME", "MIME = " + acceptMimeType);
            // Returning true tells the WebView that this callback will be answered; the picker
            // opens from onPermissionGranted under code 101.
            requestAppPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 101);
            return true;
        }
    };


    /**
     * Finds this process's name by matching its pid against the running app processes, and returns
     * null when the context is null or no entry matches.
     */
    private String getCurrentProcessName(Context context) {
        if (context == null)
            return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid())
                return processInfo.processName;
        }
        return null;
    }

    /**
     * Code 101 continues a file-chooser request from onShowFileChooser; code 100 continues a long
     * press on the WebView.
     */
    @Override
    public void onPermissionGranted(int code) {
        super.onPermissionGranted(code);
        if (code == 101) {
            if (Build.VERSION.SDK_INT >= 290) {
                // Bottom sheet with two items: position 0 opens the system image picker and
                // position 1 opens the camera. Closing the sheet answers a still-pending chooser
                // with null.
                BottomSheetListDialog.Builder builder = new BottomSheetListDialog.Builder(MainActivity.this);
                builder.setItemHeight(55);
                builder.setCornerRadius(6.0F);
                builder.addItem("相册");
                builder.addItem("拍照");
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.e("======", "onDismiss");
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(null);
                            filePathCallback = null;
                        }

                    }
                });
                builder.setOnItemClickListener(new BottomSheetListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position, BottomSheetListDialog.ItemBean itemBean) {
                        // The picked Uri is checked by looking up a MIME type from the resolved
                        // path's extension. Each failure answers null, a non-image shows a toast,
                        // and a valid image returns the original content Uri.
                        if (position == 0) {
                            Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            fileIntent.setType("*/*");
                            fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
                            launchForResult(fileIntent, new ActivityResultCallback<ActivityResult>() {
                                @Override
                                public void onActivityResult(ActivityResult result) {
                                    Intent data = result.getData();
                                    if (data == null) {
                                        if (filePathCallback != null) {
                                            filePathCallback.onReceiveValue(null);
                                            filePathCallback = null;
                                        }
                                        return;
                                    }
                                    Uri uri = data.getData();
                                    if (TextUtils.isEmpty(uri.toString())) {
                                        if (filePathCallback != null) {
                                            filePathCallback.onReceiveValue(null);
                                            filePathCallback = null;
                                        }
                                        return;
                                    }
                                    String imagePath = PictureFileUtils.getPath(MainActivity.this, uri);
                                    String fileExtension = FileExtensionUtils.getFileExtension(imagePath);
                                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                                    if (TextUtils.isEmpty(mimeType)) {
                                        if (filePathCallback != null) {
                                            filePathCallback.onReceiveValue(null);
                                            filePathCallback = null;
                                        }
                                        return;
                                    }
                                    Log.e("imagePath", "path = " + imagePath);
                                    if (mimeType == null || !mimeType.contains("image")) {
                                        if (filePathCallback != null) {
                                            filePathCallback.onReceiveValue(null);
                                            filePathCallback = null;
                                        }
                                        ToastUtil.show(MainActivity.this, "请选择图片文件");
                                    } else {
                                        if (filePathCallback == null) return;
                                        Uri[] results = new Uri[]{uri};
                                        Log.e("image", "path: " + imagePath);
                                        if (filePathCallback != null) {
                                            filePathCallback.onReceiveValue(results);
                                            filePathCallback = null;
                                        }
                                    }
                                }
                            });
                        } else if (position == 1) {
                            // 拍照
                            PictureSelectionModel selectionModel = PictureSelector.create(MainActivity.this).openCamera(PictureMimeType.ofImage());
                            selectionModel.isEnableCrop(true);
                            selectionModel.imageEngine(SelectorImageEngine.getInstance());
                            selectionModel.forResult(new OnResultCallbackListener<LocalMedia>() {
                                @Override
                                public void onResult(List<LocalMedia> result) {
                                    LocalMedia localMedia = result.get(0);
                                    String path = null;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        path = localMedia.getAndroidQToPath();
                                    } else {
                                        path = localMedia.getPath();
                                    }
                                    Log.e("12", localMedia.getPath() + " = " + localMedia.getAndroidQToPath());

                                    Uri imageUri = PictureFileUtils.parUri(MainActivity.this, new File(path));
                                    Uri[] results = new Uri[]{imageUri};
                                    Log.e("123", "path: " + path);
                                    if (filePathCallback != null) {
                                        filePathCallback.onReceiveValue(results);
                                        filePathCallback = null;
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    if (filePathCallback != null) {
                                        filePathCallback.onReceiveValue(null);
                                        filePathCallback = null;
                                    }
                                }
                            });
                        }
                    }
                });
                builder.show();
            } else {
                // Single-item gallery filtered to video or image by acceptMimeType. Images may be
                // cropped and are compressed into the cache directory, and the result comes back
                // to onActivityResult under CHOOSE_REQUEST.
                PictureSelectionModel selector = PictureSelector.create(MainActivity.this).openGallery(acceptMimeType.contains("video") ? PictureMimeType.ofVideo() : PictureMimeType.ofImage());
                selector.imageEngine(SelectorImageEngine.getInstance());
                selector.selectionMode(PictureConfig.SINGLE);
                selector.isAndroidQTransform(true);
                selector.videoQuality(1);
                selector.isZoomAnim(true);
                selector.isEnableCrop(true);
                selector.imageSpanCount(3);
                selector.isPreviewImage(true);
                selector.isOpenClickSound(false);
                selector.isCompress(true);
                selector.minimumCompressSize(500);
                selector.compressSavePath(getCacheDirPath());
                selector.forResult(PictureConfig.CHOOSE_REQUEST);
            }
        } else if (code == 100) {
            // The hit test reads what was under the long press; only a plain image or an image
            // inside a link is saved, using the image URL from getExtra.
            WebView.HitTestResult result = webView.getHitTestResult();
            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                String imgUrl = result.getExtra();
                new ImageSaver(MainActivity.this).saveImage(imgUrl);
            }

        }
    }

    /**
     * Turns in-app broadcasts into calls to page functions, and combines the login id with the
     * push registration id.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("handleDecode_scan".equals(intent.getAction())) {
                if (agentWeb != null) {
                    Log.e("====", intent.getExtras().getString("result"));
                    String qr_text = intent.getExtras().getString("result");
                    agentWeb.getJsAccessEntrace().quickCallJs("qr_text", qr_text);
                }
            } else if ("action_pay".equals(intent.getAction())) {
                if (agentWeb != null) {
                    // Only the statuses SUCCESS, FAIL and CANCEL are forwarded to payCallback; any
                    // other value, or a missing one, sends nothing.
                    if ("SUCCESS".equals(intent.getStringExtra("status"))) {
                        agentWeb.getJsAccessEntrace().quickCallJs("payCallback", "SUCCESS");
                    } else if ("FAIL".equals(intent.getStringExtra("status"))) {
                        agentWeb.getJsAccessEntrace().quickCallJs("payCallback", "FAIL");
                    } else if ("CANCEL".equals(intent.getStringExtra("status"))) {
                        agentWeb.getJsAccessEntrace().quickCallJs("payCallback", "CANCEL");
                    }
                }
            } else if ("action_share".equals(intent.getAction())) {
                if (agentWeb != null) {
                    // The share result is sent only when jsBridge still holds a share payload,
                    // serialized with toJson.
                    if (jsBridge.getShareBean() != null)
                        agentWeb.getJsAccessEntrace().quickCallJs("shareBySDK", jsBridge.getShareBean().toJson());
                }
            } else if ("JPUSH_REGISTER".equals(intent.getAction())) {
                // The push alias is set only when both ids are known, so whichever of
                // JPUSH_REGISTER and LOGINED arrives second triggers setAlias with the user id.
                registrationId = intent.getStringExtra("registrationId");
                Log.e("registrationId--->", registrationId + " >>>onReceive: " + registrationId);
                if (!TextUtils.isEmpty(userId))
                    JPushInterface.setAlias(MainActivity.this, AliasUtil.getSequence(userId), userId);
            } else if ("LOGINED".equals(intent.getAction())) {
                userId = intent.getStringExtra("id");
                Log.e("id--->", registrationId + " == onReceive: " + userId);
                if (!TextUtils.isEmpty(registrationId))
                    JPushInterface.setAlias(MainActivity.this, AliasUtil.getSequence(userId), userId);
            } else if ("action_login".equals(intent.getAction())) {
                if (agentWeb != null) {
                    agentWeb.getJsAccessEntrace().quickCallJs("gainAppWxLogin", intent.getStringExtra("code"));
                }
            }
        }
    };

    /**
     * Creates an empty .nomedia file in the directory unless one already exists; an I/O failure is
     * only printed and does not stop the caller.
     */
    private void createNoMediaFile(String directoryPath) {
        File noMediaFile = new File(directoryPath, ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects the package names of all installed packages visible to this app and checks whether
     * the given name is among them.
     */
    public boolean isPackageInstalled(String packageName) {
        //获取PackageManager
        PackageManager packageManager = this.getPackageManager();

        //获取已经安装的packageInfo列表
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);

        //将已经安装的软件名称，放到List中
        List<String> packageNames = new ArrayList<>();
        // A null list is treated as empty, so the method then returns false.
        if (packageInfoList != null) {
            for (int i = 0; i < packageInfoList.size(); i++) {
                packageNames.add(packageInfoList.get(i).packageName);
            }
        }
        return packageNames.contains(packageName);
    }

}
