/*
 * Sends one HTTP request per call on a new thread and hands the outcome to the main looper, so
 * callbacks always run on the UI thread. The JsonCallback form wraps the BytesCallback form and
 * parses the body as UTF-8 JSON. Only status 200–299 counts as success. Other statuses, exceptions
 * and JSON errors reach onError as text, and each request ends in exactly one of onResponse or
 * onError.
 */
package cn.norrovia.utils;

import android.os.Handler;
import android.os.Looper;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP请求：在后台线程发送，结果回到UI线程
 */
public class HttpClient {

    /**
     * 15000 ms, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 15 * 1000;

    public enum Method {
        GET, POST
    }

    /**
     * Immutable description of a request; params go into the URL, and body is sent only for POST.
     */
    public static class Request {
        private final String url;
        private final Map<String, String> headers;
        private final Map<String, String> params;
        private final byte[] body;
        private final Method method;

        /**
         * @param params 附加在url上的查询参数
         */
        public Request(String url, Map<String, String> headers, Map<String, String> params, Method method) {
            // No body, so a POST built this way sends only headers and query parameters.
            this(url, headers, params, null, method);
        }

        public Request(String url, Map<String, String> headers, byte[] body, Method method) {
            this(url, headers, null, body, method);
        }

        private Request(String url, Map<String, String> headers, Map<String, String> params, byte[] body, Method method) {
            this.url = url;
            this.headers = headers;
            this.params = params;
            this.body = body;
            this.method = method;
        }
    }

    public static class Callbacks {
        public interface BytesCallback {
            void onResponse(byte[] data);

            void onError(String err);
        }

        public interface JsonCallback {
            void onResponse(JsonValue data);

            void onError(String err);
        }
    }

    public static void send(final Request request, final Callbacks.JsonCallback callback) {
        send(request, new Callbacks.BytesCallback() {
            @Override
            public void onResponse(byte[] data) {
                JsonValue json;
                try {
                    // A body that is not valid JSON turns a successful response into onError, so
                    // onResponse never sees a partial result.
                    json = Json.parse(new String(data, "UTF-8"));
                } catch (Exception e) {
                    callback.onError("json错误:" + e.getMessage());
                    return;
                }
                callback.onResponse(json);
            }

            @Override
            public void onError(String err) {
                callback.onError(err);
            }
        });
    }

    public static void send(final Request request, final Callbacks.BytesCallback callback) {
        // Created on the calling thread but bound to the main looper, so results arrive on the UI
        // thread whatever thread called send.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = null;
                String err;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(buildUrl(request)).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod(request.method.name());
                    if (request.headers != null) {
                        for (Map.Entry<String, String> header : request.headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // A GET never writes a body even when one was given; setDoOutput must come
                    // before getOutputStream.
                    if (request.method == Method.POST && request.body != null) {
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(request.body);
                        out.close();
                    }
                    int status = connection.getResponseCode();
                    // Integer division maps 200–299 to 2, so 204 is success, while 304 or 404 is
                    // an error with no data.
                    if (status / 100 == 2) {
                        data = readAll(connection.getInputStream());
                        err = null;
                    } else {
                        err = "http status " + status;
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // Any exception, such as a timeout or a bad URL, is reported through its
                    // toString text.
                    err = e.toString();
                }
                // Copied into final locals so the posted Runnable can capture them.
                final byte[] response = data;
                final String error = err;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            callback.onResponse(response);
                        } else {
                            callback.onError(error);
                        }
                    }
                });
            }
        }).start();
    }

    private static String buildUrl(Request request) throws Exception {
        // Example: url "/save" with params a=x and b=y gives "/save?a=x&b=y". A url already
        // holding '?' gets '&' before its first pair. Keys and values are form-encoded, so a space
        // becomes '+', and pair order follows the map's iteration order.
        StringBuilder url = new StringBuilder(request.url);
        if (request.params != null) {
            for (Map.Entry<String, String> param : request.params.entrySet()) {
                url.append(url.indexOf("?") < 0 ? '?' : '&')
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return url.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies in 4096-byte chunks until read returns -1 at the end of the stream, then closes
        // the input.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
