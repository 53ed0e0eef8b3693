/*
 * Exposes native actions to the page loaded in AgentWeb. Page script calls each
 * @JavascriptInterface method on a WebView background thread, and most of them post their work to
 * mainHandler so dialogs, toasts, activity starts and replies run on the UI thread. Results go
 * back to the page as calls to named JS functions through quickCallJs, or to other components as
 * broadcasts (LOGINED, action_pay). Permission-gated actions start PermissionActivity for a
 * result, each with its own request code from 103 to 111. callAndroidDownloadBase64Img writes
 * temp.txt, which saveTempImage later reads.
 */
package com.welrarix.xingyao;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import cn.jpush.android.api.JPushInterface;

import com.alipay.sdk.app.PayTask;
import com.just.agentweb.AgentWeb;
import com.welrarix.xingyao.widget.fingerprint.FingerprintCallback;
import com.welrarix.xingyao.widget.fingerprint.dialog.FingerprintDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 描述：Javascript与Android交互
 */
public class JsBridge {

    //native与JavaScript通信使用
    private AgentWeb agentWeb;
    /**
     * Must be the hosting MainActivity: it is cast to Activity for the fingerprint dialog and
     * PayTask, and to MainActivity for every startActivityForResult call below.
     */
    private Context context;

    //主线程Handler
    private Handler mainHandler;

    //声明一个分享的实体类
    private ShareInfo shareBean;


    //构造方法
    public JsBridge(AgentWeb agentWeb, Context context) {
        // Bound to the main looper because script calls these methods on a WebView background
        // thread, while dialogs, toasts, activity starts and quickCallJs run here on the UI
        // thread.
        mainHandler = new Handler(Looper.getMainLooper());

        this.agentWeb = agentWeb;
        this.context = context;
    }

    /**
     * Replies with the fixed platform tag "qttx" to the page's platformCallback. The null check on
     * agentWeb means no reply is sent if the bridge was built without one.
     */
    @JavascriptInterface
    public void getPlatform() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (agentWeb != null) {
                    //向页面发送数据
                    agentWeb.getJsAccessEntrace().quickCallJs("platformCallback", "qttx");
                }
            }
        });
    }

    //第一步：获取微信id
    @JavascriptInterface
    public void appWxLoginForAndroid() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // Creates and registers the API handle with the same app id on every call. When
                // WeChat is missing the user only gets a toast and the page gets no callback.
                IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
                api.registerApp("YOUR_WECHAT_APP_ID");
                if (!api.isWXAppInstalled()) {
                    //提醒用户没有安装微信
                    ToastUtil.show(context, "您未安装微信");
                    return;
                }
                //已安装的话，就调起微信进行登录
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = context.getString(R.string.app_name) + "登录";
                api.sendReq(req);
            }
        });
    }


    //分享调用
    @JavascriptInterface
    public void sharingForAndroid(String url) {
        Log.e("data====", url);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Sharing needs storage permission, so the URL travels to PermissionActivity as
                // the data extra. Request code 103 identifies this share when the result comes
                // back to MainActivity.
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                intent.putExtra("data", url);
                ((MainActivity) context).startActivityForResult(intent, 103);
            }
        });
    }

    //用微信方法分享带图片链接的
    @JavascriptInterface
    public void sharingForAndroidBySDK(String data) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                /**
                 * {
                 *  uid:'',
                 *  link:'',
                 *  content:'',
                 *  image:'',
                 *  title:'',
                 * }
                 */

                Log.e("===", data);

                try {
                    // Keys missing from the JSON become empty strings through optString. Malformed
                    // JSON jumps to the catch, so nothing is shared and the page is not told.
                    JSONObject object = new JSONObject(data);

                    // Kept in the field rather than a local so getShareBean can return the last
                    // shared item to script. Each successful call replaces the previous one.
                    shareBean = new ShareInfo();
                    shareBean.setTitle(object.optString("title"));

                    shareBean.setWebpageUrl(object.optString("link"));
                    shareBean.setDescription(object.optString("content"));
                    shareBean.setThumbUrl(object.optString("image"));

                    // The uid goes into the share's extra field, not into the link.
                    shareBean.setExtra(object.optString("uid"));

                    new WeChatShare(context).shareWebpage(shareBean);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    //用微信方法分享图片到朋友圈
    @JavascriptInterface
    public void sharingWX64ImgTimelineForAndroidBySDK(String wxImgs) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The image string is passed on unparsed. The 1 here, against 0 in
                // sharingWX64ImgForAndroidBySDK, is the only difference between the two
                // image-share paths.
                new WeChatShare(context).shareImage(wxImgs, 1);
            }
        });
    }


    //用微信方法分享图片给好友
    @JavascriptInterface
    public void sharingWX64ImgForAndroidBySDK(String wxImgs) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new WeChatShare(context).shareImage(wxImgs, 0);
            }
        });
    }

    //显示指纹验证对话框
    @JavascriptInterface
    public void showFingerprintDialogByAndroid() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // Without enrolled fingerprints the dialog is never shown and only a toast
                // appears, so the page receives no verify callback in that case.
                if (!FingerprintManagerCompat.from(context).hasEnrolledFingerprints()) {
                    ToastUtil.show(context, "您还未添加过指纹");
                } else {
                    // The dialog's constructor takes an Activity, hence the cast on context.
                    FingerprintDialog dialog = new FingerprintDialog((Activity) context);

                    dialog.setHintColor(ContextCompat.getColor(context, R.color.picture_color_grey));
                    dialog.setTextColor(ContextCompat.getColor(context, R.color.black));

                    dialog.setCancelable(true);

                    // onSucceeded triggers the page's loginByAndroidCallback, while onMatched and
                    // onNotMatched report "1" or "0" through notifyVerifyResult. onError, onCancel
                    // and onHelp send nothing to the page.
                    dialog.setCallback(new FingerprintCallback() {
                        @Override
                        public void onSucceeded() {
                            // Reposted to the main handler so quickCallJs runs on the UI thread
                            // whatever thread the callback arrives on.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {


                                    if (agentWeb != null) {
                                        //向页面发送数据
                                        agentWeb.getJsAccessEntrace().quickCallJs("loginByAndroidCallback");
                                    }

                                }
                            });
                        }

                        @Override
                        public void onMatched() {
                            notifyVerifyResult("1");
                        }

                        @Override
                        public void onNotMatched() {
                            notifyVerifyResult("0");
                        }

                        @Override
                        public void onError() {
                        }

                        @Override
                        public void onCancel() {
                            Log.e("23", "onCancel: " );
                        }

                        @Override
                        public void onHelp() {
                        }
                    });


                    dialog.show();
                }
            }
        });
    }

    //是否已录入指纹
    @JavascriptInterface
    public void isNoneEnrolledByAndroid() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (agentWeb != null) {
                    // Answers "1" when at least one fingerprint is enrolled, else "0". The page's
                    // callback receives a string, not a boolean.
                    String enrolled = FingerprintManagerCompat.from(context).hasEnrolledFingerprints() ? "1" : "0";

                    Log.e("TAG", "isNone: "+enrolled );
                    //向页面发送数据
                    agentWeb.getJsAccessEntrace().quickCallJs("isNoneEnrolledByAndroidCallback", enrolled);
                }
            }
        });
    }

    //设备是否支持指纹
    @JavascriptInterface
    public void isSupportFingerprintByAndroid() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (agentWeb != null) {

                    String supported = "0";

                    // Below API 23 the answer stays "0" without asking the fingerprint manager,
                    // because the platform fingerprint API starts at that level.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        supported = FingerprintManagerCompat.from(context).isHardwareDetected() ? "1" : "0";
                    }
                    Log.e("TAG", "isSupport: "+supported );
                    agentWeb.getJsAccessEntrace().quickCallJs("isSupportFingerprintByAndroidCallback", supported);
                }
            }
        });
    }

    //登录成功之后调用的
    @JavascriptInterface
    public void callAndroidLogined(final String id) {

        Log.e("--->", "callAndroidLogined: " + id);

        // Runs on the calling thread without the handler. The login is announced as an implicit
        // broadcast with action LOGINED and the id extra, and any follow-up is left to its
        // receivers.
        Intent intent = new Intent();
        intent.setAction("LOGINED");
        intent.putExtra("id", id);
        context.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void callAndroidLogouted(final String id) {

        // Removes the push alias keyed by the sequence that AliasUtil derives from id, then stops
        // push delivery entirely. Nothing is reported back to the page.
        Log.e("--->", "callAndroidLogouted: " + id);

        //删除Jpush别名并停止推送
        JPushInterface.deleteAlias(context, AliasUtil.getSequence(id));
        JPushInterface.stopPush(context);
    }

    @JavascriptInterface
    public void callAndroidImie() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Phone-state permission is requested first, and request code 106 marks this
                // action when the result reaches MainActivity.
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.READ_PHONE_STATE});
                ((MainActivity) context).startActivityForResult(intent, 106);
            }
        });
    }

    //获取设备ID（android_id）并发送给页面
    public void reportDeviceId() {
        // Not exposed to script. It looks up the ANDROID_ID setting and sends it to the page's
        // getDeviceId function. Unlike the annotated methods, it neither posts to mainHandler nor
        // checks agentWeb for null.
        String androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.e("getImie", "getImie: " + androidId);
        //向页面发送数据
        agentWeb.getJsAccessEntrace().quickCallJs("getDeviceId", androidId);
    }

    /**
     * 微信支付
     */
    @JavascriptInterface
    public void call_wx_andriod(final String payJson) {
        Log.e("===result==", Thread.currentThread().getName() + " :    " + payJson);
        // Only the logging runs on the bridge thread. Building the PayReq and sendReq are deferred
        // to the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendWechatPay(payJson);
            }
        });
    }

    @JavascriptInterface
    public void call_qr_andriod() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Camera and storage permissions are requested together, and request code 104
                // identifies this call on return.
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA});
                ((MainActivity) context).startActivityForResult(intent, 104);
            }
        });
    }

    //点击下载
    @JavascriptInterface
    public void callAndroidDownloadImg(final String data) {
        Log.e("==", "callAndroidDownloadImg: " + data);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // The data string is handed on unchanged, and request code 105 identifies it on
                // return.
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                intent.putExtra("data", data);
                ((MainActivity) context).startActivityForResult(intent, 105);
            }
        });
    }

    @JavascriptInterface
    public void callAndroidDownloadBase64Img(String data) {

        // Unlike the other permission paths, the payload is not put in the Intent. It is written
        // to temp.txt, overwriting earlier content since append is false, and saveTempImage reads
        // that same file.
        StorageDirs storageDirs = new StorageDirs(context);
        File tempFile = new File(storageDirs.getDocumentsDir(), "temp.txt");

        try {
            FileWriter fw = new FileWriter(tempFile, false);

            fw.write(data);
            fw.flush();
            fw.close();

        } catch (IOException e) {
            // A write failure is only logged, and the permission request below still starts.
            e.printStackTrace();
        }

        // Request code 107 carries no data extra, because the content is reached through temp.txt.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                ((MainActivity) context).startActivityForResult(intent, 107);
            }
        });
    }

    //选择视频
    @JavascriptInterface
    public void callChooseVideoFromAndroid(final String data) {
        Log.e("选择视频选择视频选择视频", "callChooseVideoFromAndroid: " + data);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(context, PermissionActivity.class);
                // Both read and write storage permissions are requested, and the data string is
                // passed through unchanged under request code 110.
                intent.putExtra("PERMISSIONS", new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                });
                intent.putExtra("data", data);
                ((MainActivity) context).startActivityForResult(intent, 110);
            }
        });
    }


    //选择视频（QN）
    @JavascriptInterface
    public void callChooseVideoFromAndroidQN(final String data) {
        Log.e("选择视频选择视频选择视频", "callChooseVideoFromAndroid: " + data);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // Identical to callChooseVideoFromAndroid except for request code 111, which lets
                // the result side tell the two pickers apart.
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                });
                intent.putExtra("data", data);
                ((MainActivity) context).startActivityForResult(intent, 111);
            }
        });
    }


    //批量分享
    @JavascriptInterface
    public void sharingMultiImgsForAndroid(final String data) {

        Log.e("data====", data);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Batch sharing follows the same storage-permission route as sharingForAndroid and
                // is told apart by request code 108.
                Intent intent = new Intent(context, PermissionActivity.class);
                intent.putExtra("PERMISSIONS", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                intent.putExtra("data", data);
                ((MainActivity) context).startActivityForResult(intent, 108);
            }
        });
    }

    //js 调用保存到本地
    public void saveTempImage() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Not exposed to script. Reads temp.txt and hands its text to
                // DownloadHelper.saveText. If the file is absent it does nothing and shows no
                // toast.
                try {

                    StorageDirs storageDirs = new StorageDirs(context);
                    File file = new File(storageDirs.getDocumentsDir(), "temp.txt");

                    if (file.exists()) {

                        StringBuilder text = new StringBuilder();
                        FileReader in = new FileReader(file);
                        BufferedReader br = new BufferedReader(in);

                        String line;

                        // Lines are appended without separators, so any line breaks in the stored
                        // text are dropped before saving.
                        while ((line = br.readLine()) != null) {
                            text.append(line);
                        }

                        in.close();
                        br.close();


                        // DownloadHelper reports through the callback, and success or failure
                        // shows only as a toast. The page is not called.
                        new DownloadHelper(context).saveText(text.toString(), new DownloadHelper.DownloadCallback() {
                            @Override
                            public void onSaved(DownloadHelper.SavedFile file) {
                                ToastUtil.show(context, "保存成功");
                            }

                            @Override
                            public void onFailed(String error) {
                                ToastUtil.show(context, "保存失败");
                            }
                        });
                    }

                } catch (Exception e) {
                    // Any read or save error is caught and logged, so the user sees no toast in
                    // that case.
                    e.printStackTrace();
                }
            }
        });
    }

    //js 保存图片
    public void downloadImage(final String data) {
        Log.e("download", "download: " + data);
        // Unlike saveTempImage, this does not post to mainHandler. It runs on the caller's thread
        // and passes data straight to DownloadHelper.downloadFile.
        new DownloadHelper(context).downloadFile(data, new DownloadHelper.DownloadCallback() {
            @Override
            public void onSaved(DownloadHelper.SavedFile file) {
                ToastUtil.show(context, "保存成功");
            }

            @Override
            public void onFailed(String error) {
                ToastUtil.show(context, "保存失败");
            }
        });
    }

    /**
     * 缓存大小
     */
    @JavascriptInterface
    public void callAndroidCacheSize() {
        // 获取缓存大小
        final String cacheSize = formatSize(getDirSize(context.getCacheDir()) + getDirSize(new File("/data/data/" + context.getPackageName() + "/app_webview/")));
        // The directory walk above runs on the bridge thread, keeping disk I/O off the UI thread,
        // and only the reply is posted. The total is the app cache dir plus the WebView data
        // folder, formatted by formatSize.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 调用js方法
                agentWeb.getJsAccessEntrace().quickCallJs("getCacheSizeCallBack", cacheSize);
            }
        });

    }

    /**
     * Runs on the calling thread and sends no callback, so the page must call callAndroidCacheSize
     * again to see the new size. deleteDirectory removes files but leaves the folders.
     */
    @JavascriptInterface
    public void callAndroidCleanCache() {
        // 清空缓存
        deleteDirectory(context.getCacheDir());
        deleteDirectory(new File("/data/data/" + context.getPackageName() + "/app_webview/"));
    }


    //支付宝支付
    @JavascriptInterface
    public void call_ali_andriod(final String orderInfo) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the payment flow finishes, so it runs on the io scheduler and
                // its result is observed on the main thread.
                Observable.create(new ObservableOnSubscribe<Map<String, String>>() {
                    @Override
                    public void subscribe(ObservableEmitter<Map<String, String>> emitter) throws Exception {
                        PayTask alipay = new PayTask((Activity) context);
                        // The true argument asks the SDK to show its loading indicator while
                        // paying.
                        emitter.onNext(alipay.payV2(orderInfo, true));
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Map<String, String>>() {
                    @Override
                    public void accept(Map<String, String> payResult) throws Exception {
                        Log.e("accept = ", "accept: " + payResult);
                        // Status "9000" maps to SUCCESS and "6001" to CANCEL. Any other code, or a
                        // map without resultStatus, broadcasts FAIL, and all three use action_pay,
                        // so its receivers get every outcome.
                        if (payResult.containsKey("resultStatus") && payResult.get("resultStatus").equals("9000")) {
                            Intent intent = new Intent("action_pay");
                            intent.putExtra("status", "SUCCESS");
                            context.sendBroadcast(intent);
                        } else if (payResult.containsKey("resultStatus") && payResult.get("resultStatus").equals("6001")) {
                            Intent intent = new Intent("action_pay");
                            intent.putExtra("status", "CANCEL");
                            context.sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent("action_pay");
                            intent.putExtra("status", "FAIL");
                            context.sendBroadcast(intent);
                        }
                    }
                });
            }
        });
    }

    /*剪贴板*/
    @JavascriptInterface
    public void call_clipboard_andriod() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the first clip item is read. A null manager, an empty clip or an item with
                // no text leaves the page without any call_clipboard_back call.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // 如果剪切板为空, 不回调
                if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() > 0) {
                    CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
                    // 数据为空时不回调
                    if (!TextUtils.isEmpty(text)) {
                        agentWeb.getJsAccessEntrace().quickCallJs("call_clipboard_back", text.toString());
                    }
                }
            }
        });
    }

    /**
     * Sums file sizes in bytes recursively. A path that is not a readable directory makes
     * listFiles return null and counts as 0, as does an empty directory.
     */
    private long getDirSize(File file) {
        File[] children = file.listFiles();
        long size = 0;
        if (children == null) {
            return 0;
        }
        for (int i = 0; i < children.length; i++) {
            //目录递归计算，文件直接取大小（字节）
            size += children[i].isDirectory() ? getDirSize(children[i]) : children[i].length();
        }
        return size;
    }

    /**
     * Divides by 1024 until the next unit would fall below 1, then rounds to two places half-up.
     * For example, 500 gives "500B", 1536 gives 1.5 KB and "1.50KB", and 5,242,880 gives "5.00MB".
     */
    private String formatSize(long size) {
        double kiloByte = size / 1024.0;
        if (kiloByte < 1) {
            // Below 1024 bytes the raw count is returned with no decimals.
            return size + "B";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Going through Double.toString gives BigDecimal the short decimal form, so rounding
            // acts on the printed value rather than on the exact binary double.
            return new BigDecimal(Double.toString(kiloByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return new BigDecimal(Double.toString(megaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        double teraByte = gigaByte / 1024;
        if (teraByte < 1) {
            return new BigDecimal(Double.toString(gigaByte)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
        }
        return new BigDecimal(teraByte).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
    }

    /**
     * Deletes every file under path recursively but leaves the directories themselves in place,
     * including path. A null, missing or non-directory path is ignored.
     */
    private void deleteDirectory(File path) {
        if (path == null) {
            return;
        }
        if (path.exists() && path.isDirectory()) {
            File[] fileArray = path.listFiles();
            for (File f : fileArray) {
                if (f.isFile()) {
                    f.delete();
                } else if (f.isDirectory()) {
                    deleteDirectory(f);
                }
            }
        }
    }

    /**
     * Shared by the fingerprint match callbacks. It reports "1" or "0" to
     * verifyResultByAndroidCallback on the main thread.
     */
    private void notifyVerifyResult(final String result) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (agentWeb != null) {
                    Log.e("TAG", "result: "+result );
                    //向页面发送数据
                    agentWeb.getJsAccessEntrace().quickCallJs("verifyResultByAndroidCallback", result);
                }
            }
        });
    }


    /**
     * Exposed to script so the page can read back the ShareInfo last built by
     * sharingForAndroidBySDK. It is null until a call there has parsed its JSON.
     */
    @JavascriptInterface
    public ShareInfo getShareBean() {
        return shareBean;
    }

    /**
     * 发起微信支付
     *
     * @param json 支付参数
     */
    private void sendWechatPay(String json) {

        /**
         * {
         *    'appid': appId,
         *    'noncestr': nonceStr,
         *    'package': 'Sign=WXPay',
         *    'partnerid': mch_id,
         *    'prepayid': prepay_id,
         *    'timestamp': timeStamp,
         *    'sign': sign
         * }
         */
        PayReq wxPayReq = new PayReq();

        try {
            // Fields are read with optString, so absent keys become empty strings. The JSON keys
            // are lowercase while the PayReq fields are camel case.
            JSONObject object = new JSONObject(json);

            wxPayReq.appId = object.optString("appid");
            wxPayReq.partnerId = object.optString("partnerid");
            wxPayReq.prepayId = object.optString("prepayid");

            // package is taken from the JSON as given and is not fixed to Sign=WXPay here.
            wxPayReq.packageValue = object.optString("package");
            wxPayReq.nonceStr = object.optString("noncestr");
            wxPayReq.timeStamp = object.optString("timestamp");

            Log.e(">>>", "wechatPay: " + object.optString("timestamp"));
            wxPayReq.sign = object.optString("sign");

        } catch (JSONException e) {
            // On malformed JSON the exception is only logged, and the code continues with
            // whichever fields were set before it, the rest staying at their defaults.
            e.printStackTrace();
        }

        // Unlike the login path, the API handle is created and registered with the appid from the
        // payment JSON. Without WeChat installed only a toast appears and no request is sent.
        IWXAPI api = WXAPIFactory.createWXAPI(context, wxPayReq.appId);
        api.registerApp(wxPayReq.appId);
        if (!api.isWXAppInstalled()) {
            //提醒用户没有安装微信
            ToastUtil.show(context, "您未安装微信");
            return;
        }

        Log.e(" ============== ", "wechatPay: " + wxPayReq.toString());

        api.sendReq(wxPayReq);
    }

}
