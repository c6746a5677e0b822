/*
 * Runs HTTP requests against the server, either directly or on a new thread through send, which
 * posts the outcome to an Android Handler as a Message. Every request goes through open, which
 * redirects the URL with toServer, sets timeouts and writes any body. read or download then check
 * the status through body, which accepts only HTTP 200. Form parameters are built by form, and
 * uploads read the whole file into memory first. The network checks query ConnectivityManager.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.dranozo.utils.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The app's HTTP client over HttpURLConnection. Parameters go as an url-encoded form; a file is the
 * body of its upload, its parameters and its name (fname) in the query string.
 * post(url, params, handler) hands the server's reply to onFailure (what 0) and a transport or
 * server error to onSuccess (what 1), as the account and sync callers read it; request() hands
 * them the usual way round. Downloads report through onDownloadSuccess / onDownloadFail.
 */
public class CloudClient {

    /** The code's server; the system property server.url points it elsewhere, e.g. at a server on this machine. */
    public static final String SERVER = "https://www.sync-service.example";

    public static String toServer(String url) {
        String server = System.getProperty("server.url");
        // Only URLs that start with SERVER are rewritten; with server.url set to X, SERVER + "/a"
        // becomes X + "/a". Any other URL, or an unset or empty property, leaves the URL
        // unchanged.
        return server == null || server.isEmpty() || !url.startsWith(SERVER) ? url : server + url.substring(SERVER.length());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /** A silent update check runs only on a network that is not metered. */
    public static boolean isAutoCheckAllowed(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both checks must pass, so a connected but metered network gives false.
        return isNetworkAvailable(context) && !cm.isActiveNetworkMetered();
    }

    public static void post(final String url, final Map<String, ?> params, final HttpHandler handler) {
        send(handler, 0, 1, new Call() {
            public String run() throws Exception {
                return post(url, params);
            }
        });
    }

    public static String post(String url, Map<String, ?> params) throws Exception {
        // Runs synchronously. It throws on a non-200 status or an I/O failure and returns the body
        // decoded as UTF-8.
        return read(open(url, "POST", form(params).getBytes("UTF-8"), "application/x-www-form-urlencoded"));
    }

    public static void request(final String url, final Map<String, ?> params, final HttpHandler handler) {
        send(handler, 1, 0, new Call() {
            public String run() throws Exception {
                // A null map sends a plain GET with no body; otherwise the parameters go as a form
                // POST.
                return params == null ? read(open(url, "GET", null, null)) : post(url, params);
            }
        });
    }

    /** Writes the reply to destPath: "1", or "0" when the server has no such file. */
    public String download(String url, Map<String, String> params, String destPath) throws Exception {
        HttpURLConnection conn = open(url, "POST", form(params).getBytes("UTF-8"), "application/x-www-form-urlencoded");
        // The 404 check comes before any file is touched, so the destination stays as it was.
        if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            return "0";
        }
        File dest = new File(destPath);
        // The body is written to a ".down" file next to the destination and renamed over it only
        // after a full copy. A failed transfer therefore leaves no partial file at destPath, and
        // any status other than 200 or 404 throws from body.
        File tmp = new File(destPath + ".down");
        try (InputStream in = body(conn); OutputStream out = new FileOutputStream(tmp)) {
            copy(in, out);
        }
        if (!tmp.renameTo(dest)) {
            throw new IOException("cannot write " + destPath);
        }
        return "1";
    }

    public void downloadAsync(final String url, final Map<String, String> params, final String destPath, HttpHandler handler) {
        // The reply, "1" or "0", arrives as what 2, and errors arrive as what 3.
        send(handler, 2, 3, new Call() {
            public String run() throws Exception {
                return download(url, params, destPath);
            }
        });
    }

    public String upload(String url, Map<String, String> params, File file) throws Exception {
        String query = form(params);
        // fname comes after any form parameters; for example, params {a=1} and a file "x y.txt"
        // give "a=1&fname=x+y.txt".
        query += (query.isEmpty() ? "" : "&") + "fname=" + URLEncoder.encode(file.getName(), "UTF-8");
        byte[] data;
        // The whole file is held in memory before the connection opens, so its size is bounded by
        // the heap.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            data = out.toByteArray();
        }
        return read(open(url + "?" + query, "POST", data, "application/octet-stream"));
    }

    public void uploadFile(final String url, final File file, HttpHandler handler) {
        // Success arrives as what 1 and errors as what 0, as in request. No extra parameters are
        // sent.
        send(handler, 1, 0, new Call() {
            public String run() throws Exception {
                return upload(url, null, file);
            }
        });
    }

    private interface Call {
        String run() throws Exception;
    }

    /** Runs the call off the main thread and hands its reply to what, its error to errorWhat. */
    private static void send(final HttpHandler handler, final int what, final int errorWhat, final Call call) {
        new Thread() {
            @Override
            public void run() {
                // The Message comes from the handler, so it is delivered on that handler's thread.
                // obj carries either the reply string or the exception's message.
                Message msg = handler.obtainMessage();
                try {
                    msg.obj = call.run();
                    msg.what = what;
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null".
                    msg.obj = String.valueOf(e.getMessage());
                    msg.what = errorWhat;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    private static HttpURLConnection open(String url, String method, byte[] data, String type) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(toServer(url)).openConnection();
        // Allows 15 seconds to connect and 30 seconds for each read.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod(method);
        // Only a request with a body sets doOutput and Content-Type, and both must be set before
        // getOutputStream starts sending.
        if (data != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", type);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
        }
        return conn;
    }

    private static InputStream body(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // Any status other than 200 becomes an IOException naming the code, for example "HTTP
        // 500".
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code);
        }
        return conn.getInputStream();
    }

    private static String read(HttpURLConnection conn) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = body(conn)) {
            copy(in, out);
        }
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }

    private static String form(Map<String, ?> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                // Entries are joined with '&' in the map's iteration order, and keys and values
                // are URL-encoded as UTF-8. A null value becomes "null", and {user=a b} gives
                // "user=a+b"; a null or empty map gives "".
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
