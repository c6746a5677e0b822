/*
 * Turns editor commands into calls of the page's script and keeps Java-side copies of what the
 * page reports back. call is the single way out: until PageBridge.onReady sets mIsReady it drops
 * every command, so a body or base font size set earlier is only stored, and onReady replays both.
 * The page calls back through PageBridge under the name "Android". onChange stores the body and
 * posts the undo state, and onState posts the font size, colours and selected styles to the UI
 * thread, where the listeners run.
 */
package com.dranozo.android.phone.webedit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.app.ConfigCenter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The note body editor: a WebView over webedit/edit.html in the annex folder (ConfigCenter copies
 * it there at start, so "../name" image sources reach the annex files). Each command runs the
 * page's script; the page reports the body after every change, so getHtml answers at once from
 * that copy. isBusy is true while a command has not come back yet.
 */
public class WebEditView extends WebView {

    /**
     * These are the names the page reports in onState, matched after upper-casing, so "bold"
     * becomes BOLD.
     */
    public enum TextType {
        BOLD, ITALIC, UNDERLINE, STRIKETHROUGH, SUBSCRIPT, SUPERSCRIPT
    }

    public interface TextStateListener {
        void onStateChangeListener(String selectedText, List<TextType> types);
    }

    /**
     * Called on the page's thread, not the UI thread.
     */
    public interface BodyClickListener {
        /**
         * type must be the exact name of an AnnexUtil.AnnexType constant, because onBodyClick
         * converts it with valueOf.
         */
        void onBodyClick(String attStr, String temstr, AnnexUtil.AnnexType type);
    }

    public interface UndoChangeListener {
        void onUndoChange(boolean canUndo, boolean canRedo);
    }

    /**
     * Written by setHtml on the caller's thread and by onChange on the page's thread, hence
     * volatile; setHtml maps null to "".
     */
    private volatile String mHtml = "";
    private volatile boolean mIsReady = false;
    /**
     * Incremented before each evaluateJavascript and decremented in its result callback; calls
     * dropped before the page is ready are never counted.
     */
    private final AtomicInteger mBusy = new AtomicInteger();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept so onReady can send it again; 0 means none was set, and only values above 0 are
     * replayed.
     */
    private int mEditorFontSize = 0;
    private String mFontSize = "";
    private String mForeColor = "";
    private String mBackColor = "";
    private TextStateListener mStateListener;
    private BodyClickListener mBodyClickListener;
    private UndoChangeListener mUndoListener;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        addJavascriptInterface(new PageBridge(), "Android");
        loadUrl(ConfigCenter.getWebEditUrl());
    }

    /**
     * Runs a function of the page's script; strings are passed as quoted literals.
     */
    private void call(String function, Object... args) {
        // Until onReady, commands are dropped, though setHtml and setEditorFontSize have already
        // stored their values for the replay.
        if (!mIsReady) {
            return;
        }
        StringBuilder script = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            // Strings go through JSONObject.quote, which gives an escaped, double-quoted literal;
            // anything else, null included, goes through String.valueOf. Example:
            // insertImage("a.png", "", true) builds insertImage("a.png","",true), and exec("bold",
            // null) builds exec("bold",null).
            script.append(i > 0 ? "," : "").append(arg instanceof String ? JSONObject.quote((String) arg) : String.valueOf(arg));
        }
        // Counted before the script is handed over, so isBusy is already true when this method
        // returns.
        mBusy.incrementAndGet();
        evaluateJavascript(script.append(')').toString(), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Runs once for each evaluateJavascript, whatever the script returns, so each
                // increment gets its matching decrement.
                mBusy.decrementAndGet();
            }
        });
    }

    private void exec(String command, String value) {
        call("exec", command, value);
    }

    public boolean getIsReady() {
        return mIsReady;
    }

    public boolean isBusy() {
        return mBusy.get() > 0;
    }

    public String getHtml() {
        return mHtml;
    }

    /**
     * Before the page is ready the body is kept and handed over once it is.
     */
    public void setHtml(String html) {
        // Stored before the call so the body survives a call that is dropped because the page is
        // not ready yet.
        mHtml = html == null ? "" : html;
        call("setHtml", mHtml);
    }

    public void setEditorFontSize(int px) {
        mEditorFontSize = px;
        call("setBaseFontSize", px);
    }

    public void insertHtml(String html) {
        exec("insertHTML", html);
    }

    public void insertEnter() {
        exec("insertParagraph", null);
    }

    public void insertHr() {
        exec("insertHorizontalRule", null);
    }

    public void insertImage(String path, String alt, boolean multi) {
        call("insertImage", path, alt, multi);
    }

    public void deleteImage(String path) {
        call("deleteImage", path);
    }

    public void replaceImage(String path) {
        call("replaceImage", path);
    }

    public void setBold() {
        exec("bold", null);
    }

    public void setItalic() {
        exec("italic", null);
    }

    public void setUnderline() {
        exec("underline", null);
    }

    public void setStrikeThrough() {
        exec("strikeThrough", null);
    }

    public void setSuperscript() {
        exec("superscript", null);
    }

    public void setSubscript() {
        exec("subscript", null);
    }

    public void setNumbers() {
        exec("insertOrderedList", null);
    }

    public void setBullets() {
        exec("insertUnorderedList", null);
    }

    public void setAlignLeft() {
        exec("justifyLeft", null);
    }

    public void setAlignCenter() {
        exec("justifyCenter", null);
    }

    public void setAlignRight() {
        exec("justifyRight", null);
    }

    public void setAlignFull() {
        exec("justifyFull", null);
    }

    public void setIndent() {
        exec("indent", null);
    }

    public void setOutdent() {
        exec("outdent", null);
    }

    public void setBlockquote() {
        // formatBlock takes the tag with its angle brackets, the same form setHeading builds.
        exec("formatBlock", "<blockquote>");
    }

    public void clearFormat() {
        exec("removeFormat", null);
    }

    public void undo() {
        exec("undo", null);
    }

    public void redo() {
        exec("redo", null);
    }

    public void setTextColor(String color) {
        exec("foreColor", color);
    }

    public void setTextBackgroundColor(String color) {
        exec("backColor", color);
    }

    /**
     * -1 clears the background colour.
     */
    public void setTextBackgroundColor(int color) {
        // The mask keeps only the RGB bits, so the ARGB value 0xFFFF0000 becomes "#ff0000"; %06x
        // pads with zeros, so 0x0000FF becomes "#0000ff".
        exec("backColor", color == -1 ? "transparent" : String.format("#%06x", color & 0xffffff));
    }

    /**
     * A block tag such as "h1" or "p".
     */
    public void setHeading(String tag) {
        // "h1" becomes "<h1>" for the page's formatBlock command.
        exec("formatBlock", "<" + tag + ">");
    }

    /**
     * The legacy sizes 1 to 7.
     */
    public void setFontSize(int size) {
        exec("fontSize", String.valueOf(size));
    }

    /**
     * Whatever string onState last reported; "" until the first report has been handled.
     */
    public String getFontSize() {
        return mFontSize;
    }

    /**
     * "#rrggbb", or "" where none is set.
     */
    public String getForeColor() {
        return mForeColor;
    }

    public String getBackColor() {
        return mBackColor;
    }

    public void setOnDecorationChangeListener(TextStateListener listener) {
        mStateListener = listener;
    }

    public void setOnBodyClickListener(BodyClickListener listener) {
        mBodyClickListener = listener;
    }

    public void setOnUndoChangeListener(UndoChangeListener listener) {
        mUndoListener = listener;
    }

    /**
     * The page's calls come on its own thread; all but the body click are handed to the UI thread.
     */
    private class PageBridge {
        @JavascriptInterface
        public void onReady() {
            // Posted to the UI thread, where WebView calls such as the evaluateJavascript inside
            // call belong.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Set before the replays so that call lets them through.
                    mIsReady = true;
                    // The base size is replayed only when one above 0 was stored; the body is
                    // always sent, even while it is still "".
                    if (mEditorFontSize > 0) {
                        call("setBaseFontSize", mEditorFontSize);
                    }
                    call("setHtml", mHtml);
                }
            });
        }

        @JavascriptInterface
        public void onChange(String html, final boolean canUndo, final boolean canRedo) {
            // Stored here on the page's thread, so getHtml sees the new body without waiting for
            // the post; only the listener call moves to the UI thread.
            mHtml = html;
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mUndoListener != null) {
                        mUndoListener.onUndoChange(canUndo, canRedo);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onState(final String selectedText, String types, final String fontSize, final String foreColor, final String backColor) {
            // Empty pieces, as from an empty types string or a trailing comma, are skipped;
            // "bold,italic" gives [BOLD, ITALIC].
            final List<TextType> list = new ArrayList<>();
            for (String type : types.split(",")) {
                if (!type.isEmpty()) {
                    list.add(TextType.valueOf(type.toUpperCase(Locale.ROOT)));
                }
            }
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cached on the UI thread, so the three getters give the values of the last
                    // report handled there.
                    mFontSize = fontSize;
                    mForeColor = foreColor;
                    mBackColor = backColor;
                    if (mStateListener != null) {
                        mStateListener.onStateChangeListener(selectedText, list);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onBodyClick(String attStr, String temstr, String type) {
            // Not posted, so the listener runs on the page's thread and must hand any view work to
            // the UI thread itself.
            if (mBodyClickListener != null) {
                mBodyClickListener.onBodyClick(attStr, temstr, AnnexUtil.AnnexType.valueOf(type));
            }
        }
    }
}
