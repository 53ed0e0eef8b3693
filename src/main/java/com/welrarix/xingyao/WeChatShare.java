/*
 * Shares web pages and Base64 images to WeChat through its OpenSDK. For a web page, DialogHelper's
 * scene picker passes the choice to ShareCallback, which starts WebpageShareRunnable on a new
 * thread. That runnable downloads the thumbnail, decodes it with sampling, compresses it and sends
 * the request. shareImage runs the same decode, compress and send steps on its own thread,
 * starting from Base64 bytes. Both paths register the app id before sending and post a toast to
 * the main thread when WeChat is not installed.
 */
package com.welrarix.xingyao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WeChatShare {
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    Context context;

    public WeChatShare(Context context) {
        this.context = context;
    }

    final String generateTransaction(String type) {
        // Appends the current millisecond time to the type, so "img" gives "img" followed by the
        // digits; a null type gives the digits alone.
        return type == null ? String.valueOf(System.currentTimeMillis()) : (type + System.currentTimeMillis());
    }

    /**
     * 网页分享
     */
    public void shareWebpage(ShareInfo shareInfo) {
        DialogHelper.DialogBuilder shareDialog = new DialogHelper.DialogBuilder(context);
        shareDialog.setOnSceneSelectListener(new ShareCallback(this, shareInfo));
        shareDialog.build();
        shareDialog.show();
    }

    public void shareImage(final String base64Image, final int scene) {
        // The decode, compression and send all run on this new thread; the not-installed toast is
        // posted back to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Besides being non-empty, base64Image must contain a comma, as after a data URI
                // header. Only the text between the first and second comma is decoded, and with no
                // comma the index [1] throws.
                if (TextUtils.isEmpty(base64Image)) {
                    ToastUtil.show(context, "图片格式错误");
                    return;
                }

                //微信图片分享
                byte[] bytes = Base64.decode(base64Image.split(",")[1], Base64.DEFAULT);
                WXImageObject imageObject = new WXImageObject(bytes);
                WXMediaMessage message = new WXMediaMessage(imageObject);
                // The full bytes go into the image object, while the thumbnail is a sampled decode
                // near 200 by 200, compressed toward 32000 bytes.
                Bitmap sampledBitmap = decodeSampledBitmap(bytes, 200, 200);
                message.thumbData = compressToLimit(sampledBitmap, 32000);

                //构造请求，包含消息对象以及发送场景（好友或朋友圈）
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = generateTransaction("img");
                req.message = message;
                // Scene 0 sends to a chat; any other value posts to the timeline.
                if (scene == 0)
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                else
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;

                //发送消息
                IWXAPI wxapi = WXAPIFactory.createWXAPI(context, WX_APP_ID);
                wxapi.registerApp(WX_APP_ID);
                if (!wxapi.isWXAppInstalled()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.show(context, "您未安装微信");
                        }
                    });
                    return;
                }
                wxapi.sendReq(req);
            }
        }).start();
    }

    /**
     * Null data, or data that does not decode, falls back to the app logo, decoded without sampling.
     */
    public Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
        //如果未指定封面，用默认图标作为封面
        if (data == null) {
            return BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_logo);
        }
        // 首先不加载图片,仅获取图片尺寸
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 当inJustDecodeBounds设为true时,不会加载图片仅获取图片尺寸信息
        options.inJustDecodeBounds = true;
        // 此时仅会将图片信息会保存至options对象内,decode方法不会返回bitmap对象
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // 计算合适的压缩尺寸
        options = setSampleSize(options, reqWidth, reqHeight);
        // 当inJustDecodeBounds设为false时,BitmapFactory.decode...就会返回图片对象了
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // 不是图片的数据解不出来，同样用默认图标
        return bitmap != null ? bitmap : BitmapFactory.decodeResource(context.getResources(), R.mipmap.app_logo);
    }

    private BitmapFactory.Options setSampleSize(BitmapFactory.Options options,
                                                int reqWidth, int reqHeight) {
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        // Clearing inJustDecodeBounds makes the second decode in decodeSampledBitmap return pixels
        // instead of only the size.
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Picks the largest power of two not above the smaller of the two size ratios, and never below
     * 1. For example, 1000x800 requested at 200x200 gives ratios 5 and 4, so the size grows 1, 2,
     * 4 and stops, decoding at 250x200. If the bounds pass failed, outWidth is -1, the ratio is
     * negative and 1 is returned.
     */
    private int calculateSampleSize(int width, int height,
                                    int reqWidth, int reqHeight) {
        float sampleSize = 1.0F;
        double ratio = Math.min((double) width / reqWidth, (double) height / reqHeight);
        while (sampleSize * 2.0F <= ratio) {
            sampleSize *= 2.0F;
        }
        return (int) sampleSize;
    }

    /**
     * 压缩图片至limit以下,返回byte数组
     */
    public byte[] compressToLimit(Bitmap bitmap, int limit) {
        // Starts at JPEG quality 50 and, while the output exceeds limit, re-encodes at 50, 48, 46
        // and so on down to 2. The last result is returned even if it is still above limit.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 50;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.toByteArray().length > limit && quality > 0) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 2;
        }
        return baos.toByteArray();
    }

    /**
     * A non-200 response or an I/O error leaves is null; readStream then returns null, which
     * decodeSampledBitmap turns into the app logo.
     */
    public byte[] downloadBytes(String thumbUrl) {
        InputStream is = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(thumbUrl).openConnection();
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return readStream(is);
    }

    /**
     * Copies the stream byte by byte into memory and closes it; any exception, a null stream
     * included, yields null.
     */
    public byte[] readStream(InputStream is) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) {
                baos.write(b);
            }
            is.close();
            baos.close();
            return baos.toByteArray();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * Static, so it keeps explicit references to the WeChatShare and the ShareInfo instead of an
     * outer instance.
     */
    static class ShareCallback implements DialogHelper.SceneSelectListener {
        final WeChatShare wechatShare;
        final ShareInfo info;

        ShareCallback(WeChatShare wechatShare, ShareInfo info) {
            this.wechatShare = wechatShare;
            this.info = info;
        }

        @Override
        public void onSceneSelected(int scene) {
            new Thread(new WebpageShareRunnable(this, scene)).start();
        }
    }

    static class WebpageShareRunnable implements Runnable {
        final ShareCallback shareCallback;
        final int scene;

        WebpageShareRunnable(ShareCallback shareCallback, int scene) {
            this.shareCallback = shareCallback;
            this.scene = scene;
        }

        @Override
        public void run() {
            //微信网页分享
            WXWebpageObject webpageObject = new WXWebpageObject();
            webpageObject.webpageUrl = shareCallback.info.getWebpageUrl();
            WXMediaMessage msg = new WXMediaMessage(webpageObject);
            msg.title = shareCallback.info.getTitle();
            msg.description = shareCallback.info.getDescription();
            // A failed download reaches decodeSampledBitmap as null, so the thumbnail becomes the
            // app logo.
            byte[] bytes = shareCallback.wechatShare.downloadBytes(shareCallback.info.getThumbUrl());
            Bitmap bitmap = shareCallback.wechatShare.decodeSampledBitmap(bytes, 200, 200);
            msg.thumbData = shareCallback.wechatShare.compressToLimit(bitmap, 32000);

            //构造请求，包含消息对象以及发送场景（好友或朋友圈）
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = shareCallback.wechatShare.generateTransaction("webpage");
            req.message = msg;
            if (scene == 0)// 微信好友
                req.scene = SendMessageToWX.Req.WXSceneSession;
            else //朋友圈
                req.scene = SendMessageToWX.Req.WXSceneTimeline;

            //发送消息
            IWXAPI wxapi = WXAPIFactory.createWXAPI(shareCallback.wechatShare.context, WX_APP_ID);
            wxapi.registerApp(WX_APP_ID);
            if (!wxapi.isWXAppInstalled()) {
                // sendReq is skipped, and the toast is posted to the main looper because this runs
                // on a worker thread.
                new Handler(Looper.getMainLooper()).post(new NotInstalledRunnable(this));
                return;
            }
            wxapi.sendReq(req);
        }

        /**
         * Reaches the context through the chain of stored references, since the enclosing classes
         * are static.
         */
        static class NotInstalledRunnable implements Runnable {
            final WebpageShareRunnable parent;

            NotInstalledRunnable(WebpageShareRunnable parent) {
                this.parent = parent;
            }

            @Override
            public void run() {
                ToastUtil.show(parent.shareCallback.wechatShare.context, "您未安装微信");
            }
        }
    }
}
