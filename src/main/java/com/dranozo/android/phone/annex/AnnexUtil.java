/*
 * Moves attachment files in and out of the annex folder and keeps their database rows in step with
 * a note's body. extractAnnexNames turns an HTML body into bare file names, and getAnnexDir
 * supplies the folder; the marker and row-sync methods join the two as dir + name. Reading a Uri
 * goes through open, which treats a missing or file scheme as a plain path and anything else
 * through the content resolver; the copy methods end in copy, which closes both streams.
 */
package com.dranozo.android.phone.annex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import annex.AnnexEntry;

import app.database.DatabaseManager;
import app.http.AnnexFileCrypto;
import app.http.Database;
import app.service.ItemService;

import com.dranozo.entity.Thing;
import com.dranozo.utils.DateTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Attachment files. They lie in the annex folder; a note's body, shown from
 * annexFolder/webedit/edit.html, names them as src='../name'.
 */
public class AnnexUtil {

    public enum AnnexType {
        Image, Link, None
    }

    /** Longest side of an image after compressImageUri. */
    public static final int MAX_IMAGE_SIDE = 1600;
    /**
     * Captures the quoted value of any src or href attribute, with either quote, in any case, with
     * spaces allowed around the equals sign.
     */
    private static final Pattern SRC = Pattern.compile("(?:src|href)\\s*=\\s*['\"]([^'\"]+)['\"]", Pattern.CASE_INSENSITIVE);

    /** The annex folder, ending with a separator; null when it cannot be made. */
    public static String getAnnexDir(Context context) {
        // External app storage is preferred; when it is unavailable the internal files folder is
        // used.
        File base = context.getExternalFilesDir(null);
        File dir = new File(base != null ? base : context.getFilesDir(), "annex");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // The trailing separator lets callers join a name straight on.
        return dir.getAbsolutePath() + File.separator;
    }

    /** The last part of a path or URL, without a query. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        String s = path;
        // Example: '/a/b/pic.png?v=2' is cut to '/a/b/pic.png', then after the last slash to
        // 'pic.png'; a string with no slash is returned whole.
        int q = s.indexOf('?');
        if (q >= 0) {
            s = s.substring(0, q);
        }
        return s.substring(s.lastIndexOf('/') + 1);
    }

    /** The extension without the dot, "" when there is none. */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // Takes the last dot, so 'x.tar.gz' gives 'gz'.
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The src of an annex file as seen from webedit/edit.html. */
    public static String toParentPath(String fileName) {
        return "../" + fileName;
    }

    /** The annex file names that a note's HTML body refers to, each once. */
    public static List<String> extractAnnexNames(String html) {
        List<String> names = new ArrayList<>();
        if (html == null) {
            return names;
        }
        Matcher m = SRC.matcher(html);
        while (m.find()) {
            String src = m.group(1);
            // Only '../' and file: references count as annex files; web links are skipped.
            // Example: src='../a.jpg?t=1' yields 'a.jpg'.
            if (src.startsWith("../") || src.startsWith("file:")) {
                String name = getFileName(src);
                if (!name.isEmpty() && !names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    public static String getFileNameFromUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            // A content Uri's path may not hold a file name, so the display name is asked for
            // first; if the query gives no row, the path's last part is used.
            Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return getFileName(uri.getPath());
    }

    /** A new, unused file path in the annex folder. */
    public static String createAnnexFilePath(Context context, String ext) {
        // A compact timestamp plus eight characters of a random UUID, so two files made in the
        // same moment still differ.
        return getAnnexDir(context) + DateTime.formatCompact(Calendar.getInstance(), false) + "_"
                + UUID.randomUUID().toString().substring(0, 8) + "." + ext;
    }

    public static Uri saveBitmapAsUri(Context context, Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG when the path ends in png, any case; JPEG at quality 90 for everything else.
            bitmap.compress(getFileExtension(path).equalsIgnoreCase("png") ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return Uri.fromFile(new File(path));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap loadBitmap(Context context, Uri uri) {
        try {
            InputStream in = open(context, uri);
            // decodeStream returns null for data it cannot decode; any exception, such as a
            // missing file, also ends in null.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    private static InputStream open(Context context, Uri uri) throws Exception {
        // A Uri without a scheme is treated as a plain file path.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        return context.getContentResolver().openInputStream(uri);
    }

    /**
     * Decrypted views of an encrypted thing's attachments: its files lose their marker until
     * copyAnnexesFromRemark puts it back.
     */
    public static void copyThingAnnexes(Context context, Thing thing) {
        // Only things whose isEncrypt is true are handled; others return at once.
        if (thing == null || !thing.isEncrypt()) {
            return;
        }
        String dir = getAnnexDir(context);
        // Each file is handled on its own, so one failure is logged and the rest still go through.
        for (String name : extractAnnexNames(thing.getRemark())) {
            try {
                AnnexFileCrypto.stripMarkerFromFile(dir + name, dir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Marks the attachments of an encrypted body again. */
    public static void copyAnnexesFromRemark(Context context, String html) {
        String dir = getAnnexDir(context);
        // No encryption check here; every annex name in the given body is processed.
        for (String name : extractAnnexNames(html)) {
            try {
                AnnexFileCrypto.addMarkerToFile(dir + name, dir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Copies a picked or shared file into the annex folder; null on failure. */
    public Uri importUriToAnnex(Context context, Uri uri) {
        String ext = getFileExtension(getFileNameFromUri(context, uri));
        // A source with no extension gets jpg.
        String path = createAnnexFilePath(context, ext.isEmpty() ? "jpg" : ext);
        return copyUriToFile(context, uri, path) ? Uri.fromFile(new File(path)) : null;
    }

    /** Scales a large image file down and saves it over itself. */
    public void compressImageUri(Context context, Uri uri) {
        String path = uri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the size without loading pixels; for an unreadable file the
        // sizes stay -1, so side is at most 1600 and the method returns.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.max(options.outWidth, options.outHeight);
        if (side <= MAX_IMAGE_SIDE) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        // Example: 4000 by 3000 gives scale 0.4, so 1600 by 1200; the aspect ratio is kept and the
        // longest side becomes exactly MAX_IMAGE_SIDE.
        float scale = (float) MAX_IMAGE_SIDE / side;
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        // Written back over the same path, in the format its extension names.
        saveBitmapAsUri(context, small, path);
    }

    public String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("content".equals(uri.getScheme())) {
            // Reads the media store's DATA column; a content Uri without a row gives null, while
            // other schemes give their path.
            Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
            return null;
        }
        return uri.getPath();
    }

    public boolean copyUriToFile(Context context, Uri uri, String path) {
        try {
            InputStream in = open(context, uri);
            // True only when copy finished; any exception from opening or copying gives false.
            boolean ok = copy(in, new FileOutputStream(path));
            return ok;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean copyFile(String from, String to) {
        try {
            return copy(new FileInputStream(from), new FileOutputStream(to));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int n;
        // Both streams are closed here even when reading or writing throws, so callers need not
        // close them; failure reaches the caller as an exception, never as false.
        try (InputStream src = in; OutputStream dst = out) {
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return true;
    }

    /** Saves the image to the phone's pictures. */
    public boolean saveImageFromUri(Context context, Uri uri) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, getFileName(uri.getPath()));
            // Example: 'IMG.JPG' gives image/jpeg; 'a.png' gives image/png.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + getFileExtension(uri.getPath()).toLowerCase().replace("jpg", "jpeg"));
            // The gallery entry is created first and the bytes are copied into its output stream;
            // a failed insert returns false.
            Uri target = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            return target != null && copy(open(context, uri), context.getContentResolver().openOutputStream(target));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Deletes the files of the annex folder that no attachment row names (webedit/ stays). */
    public void cleanUnusedAnnexFiles(Context context) {
        String dir = getAnnexDir(context);
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return;
        }
        Set<String> used = new HashSet<>();
        // A failed query returns before anything is deleted, rather than treating every file as
        // unused.
        Cursor c = DatabaseManager.getInstance().query("select FileName from tbAnnexFile;");
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            // Names are compared in lower case, so a row for 'A.JPG' keeps the file 'a.jpg'.
            used.add(c.getString(0).toLowerCase());
        }
        c.close();
        for (File f : files) {
            // Only regular files are candidates, so folders such as webedit survive.
            if (f.isFile() && !used.contains(f.getName().toLowerCase())) {
                f.delete();
            }
        }
    }

    /**
     * Brings the thing's attachment rows in line with its body: files it names get a row (to
     * upload); on an edit, rows it no longer names go and changed files are uploaded again.
     */
    public void syncThingAnnexes(Context context, Thing thing, boolean isEdit) {
        String dir = getAnnexDir(context);
        if (dir == null) {
            return;
        }
        // Names are taken from the body after decodeMarkedString, so the body is scanned in its
        // decoded form.
        List<String> names = extractAnnexNames(AnnexFileCrypto.decodeMarkedString(thing.getRemark()));
        ItemService items = new ItemService();
        for (AnnexEntry entry : ItemService.loadItemsOf(thing.getThingId(), thing.getRecurId())) {
            File file = new File(dir + entry.getFileName());
            // remove both tests and strikes the name, so after this loop names holds only files
            // with no row yet. Example: body names a.jpg and b.jpg, rows exist for a.jpg and
            // c.jpg; on an edit c's row is deleted and b gets a new row below.
            if (!names.remove(entry.getFileName())) {
                // On a new thing, rows the body does not name are kept.
                if (isEdit) {
                    DatabaseManager.getInstance().delete("tbAnnexFile", "FileId=?", new String[]{entry.getFileId()});
                }
            } else if (isEdit && file.exists() && entry.getLastModify() != null
                    && file.lastModified() > entry.getLastModify().getTimeInMillis() + 1000) {
                // A file more than one second newer than its row counts as changed, and the row is
                // saved again with the file's time.
                entry.setLastModify(utc(file.lastModified()));
                DateTime.toUtc(entry.getCreateTime());
                items.saveItem(entry, false);
            }
        }
        for (String name : names) {
            File file = new File(dir + name);
            // Names whose file is missing get no row.
            if (!file.exists()) {
                continue;
            }
            AnnexEntry entry = new AnnexEntry();
            entry.setFileId(Database.newId());
            entry.setThingId(thing.getThingId());
            entry.setRecurId(thing.getRecurId());
            entry.setFileName(name);
            entry.setLastModify(utc(file.lastModified()));
            entry.setCreateTime(DateTime.nowUtc());
            items.saveItem(entry, false);
        }
    }

    private static Calendar utc(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Returns what DateTime.toUtc gives for the file time.
        return DateTime.toUtc(c);
    }
}
