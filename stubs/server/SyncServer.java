/*
 * Stand-in for the app's server, which cannot be had here: a small HTTP server on loopback with the
 * endpoints the app calls (ConfigCenter's URLs, pointed here by the system property server.url).
 * - account (a sign-in stand-in): register, e-mail exists, verify (login), sync verify; it keeps the
 *   accounts registered with it and grants no paid time (every end date is "null", no end date);
 * - sync: keeps each user's rows as uploaded and returns to a device what the other devices of the
 *   same user sent since its last sync; attachments: list, upload and download per user;
 * - order and prices (a billing stand-in): prices from files/prices.txt, and every order is refused
 *   (unpaid);
 * - update XML and holiday file from files/, crash upload.
 * State lives in memory. Run: java stubs/server/SyncServer.java [port] [files folder]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SyncServer {
    /** The tables in the order the app exports and imports them, with the columns that key a row. */
    static final String[][] TABLES = {{"tbDoInfo", "DoId"}, {"tbTag", "TagId"}, {"tbThing", "ThingId", "RecurId"},
            {"tbTagThing", "ThingId", "TagId"}, {"tbAlarm", "AlarmId"}, {"tbUserConfig", "UKey"}};

    static class Row {
        String text, device, stamp;
    }

    static class Annex {
        String fileId, thingId, recurId, fileName, lastModify, createTime, stamp;
        byte[] data;
    }

    final File files;
    final Map<String, String> passwords = new HashMap<>();
    /** user -> table -> key -> row, and user -> table -> column line. */
    final Map<String, Map<String, Map<String, Row>>> rows = new HashMap<>();
    final Map<String, Map<String, String>> columns = new HashMap<>();
    /** sync token (user and password, encrypted by the app) -> file name -> attachment. */
    final Map<String, Map<String, Annex>> annexes = new HashMap<>();
    public final List<byte[]> crashes = new ArrayList<>();
    private String lastStamp = "";
    private HttpServer http;

    public SyncServer(File files) {
        this.files = files;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        SyncServer server = new SyncServer(new File(args.length > 1 ? args[1] : "stubs/server/files"));
        server.start(port);
        System.out.println("server on http://127.0.0.1:" + server.port());
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        boolean isForm = !path.endsWith("UploadFile2.ashx") && !path.endsWith("AndroidCrash.aspx");
        if (isForm) p.putAll(form(new String(body, StandardCharsets.UTF_8)));
        int status = 200;
        byte[] reply;
        switch (path) {
            case "/Account/UserRegist.ashx":
                reply = text(register(p));
                break;
            case "/Account/UserVerify.ashx":
                reply = text(!p.containsKey("em") || !passwords.containsKey(p.get("em")) ? "-1"
                        : !passwords.get(p.get("em")).equals(p.get("pw")) ? "-5" : "1&null&" + stamp());
                break;
            case "/Sync/UserSyncVerify106.ashx":
                reply = text(passwords.containsKey(p.get("em")) ? "1&null" : "-5");
                break;
            case "/Sync/UserSync5.ashx":
                reply = text(sync(p));
                break;
            case "/AnnexSync/GetDownLoadFiles.ashx":
                reply = text(listAnnexes(p.get("u"), p.get("beginTime")));
                break;
            case "/AnnexSync/UploadFile2.ashx":
                reply = text(uploadAnnex(p, body));
                break;
            case "/AnnexSync/GetFile2.ashx": {
                Annex a = annexes.getOrDefault(p.get("u"), new HashMap<>()).get(p.get("fname"));
                reply = a == null ? text("0") : a.data;
                status = a == null ? 404 : 200;
                break;
            }
            case "/Order/WxGetOrder.ashx":
                status = 402;
                reply = text("unpaid: no order can be placed here");
                break;
            case "/Order/GetPrice190.ashx":
                reply = file("prices.txt");
                break;
            case "/SysUpdate/AndroidPhone/UpdateServer.xml":
                reply = file("UpdateServer.xml");
                break;
            case "/SysUpdate/NationalHoliday.txt":
                reply = file("NationalHoliday.txt");
                break;
            case "/Error/AndroidCrash.aspx":
                crashes.add(body);
                reply = text("1");
                break;
            default:
                reply = null;
        }
        if (reply == null) {
            status = 404;
            reply = text("not found");
        }
        ex.sendResponseHeaders(status, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    private String register(Map<String, String> p) {
        String email = p.get("em");
        if ("email".equals(p.get("t"))) {
            return passwords.containsKey(email) ? "1" : "0";
        }
        if (email == null || email.isEmpty() || p.get("pw") == null) return "-1";
        if (passwords.containsKey(email)) return "-2";
        passwords.put(email, p.get("pw"));
        return "1";
    }

    /** Stores what the device sent, then answers "code&serverTime" and what the user's other devices sent since t. */
    private String sync(Map<String, String> p) {
        String user = p.get("u"), device = p.get("d"), since = p.getOrDefault("t", "");
        if (user == null || !passwords.containsKey(user) || !passwords.get(user).equals(p.get("p"))) return "-5";
        Map<String, Map<String, Row>> tables = rows.computeIfAbsent(user, k -> new HashMap<>());
        Map<String, String> cols = columns.computeIfAbsent(user, k -> new HashMap<>());
        String now = stamp();
        String table = null;
        String[] keys = null;
        for (String line : p.getOrDefault("data", "").split("\r\n")) {
            if (line.isEmpty() || line.equals("add:") || line.equals("edit:")) continue;
            if (line.startsWith("@tt.")) {
                table = line.substring(4);
                keys = null;
            } else if (keys == null) {
                keys = line.split(",");
                cols.put(table, line);
            } else if (keyColumns(table) != null) {
                String[] values = line.split(",", -1);
                Row row = new Row();
                row.text = line;
                row.device = device;
                row.stamp = now;
                String key = key(keyColumns(table), keys, values);
                if (table.equals("tbDoInfo")) {
                    key = device + "/" + key;
                    forget(tables, value(keys, values, "DoTable"), value(keys, values, "DoUId"), value(keys, values, "DoRId"));
                    // DoTime is kept as a date-time, so it goes back in the form of the app's rows, yyyy-MM-ddTHH:mm:ss
                    for (int i = 0; i < keys.length && i < values.length; i++) {
                        if (keys[i].equalsIgnoreCase("DoTime")) values[i] = values[i].replace(' ', 'T');
                    }
                    row.text = String.join(",", values);
                }
                tables.computeIfAbsent(table, k -> new LinkedHashMap<>()).put(key, row);
            }
        }
        StringBuilder out = new StringBuilder();
        for (String[] t : TABLES) {
            StringBuilder part = new StringBuilder();
            for (Row row : tables.getOrDefault(t[0], new HashMap<>()).values()) {
                if (!row.device.equals(device) && row.stamp.compareTo(since) > 0) part.append(row.text).append("\r\n");
            }
            if (part.length() > 0) out.append("@tt.").append(t[0]).append("\r\n").append(cols.get(t[0])).append("\r\n").append(part);
        }
        return (out.length() > 0 ? "1&" : "0&") + now + "\r\n" + out;
    }

    /** A row deleted on one device is no longer handed to devices that sync later. */
    private void forget(Map<String, Map<String, Row>> tables, String table, String id, String rid) {
        String[] k = keyColumns(table);
        if (k == null || !tables.containsKey(table)) return;
        tables.get(table).remove(k.length > 1 ? id + "," + rid : id);
    }

    private static String[] keyColumns(String table) {
        for (String[] t : TABLES) {
            if (t[0].equalsIgnoreCase(table)) return Arrays.copyOfRange(t, 1, t.length);
        }
        return null;
    }

    private static String key(String[] keyCols, String[] cols, String[] values) {
        StringBuilder sb = new StringBuilder();
        for (String k : keyCols) sb.append(sb.length() > 0 ? "," : "").append(value(cols, values, k));
        return sb.toString();
    }

    private static String value(String[] cols, String[] values, String name) {
        for (int i = 0; i < cols.length; i++) {
            if (cols[i].equalsIgnoreCase(name)) return i < values.length ? values[i] : "";
        }
        return "";
    }

    private String uploadAnnex(Map<String, String> p, byte[] data) {
        if (p.get("u") == null || p.get("fileId") == null) return "-1";
        Annex a = new Annex();
        a.fileId = p.get("fileId");
        a.thingId = p.get("tid");
        a.recurId = p.get("rid");
        a.createTime = p.get("ctime");
        a.lastModify = p.get("fileLastModify");
        a.fileName = p.get("fname") != null ? p.get("fname") : p.get("fileName");
        if (a.fileName == null) a.fileName = a.fileId;
        a.stamp = utcNow();
        a.data = data;
        annexes.computeIfAbsent(p.get("u"), k -> new LinkedHashMap<>()).put(a.fileName, a);
        return "1";
    }

    /** The user's attachments uploaded after beginTime, a line each, the lines joined by the text \r\n; "0" for none. */
    private String listAnnexes(String token, String beginTime) {
        StringBuilder sb = new StringBuilder();
        for (Annex a : annexes.getOrDefault(token, new HashMap<>()).values()) {
            if (beginTime != null && a.stamp.compareTo(beginTime) < 0) continue;
            if (sb.length() > 0) sb.append("\\r\\n");
            sb.append(String.join(",", a.fileId, a.thingId, a.recurId, a.fileName, a.lastModify, a.createTime));
        }
        return sb.length() == 0 ? "0" : sb.toString();
    }

    /** The server's time for sync: strictly increasing, so each sync's rows tell apart from the next. */
    private String stamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        long t = System.currentTimeMillis();
        String s = f.format(new Date(t));
        while (s.compareTo(lastStamp) <= 0) s = f.format(new Date(++t));
        return lastStamp = s;
    }

    private static String utcNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private byte[] file(String name) throws IOException {
        File f = new File(files, name);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
