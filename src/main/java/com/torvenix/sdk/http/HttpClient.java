/*
 * Runs GET and POST requests on a shared thread pool and delivers every outcome through a
 * main-thread handler, so callbacks may touch the UI. get appends the encoded parameters to the
 * URL and post sends them as a form body. Both go through request, which chooses string or file
 * output from the callback's type. A non-2xx code or a thrown exception becomes onFailure with the
 * HTTP code or -1. Success carries the body string or the saved File.
 */
package com.torvenix.sdk.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求：在后台线程执行，在主线程回调
 */
public class HttpClient {

    /**
     * Applies the same limit, in milliseconds, to connecting and to each read, so a download that
     * receives no data for 15 s fails.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * A cached pool starts a new thread when none is idle, so requests run side by side instead of
     * queueing.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** GET：参数拼接为查询串 */
    public static void get(String url, Map<String, String> params, HttpCallbacks.ResponseCallback callback) {
        String query = encode(params);
        // Joins with & when the URL already has a query: "a?x=1" with {y: 2} gives "a?x=1&y=2".
        // With no parameters, the URL is left unchanged.
        request(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, null, callback);
    }

    /** POST：参数以表单提交 */
    public static void post(String url, Map<String, String> params, HttpCallbacks.ResponseCallback callback) {
        // A null or empty map still yields a non-null empty form, so the request goes out as a
        // POST with an empty body.
        request(url, encode(params), callback);
    }

    private static void request(final String url, final String form, final HttpCallbacks.ResponseCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    // A null form marks a GET. Only a POST writes a body, and the body's stream is
                    // closed before the response code is read.
                    if (form != null) {
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(form.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    final int code = conn.getResponseCode();
                    // Integer division checks the status class: 204 gives 2 and passes, while 304
                    // gives 3 and fails with the status line as the message.
                    if (code / 100 != 2) {
                        // The message here is never null, and a non-null message is what answer
                        // treats as failure.
                        answer(callback, code, "HTTP " + code + " " + conn.getResponseMessage(), null);
                        return;
                    }
                    try (InputStream in = conn.getInputStream()) {
                        // The callback's type, not the URL, decides whether the body goes to a
                        // file or to memory.
                        if (callback instanceof HttpCallbacks.FileDownloadCallback) {
                            HttpCallbacks.FileDownloadCallback download = (HttpCallbacks.FileDownloadCallback) callback;
                            File file = new File(download.dir, download.fileName);
                            // An existing file is overwritten. If the copy fails partway, the
                            // partial file stays on disk and onFailure with -1 is sent.
                            try (OutputStream out = new FileOutputStream(file)) {
                                copy(in, out);
                            }
                            answer(callback, 0, null, file);
                        } else {
                            ByteArrayOutputStream body = new ByteArrayOutputStream();
                            copy(in, body);
                            // Decoded as UTF-8 regardless of the charset the server declares.
                            answer(callback, 0, null, body.toString("UTF-8"));
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a timeout or a missing target directory, becomes
                    // code -1 with the exception text as the message.
                    answer(callback, -1, e.toString(), null);
                } finally {
                    if (conn != null) {
                        // Runs on every path, including the early return for a non-2xx code.
                        conn.disconnect();
                    }
                }
            }
        });
    }

    /**
     * A non-null msg signals failure, so success must pass msg as null. code is ignored on
     * success, and response is ignored on failure.
     */
    private static void answer(final HttpCallbacks.ResponseCallback callback, final int code, final String msg,
                               final Object response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (msg != null) {
                    callback.onFailure(code, msg);
                } else {
                    callback.onSuccess(response);
                }
            }
        });
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Neither stream is closed here; the callers'
     * try-with-resources close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Builds key=value pairs joined by &, with both parts URL-encoded as UTF-8, so a space becomes
     * +. Pairs follow the map's iteration order, and a null map gives an empty string.
     */
    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                try {
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                } catch (IOException e) {
                    // URLEncoder declares an encoding exception even for UTF-8; this rethrows it
                    // unchecked so callers need no throws clause.
                    throw new IllegalStateException(e);
                }
            }
        }
        return sb.toString();
    }
}
