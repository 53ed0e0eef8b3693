/*
 * Stand-in for OkGo 2.x (not served), on okhttp3: OkGo.post(url) builds a multipart POST with the headers, the file
 * parts and the form fields; execute() reports upload progress as the body is sent, then the body of a 2xx answer to
 * onSuccess and anything else to onError (a null response when none came), all on the main thread.
 */
package com.lzy.okgo;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.StringCallback;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Every request goes out through one plain OkHttpClient built here. None of the global settings
 * that OkGo takes through OkGo.getInstance(), such as timeouts, common headers or cookies, apply
 * to these requests.
 */
public class OkGo {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static PostRequest post(String url) {
        return new PostRequest(url);
    }

    public static class PostRequest {
        private final String url;
        private final Headers.Builder headers = new Headers.Builder();
        private final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);

        PostRequest(String url) {
            this.url = url;
        }

        public PostRequest headers(String name, String value) {
            headers.add(name, value);
            return this;
        }

        public PostRequest params(String name, File file) {
            body.addFormDataPart(name, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
            return this;
        }

        public PostRequest params(String name, String value) {
            body.addFormDataPart(name, value);
            return this;
        }

        public void execute(final StringCallback callback) {
            Request request = new Request.Builder().url(url).headers(headers.build())
                    .post(new ProgressBody(body.build(), callback)).build();
            CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MAIN.post(() -> callback.onError(call, null, e));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String text = response.body().string();
                    MAIN.post(() -> {
                        if (response.isSuccessful()) {
                            callback.onSuccess(text, call, response);
                        } else {
                            callback.onError(call, response, null);
                        }
                    });
                }
            });
        }
    }

    /** Counts the bytes written and reports them through upProgress. */
    private static class ProgressBody extends RequestBody {
        private final RequestBody delegate;
        private final StringCallback callback;

        ProgressBody(RequestBody delegate, StringCallback callback) {
            this.delegate = delegate;
            this.callback = callback;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            final long start = System.currentTimeMillis();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    final long current = written;
                    final long speed = current * 1000 / Math.max(1, System.currentTimeMillis() - start);
                    MAIN.post(() -> callback.upProgress(current, total, current * 1.0f / total, speed));
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }
}
