/*
 * Collects the app's sharing and export helpers on one object with no state. Text shares build a
 * body with buildThingText, buildIndentedText, buildListText or buildHtmlList, add a footer from
 * buildTextFooter or buildHtmlFooter, and pass the result to a system chooser in an ACTION_SEND
 * intent. File shares turn a path into a URI: on API 24 and above they use FileProvider and fall
 * back to getMediaUri when that gives null, and below that they use a file URI. Image helpers draw
 * views, list items or two bitmaps onto one RGB_565 canvas filled with getBackgroundColor or a
 * light/dark constant, and the save methods write JPEGs to the gallery. Other methods start the
 * app's share screens, send a WeChat webpage message, or open the store listing and the configured
 * ask URL.
 */
package app.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.collection.LruCache;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.ThingItemData;
import com.dranozo.android.phone.list.ThingListParam;
import com.dranozo.android.phone.share.ShareBodyActivity;
import com.dranozo.android.phone.share.ShareListActivity;
import com.dranozo.android.phone.share.ShareTreeActivity;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

/**
 * Has no fields, so no call depends on an earlier one; each method takes the Context it needs and
 * creates ConfigCenter, AppUtils or AnnexUtil instances on the spot.
 */
public class ShareHelper {
    public ShareHelper() {
    }

    /**
     * Shares one thing as plain text. The subject is its title and the body is buildThingText
     * followed by the app-name footer. A null thing returns before any intent is built.
     */
    public void shareThing(Context context, Thing thing) {
        if (thing == null) {
            return;
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("android.intent.extra.SUBJECT", thing.getTitle());
        StringBuilder text = new StringBuilder();
        text.append(this.buildThingText(context, thing));
        text.append(this.buildTextFooter(context));
        intent.putExtra("android.intent.extra.TEXT", text.toString());
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.shareActivityTitle)));
    }

    /**
     * Shares an existing regular file as application/pdf. A missing path or a directory only shows
     * the shareFail toast.
     */
    public void sharePdf(Context context, String subject, String path) {
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("application/pdf");
            Uri uri;
            // On API 24 and above the file goes through the FileProvider authority "<package
            // name>.fileProvider" with read and write grants. Below that a plain file URI is used.
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
                if (uri == null) {
                    uri = this.getMediaUri(context, file);
                }

                // setFlags replaces any earlier flags, so each branch sets its own set here.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.putExtra("android.intent.extra.SUBJECT", subject);
            // addFlags keeps the grant flags set above and adds the new-task flag in both
            // branches.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.shareActivityTitle)));
        } else {
            Toast.makeText(context, context.getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the items as text/html. buildHtmlList nests them by level and buildHtmlFooter adds a
     * link to the app site. Returns false without starting anything for a null or empty list, and
     * true once the chooser is started.
     */
    public boolean shareHtmlList(Context context, List<ThingItemData> items, String subject) {
        if (items != null && items.size() >= 1) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/html");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("android.intent.extra.SUBJECT", subject);
            StringBuilder text = new StringBuilder();
            text.append(this.buildHtmlList(items));
            text.append(this.buildHtmlFooter(context));
            intent.putExtra("android.intent.extra.TEXT", text.toString());
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.shareActivityTitle)));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Plain-text share that picks its body by item count. One item shares that thing, with its
     * title as the subject. Two or more items become a dash-indented outline under the given
     * subject. Returns false for null or empty input.
     */
    public boolean shareThings(Context activity, List<ThingItemData> items, String subject) {
        String body;
        if (items != null && items.size() >= 1) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            StringBuilder text = new StringBuilder();
            if (items.size() == 1) {
                // The single item must carry a non-null thing, because its title is read directly.
                Thing thing = items.get(0).getThing();
                intent.putExtra("android.intent.extra.SUBJECT", thing.getTitle());
                body = this.buildThingText(activity, thing);
            } else {
                intent.putExtra("android.intent.extra.SUBJECT", subject);
                body = this.buildIndentedText(items);
            }

            text.append(body);
            text.append(this.buildTextFooter(activity));
            intent.putExtra("android.intent.extra.TEXT", text.toString());
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.shareActivityTitle)));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends a webpage card for the app URL through the WeChat SDK. If WeChatHelper gives no API,
     * it shows shareFail instead. circle sets the scene value: 1 when true, 0 otherwise.
     */
    public void shareToWeChat(Context activity, boolean circle) {
        IWXAPI api = wechat.WeChatHelper.getApi(activity);
        if (api == null) {
            Toast.makeText(activity, activity.getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
        } else {
            WXWebpageObject object = new WXWebpageObject();
            object.webpageUrl = activity.getString(R.string.shareAppUrl);
            WXMediaMessage mediaMessage = new WXMediaMessage(object);
            mediaMessage.title = activity.getString(R.string.shareWebTitle);
            mediaMessage.description = activity.getString(R.string.shareWebMsg);
            // The logo is decoded and scaled to 150 by 150 for the thumbnail. The original is
            // recycled only once the scaled copy exists, and toPngBytes then recycles the scaled
            // copy as well.
            Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo_bar);
            Bitmap resize = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
            bitmap.recycle();

            mediaMessage.thumbData = this.toPngBytes(resize, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction is "webpage" followed by the current millisecond count, so requests
            // sent at different milliseconds get different ids.
            req.transaction = this.appendTimestamp("webpage");
            req.message = mediaMessage;
            req.scene = circle ? 1 : 0;
            api.sendReq(req);
        }
    }

    /**
     * Shares the app's invitation text: the message, a CRLF, then the app URL. Unlike the other
     * text shares, it sets no flags on the inner intent.
     */
    public void shareBySystem(Context context) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", context.getString(R.string.shareWebTitle));
        intent.putExtra("android.intent.extra.TEXT", context.getString(R.string.shareWebMsg) + "\r\n" + context.getString(R.string.shareAppUrl));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.shareActivityTitle)));
    }

    /**
     * Shows the rating dialog only while the activity is usable. isDestroyed is consulted only
     * from API 17, and a finishing activity gets nothing. Without a store handler it shows the
     * noMark toast instead. The dialog cannot be cancelled, so it closes only through one of its
     * three buttons.
     */
    public void showGradeDialog(final Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) {
            if (!activity.isFinishing()) {
                if (!this.hasMarketApp(activity)) {
                    Toast.makeText(activity, activity.getString(R.string.noMark), Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialog);
                    builder.setPositiveButton(activity.getString(R.string.toGrade), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // openRatingPage sets the graded flag itself before it launches the
                            // store.
                            openRatingPage(activity);
                            dialog.dismiss();
                        }
                    });
                    // The neutral button only closes the dialog and records nothing.
                    builder.setNeutralButton(activity.getString(R.string.afterTo), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The negative button records progress in ConfigCenter. The first press stores
                    // the current time as the graded date. Any press after a date exists marks the
                    // app graded. Either way, it then opens the ask URL.
                    builder.setNegativeButton(activity.getString(R.string.ask), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (new ConfigCenter().getGradedDate() != null) {
                                new ConfigCenter().setGraded(true);
                            } else {
                                new ConfigCenter().setGradedDate(Calendar.getInstance());
                            }
                            openWebUrl(activity);
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false).setMessage(activity.getString(R.string.gradeNode)).create().show();
                }
            }
        }
    }

    /**
     * Opens the ask URL from ConfigCenter with ACTION_VIEW in a new task.
     */
    public void openWebUrl(Context activity) {
        String url = new ConfigCenter().getAskUrl();
        Uri uri = Uri.parse(url);
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Encodes the bitmap as PNG into memory; the quality of 100 has no effect for the lossless PNG
     * format. With recycle true, the bitmap is freed right after encoding, so the caller must not
     * draw it again.
     */
    public final byte[] toPngBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        if (recycle) {
            bitmap.recycle();
        }

        byte[] result = stream.toByteArray();

        // Closing a ByteArrayOutputStream does nothing, so this catch only logs.
        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns prefix followed by the current millisecond count. A null prefix gives only the
     * digits, not "null" plus digits.
     */
    public final String appendTimestamp(String prefix) {
        return prefix == null ? String.valueOf(System.currentTimeMillis()) : prefix + System.currentTimeMillis();
    }

    /**
     * Stacks bottomBmp under topBmp on one canvas. The width is topBmp's width plus 40. bottomBmp
     * adds its height plus 20, but it is drawn at topBmp's bottom edge, so the extra 20 stays
     * background below it. Example: a 1000x600 top and a 1000x300 bottom give a 1040x920 canvas,
     * with the bottom drawn at y 600.
     */
    public Bitmap stitchBitmaps(Bitmap topBmp, Bitmap bottomBmp, Context activity) {
        int width = topBmp.getWidth() + 40;
        int canvasWidth = width + 0;
        int height;
        if (bottomBmp == null) {
            height = 0;
        } else {
            height = bottomBmp.getHeight() + 20;
        }

        height += topBmp.getHeight() + 0;
        int topHeight = topBmp.getHeight();
        // A total height over 52600 returns null instead of allocating the bitmap.
        if (height > 52600) {
            return null;
        } else {
            int canvasHeight = height;
            // Short results are padded to 800 pixels high. Example: a 500-high top with no bottom
            // yields an 800-high canvas, and the lower 300 are background.
            if (height < 800) {
                canvasHeight = 800;
            }

            Bitmap result = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(result);
            canvas.drawColor(this.getBackgroundColor());
            canvas.drawBitmap(topBmp, 0.0F, 0.0F, (Paint) null);
            if (bottomBmp != null) {
                canvas.drawBitmap(bottomBmp, 0.0F, topHeight, (Paint) null);
            }

            return result;
        }
    }

    /**
     * Produces <br/> followed by an anchor. Its href is the myWebUrl string in single quotes, and
     * its text is the app name.
     */
    public final String buildHtmlFooter(Context context) {
        StringBuilder footer = new StringBuilder();
        footer.append("<br/>");
        String link = "<a href='" + context.getString(R.string.myWebUrl) + "'>";
        footer.append(link);
        footer.append(context.getString(R.string.app_name));
        footer.append("</a>");
        return footer.toString();
    }

    /**
     * Two CRLF pairs and then the app name, so the name sits on its own line after a blank line.
     */
    public final String buildTextFooter(Context context) {
        StringBuilder footer = new StringBuilder();
        footer.append("\r\n\r\n");
        footer.append(context.getString(R.string.app_name));
        return footer.toString();
    }

    /**
     * Finds an image-store URI for a file in up to three tries. First it looks up the row whose
     * _data equals the absolute path. If none, it inserts a row with that path. If that also
     * fails, insertImage copies the file in. Returns null if all three fail.
     */
    public final Uri getMediaUri(Context context, File file) {
        String path = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        // A null cursor is treated the same as no match.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{path}, (String) null);

        Uri uri;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                Uri baseUri = Uri.parse("content://media/external/images/media");
                StringBuilder idText = new StringBuilder();
                idText.append("");
                idText.append(id);
                uri = Uri.withAppendedPath(baseUri, idText.toString());
            } else {
                uri = null;
            }

            // The cursor is closed whether or not a row was found.
            cursor.close();
        } else {
            uri = null;
        }

        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put("_data", path);
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        if (uri == null) {
            try {
                // Any exception from this last attempt is swallowed, and uri stays null.
                uri = Uri.parse(MediaStore.Images.Media.insertImage(resolver, path, (String) null, (String) null));
            } catch (Exception e) {
            }
        }

        return uri;
    }

    /**
     * This builds HTML nested lists from item levels. The first item is the heading and is never
     * put in a list. It assumes the level after it starts at 1. Each step deeper opens one <ul>
     * per level. Each step back closes one </ul> per level.
     */
    public final String buildHtmlList(List<ThingItemData> items) {
        // Null or empty input yields "". A single item yields only its title as plain text, with
        // no div or list.
        if (items != null && items.size() >= 1) {
            if (items.size() == 1) {
                return items.get(0).getThing().getTitle();
            } else {
                StringBuilder html = new StringBuilder();
                html.append("<div>");
                html.append(items.get(0).getThing().getTitle());
                html.append("<br/><ul>");
                // index starts at 1 because the first item is already written above as the
                // heading.
                int index = 1;
                int currentLevel = 1;

                while (index < items.size()) {
                    ThingItemData item = items.get(index);
                    int level = item.getLevel();
                    // Example: after the heading, levels 1, 2, 3, 1 give
                    // <li>a</li><ul><li>b</li><ul><li>c</li></ul></ul><li>d</li>. The closing loop
                    // after the while then has nothing left to close but the outer list.
                    if (level > currentLevel) {
                        for (int depth = currentLevel; depth < level; ++depth) {
                            html.append("<ul>");
                        }
                    } else if (level < currentLevel) {
                        for (int depth = currentLevel; depth > level; --depth) {
                            html.append("</ul>");
                        }
                    }

                    currentLevel = item.getLevel();
                    // Titles go in as they are, so any markup in a title passes into the shared
                    // HTML.
                    html.append("<li>" + item.getThing().getTitle() + "</li>");
                    ++index;
                }

                // Lists still open at deeper levels when the loop ends are closed first, then the
                // outermost list.
                for (int depth = currentLevel; depth > 1; --depth) {
                    // Example: if the last item sits at level 3, this writes two </ul> before the
                    // line below closes the outermost list.
                    html.append("</ul>");
                }
                html.append("</ul></div>");
                return html.toString();
            }
        } else {
            return "";
        }
    }

    /**
     * Renders a grouped list as plain text by view type. Finished and overdue group rows become
     * their label and a colon, wrapped in line breaks. Folders read as the folder label, a colon
     * and the title. Other things read " . title", and tags read as the tag label, a colon and the
     * name. The empty marker shows noHasData. Other view types add nothing, and null or empty
     * input gives "".
     */
    public final String buildListText(Context context, List<ThingItemData> items) {
        if (items != null && items.size() >= 1) {
            StringBuilder text = new StringBuilder();

            for (ThingItemData item : items) {
                switch (item.getViewType()) {
                    case ThingItemData.VIEW_FINISH_GROUP:
                        text.append("\r\n");
                        text.append(context.getString(R.string.finish));
                        text.append(":");
                        text.append("\r\n");
                        break;
                    case ThingItemData.VIEW_OUT_TODO_GROUP:
                        text.append("\r\n");
                        text.append(context.getString(R.string.outTimeTodo));
                        text.append(":");
                        text.append("\r\n");
                        break;
                    case ThingItemData.VIEW_THING:
                        Thing thing = item.getThing();
                        // A thing row without a thing is skipped completely, with no line break.
                        if (thing == null) {
                            break;
                        }

                        if (thing.getThingType() == Thing.ThingType.Folder) {
                            text.append(context.getString(R.string.folder));
                            text.append(":");
                            text.append(thing.getTitle());
                        } else {
                            text.append(" . ");
                            text.append(thing.getTitle());
                        }

                        text.append("\r\n");
                        break;
                    case ThingItemData.VIEW_TAG:
                        text.append(context.getString(R.string.tag));
                        text.append(":");
                        // A tag row must carry a tag, because its name is read directly.
                        text.append(item.getTag().getName());
                        text.append("\r\n");
                        break;
                    case ThingItemData.VIEW_NULL:
                        text.append("\r\n");
                        text.append(context.getString(R.string.noHasData));
                        text.append("\r\n");
                }
            }

            return text.toString();
        } else {
            return "";
        }
    }

    /**
     * Layout is a leading CRLF, the title, a blank line, then the remark with HTML tags stripped
     * and a CRLF. A null, empty or whitespace-only remark is left out. A null thing gives "".
     */
    public final String buildThingText(Context context, Thing thing) {
        if (thing == null) {
            return "";
        } else {
            StringBuilder text = new StringBuilder();
            text.append("\r\n");
            text.append(thing.getTitle());
            text.append("\r\n");
            text.append("\r\n");
            String remark = thing.getRemark();
            if (remark != null && !remark.trim().isEmpty()) {
                text.append((new AppUtils()).stripHtmlTags(remark));
                text.append("\r\n");
            }

            return text.toString();
        }
    }

    /**
     * Returns two dashes per level; for example, level 3 gives "------". Zero or a negative level
     * gives "".
     */
    public final String indentPrefix(int level) {
        String prefix = "";

        for (int i = 0; i < level; ++i) {
            StringBuilder builder = new StringBuilder();
            builder.append(prefix);
            builder.append("--");
            prefix = builder.toString();
        }

        return prefix;
    }

    /**
     * Renders every adapter item, including ones never shown on screen, into one tall bitmap. Each
     * position gets a new view holder, which is bound, measured at the RecyclerView's width with
     * open height, and laid out. Returns null when there is no adapter.
     */
    public Bitmap captureRecyclerView(RecyclerView recyclerView, boolean small, int paddingTop, int paddingBottom) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        Bitmap result = null;
        if (adapter != null) {
            int itemCount = adapter.getItemCount();
            // The budget is one eighth of the maximum heap measured in KiB. LruCache sizes each
            // entry as 1 by default, so this caps the number of entries; for example, a 256 MiB
            // heap allows 32768.
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 8;
            LruCache cache = new LruCache<>(cacheSize);
            int totalHeight = 0;

            // Render every item off-screen and keep its drawing cache for stitching.
            for (int position = 0; position < itemCount; ++position) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(position));
                adapter.onBindViewHolder(holder, position);
                // Items whose view is GONE are neither cached nor counted in the height.
                if (holder.itemView.getVisibility() != View.GONE) {
                    holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(0, 0));
                    View itemView = holder.itemView;
                    itemView.layout(0, 0, itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
                    holder.itemView.setDrawingCacheEnabled(true);
                    holder.itemView.buildDrawingCache();
                    Bitmap drawingCache = holder.itemView.getDrawingCache();
                    // A null drawing cache still adds its height to totalHeight, but the draw loop
                    // skips that position. Later items therefore move up, and the unused height
                    // stays background at the bottom.
                    if (drawingCache != null) {
                        cache.put(String.valueOf(position), drawingCache);
                    }

                    totalHeight += holder.itemView.getMeasuredHeight();
                }
            }

            int width = recyclerView.getMeasuredWidth();
            // The height covers every measured item plus paddingTop and paddingBottom. Drawing
            // starts at paddingTop.
            Bitmap bitmap = Bitmap.createBitmap(width, totalHeight + paddingTop + paddingBottom, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);

            int background;
            // small uses the skin-aware colour from getBackgroundColor. Otherwise light mode alone
            // picks between the same two constants that getBackgroundColor returns.
            if (small) {
                background = this.getBackgroundColor();
            } else if (ConfigCenter.isLightMode()) {
                background = -1;
            } else {
                background = -16777216;
            }

            canvas.drawColor(background);
            Paint paint = new Paint();
            int top = paddingTop;

            // Items are drawn top to bottom in position order, and each advances top by its own
            // bitmap height. Each cached bitmap is recycled right after it is drawn, so the cache
            // must not be read again.
            for (int position = 0; position < itemCount; ++position) {
                Bitmap itemBitmap = (Bitmap) cache.get(String.valueOf(position));
                if (itemBitmap != null) {
                    canvas.drawBitmap(itemBitmap, 0.0F, top, paint);
                    top += itemBitmap.getHeight();
                    itemBitmap.recycle();
                }
            }

            result = bitmap;
        }

        return result;
    }

    /**
     * Outside light mode the result is always -16777216. In light mode, the listed colour and
     * night-image skins get that same value, and every other skin gets -1.
     */
    public final int getBackgroundColor() {
        if (ConfigCenter.isLightMode()) {
            switch (SkinUtil.getSkinType()) {
                case ColorBlack:
                case ColorGreen:
                case ColoBlue:
                case FullImageNight1:
                case FullImageNight2:
                case FullImageNight3:
                case FullImageNight4:
                case FullImageNight5:
                case FullImageNight6:
                case FullImageNight7:
                case ColorPurple:
                case FullImageNight8:
                case FullImageNight9:
                case FullImageNight10:
                case FullImageNight11:
                case FullImageNight12:
                    return -16777216;
            }
            return -1;
        } else {
            return -16777216;
        }
    }

    /**
     * Writes one line per item: indentPrefix for its level, " . ", the title and a CRLF. For
     * example, a level 2 item titled Milk becomes "---- . Milk". Every item must carry a thing.
     */
    public final String buildIndentedText(List<ThingItemData> things) {
        if (things != null && things.size() >= 1) {
            StringBuilder text = new StringBuilder();

            for (ThingItemData item : things) {
                text.append(this.indentPrefix(item.getLevel()));
                text.append(" . ");
                text.append(item.getThing().getTitle());
                text.append("\r\n");
            }

            return text.toString();
        } else {
            return "";
        }
    }

    /**
     * Draws the view at its current laid-out size onto a new RGB_565 bitmap, after filling it with
     * the same background choice as captureRecyclerView. A view that is not laid out yet has zero
     * size, which createBitmap rejects with an exception.
     */
    public Bitmap captureView(View view, boolean small) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        int background;
        if (small) {
            background = this.getBackgroundColor();
        } else if (ConfigCenter.isLightMode()) {
            background = -1;
        } else {
            background = -16777216;
        }

        canvas.drawColor(background);
        view.draw(canvas);
        return bitmap;
    }


    /**
     * Measures the WebView with no size limits, lays it out at that size, and draws its full
     * content into a bitmap of the measured dimensions. Any exception, such as a size createBitmap
     * rejects, is logged and returns null.
     */
    public Bitmap captureWebView(WebView webView) {
        try {
            webView.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
            webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
            webView.setDrawingCacheEnabled(true);
            webView.buildDrawingCache();

            Bitmap webViewBitmap = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(webViewBitmap);
            Paint paint = new Paint();
            canvas.drawBitmap(webViewBitmap, 0, webView.getMeasuredHeight(), paint);
            webView.draw(canvas);
            return webViewBitmap;
        } catch (Exception e) {
            Log.e("ShareHelper", "getWebViewBitmap: " + e.getMessage());
            return null;
        }
    }

    public void openRatingPage(Context activity) {
        if (!this.hasMarketApp(activity)) {
            Toast.makeText(activity, activity.getString(R.string.noMark), Toast.LENGTH_LONG).show();
        } else {
            (new ConfigCenter()).setGraded(true);
            StringBuilder url = new StringBuilder();
            url.append("market://details?id=");
            url.append(activity.getPackageName());
            Uri uri = Uri.parse(url.toString());
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    public final boolean hasMarketApp(Context activity) {
        Intent intent = new Intent();
        StringBuilder url = new StringBuilder();
        url.append("market://details?id=");
        url.append("android.browser");
        intent.setData(Uri.parse(url.toString()));
        List activities = activity.getPackageManager().queryIntentActivities(intent, 65536);
        return activities.size() != 0;
    }

    /**
     * Opens ShareListActivity with the parameter's toString() text under "listParam". The
     * receiving screen must parse that same text form. A null param does nothing.
     */
    public void startShareList(Context activity, ThingListParam param) {
        if (param == null) {
            return;
        }

        Intent intent = new Intent(activity, ShareListActivity.class);
        intent.putExtra("listParam", param.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens ShareBodyActivity in many-item mode for the thing id, with an empty RID and the given
     * title, after a beginDo toast. A null or empty id does nothing and shows no toast.
     */
    public void startShareManyBody(Context activity,
                                   String thingId,
                                   String shareTitle) {
        if (thingId == null || thingId.isEmpty()) return;
        Toast.makeText(activity, activity.getString(R.string.beginDo), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(activity, ShareBodyActivity.class);
        intent.putExtra("ThingId", thingId);
        intent.putExtra("RID", "");
        intent.putExtra("isMany", true);
        intent.putExtra("shareTitle", shareTitle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Single-item mode of the same screen. The note id goes in RID, isMany is false, and
     * shareTitle is empty. A null or empty thing id does nothing.
     */
    public void startShareBody(Context activity,
                               String thingId,
                               String noteId) {
        if (thingId == null || thingId.isEmpty()) {
            return;
        }

        Intent intent = new Intent(activity, ShareBodyActivity.class);
        intent.putExtra("ThingId", thingId);
        intent.putExtra("RID", noteId);
        intent.putExtra("isMany", false);
        intent.putExtra("shareTitle", "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens ShareTreeActivity for the note id. A null or empty id does nothing.
     */
    public void startShareTree(Context activity, String noteId) {
        if (noteId == null || noteId.isEmpty()) return;
        Intent intent = new Intent(activity, ShareTreeActivity.class);
        intent.putExtra("noteId", noteId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * On API 29 and above this delegates to saveBitmapScoped. Below that it writes <external
     * storage>/<app name>/<millis>.jpg at quality 100 and registers the file with the media store.
     * Returns false when the file cannot be written or insertImage throws FileNotFoundException.
     */
    public boolean saveBitmapToGallery(Context activity, Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= 29) {
            return this.saveBitmapScoped(activity, bitmap);
        } else {
            StringBuilder dirBuilder = new StringBuilder();
            dirBuilder.append(Environment.getExternalStorageDirectory());
            dirBuilder.append(File.separator);
            dirBuilder.append(activity.getString(R.string.app_name));
            String dirPath = dirBuilder.toString();
            File dir = new File(dirPath);
            if (!dir.exists()) {
                // If the folder cannot be created, opening the file below throws
                // FileNotFoundException and the method returns false.
                dir.mkdir();
            }

            Long timestamp = System.currentTimeMillis();
            StringBuilder nameBuilder = new StringBuilder();
            nameBuilder.append(timestamp);
            nameBuilder.append(".jpg");
            String fileName = nameBuilder.toString();
            File file = new File(dir, fileName);

            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
                // try-with-resources closes the stream again; closing an already closed
                // FileOutputStream has no further effect.
                stream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            String inserted;
            try {
                String filePath = file.getAbsolutePath();
                // insertImage stores its own copy in the media store, so the scan broadcast below
                // only runs when that insert fails.
                inserted = MediaStore.Images.Media.insertImage(activity.getContentResolver(), filePath, fileName, (String) null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            StringBuilder fileUri = new StringBuilder();
            fileUri.append("file://");
            fileUri.append(dirPath);
            fileUri.append(File.separator);
            fileUri.append(fileName);
            if (inserted == null) {
                activity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse(fileUri.toString())));
            }
            return true;
        }
    }

    /**
     * Creates a MediaStore row named <millis>.jpg under DCIM/<app name> and streams the JPEG into
     * it at quality 100. Returns false if the insert gives no URI or anything throws. A null
     * output stream skips the write but still returns true.
     */
    public boolean saveBitmapScoped(Context activity, Bitmap bitmap) {
        Long timestamp = System.currentTimeMillis();
        StringBuilder builder = new StringBuilder();
        builder.append(timestamp);
        builder.append(".jpg");
        String fileName = builder.toString();
        String appName = activity.getString(R.string.app_name);
        try {
            ContentValues values = new ContentValues();
            values.put("_display_name", fileName);
            builder = new StringBuilder();
            builder.append("DCIM/");
            builder.append(appName);
            values.put("relative_path", builder.toString());
            values.put("mime_type", "image/JPEG");
            ContentResolver resolver = activity.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            boolean saved;
            if (uri == null) {
                saved = false;
            } else {
                try (OutputStream stream = activity.getContentResolver().openOutputStream(uri)) {
                    if (stream != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        stream.flush();
                        stream.close();
                    }
                }

                saved = true;
            }

            return saved;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean shareAttachment(Context activity, String src) {
        Uri srcUri = Uri.parse(src);
        File srcFile = new File(srcUri.getPath());
        if (!srcFile.exists()) {
            return false;
        } else {
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(AppUtils.getCachePath(activity));
            pathBuilder.append("/attShareTemp");
            pathBuilder.append(".");
            pathBuilder.append(AnnexUtil.getFileExtension(src));
            String tempPath = pathBuilder.toString();
            AnnexUtil annexUtil = new AnnexUtil();
            if (!annexUtil.copyFile(srcUri.getPath(), tempPath)) {
                return false;
            } else {
                File tempFile = new File(tempPath);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                Uri uri;
                // The URI choice matches sharePdf: FileProvider with read and write grants on API
                // 24 and above, and a plain file URI with a new-task flag below.
                if (android.os.Build.VERSION.SDK_INT >= 24) {
                    StringBuilder authority = new StringBuilder();
                    authority.append(activity.getPackageName());
                    authority.append(".fileProvider");
                    uri = FileProvider.getUriForFile(activity, authority.toString(), tempFile);
                    if (uri == null) {
                        uri = this.getMediaUri(activity, tempFile);
                    }

                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(tempFile);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                intent.putExtra("android.intent.extra.STREAM", uri);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(AnnexUtil.getFileExtension(src));
                intent.setType(mimeType != null ? mimeType : "*/*");
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.shareActivityTitle)));
                return true;
            }
        }
    }

    public void shareImageFile(Context context, String subject, String path) {

        File file = new File(path);
        if (file.exists() && file.isFile()) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/*");
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
                if (uri == null) {
                    uri = this.getMediaUri(context, file);
                }

                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(file);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.putExtra("android.intent.extra.SUBJECT", subject);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.shareActivityTitle)));
        } else {
            Toast.makeText(context, context.getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Plain-text share of a grouped list, using buildListText plus the app-name footer under the
     * given subject. Returns false without starting anything for null or empty items.
     */
    public boolean shareListPlain(Context context, List<ThingItemData> items, String subject) {
        if (items != null && items.size() >= 1) {
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("android.intent.extra.SUBJECT", subject);
            StringBuilder text = new StringBuilder();
            text.append(this.buildListText(context, items));
            text.append(this.buildTextFooter(context));
            intent.putExtra("android.intent.extra.TEXT", text.toString());
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.shareActivityTitle)));
            return true;
        } else {
            return false;
        }
    }
}
