/*
 * Shows one or more stored Things as a styled HTML page in a WebView, then shares or exports that
 * page as plain text, a PDF, a JPEG, a gallery image or a print job. onCreate reads the ids and
 * the multi-item flag from the Intent and loads the body HTML. loadHtml then wraps it through
 * buildHtml with stylesheets for the saved background number; background taps and the align toggle
 * call loadHtml again. PDF export is a two-step chain: printToPdf fills the descriptor, page-range
 * and adapter fields and runs layout, and its callback calls writePdfFile, which writes and shares
 * the file. Image exports capture the WebView after a 300 ms delay, and most export paths finish
 * the activity afterwards.
 */
package com.dranozo.android.phone.share;

import app.http.AnnexFileCrypto;
import proxy.ProxyFactory;
import app.share.ShareHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.SwipeBackActivity;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 分享正文，分享为不同格式
 */
@SuppressWarnings("deprecation")
public class ShareBodyActivity extends SwipeBackActivity implements View.OnClickListener {
    /**
     * In multi-item mode thingId holds "&"-separated entries, each either an id or "id,rid", which
     * loadManyThings splits; in single mode it is paired with thingRid for one lookup.
     */
    public String thingId, thingRid;

    //是否为多条事件
    public boolean isMany = false;
    //页面标题
    public String shareTitle = "";
    //内容
    public String bodyHtml = "";

    //是否居中
    public boolean centerAlign = true;
    /**
     * Holds the rendered page that every export reads from; it is destroyed and cleared in
     * onDestroy.
     */
    public WebView webView;
    public View bgSelectorPanel;
    public ImageView alignImage;
    /**
     * Opened read-write by printToPdf on the target file, written by writePdfFile, and closed only
     * in onDestroy, so it stays open after a successful export until the activity is destroyed.
     */
    public ParcelFileDescriptor pdfDescriptor;
    /**
     * Set by printToPdf to all pages and passed to onWrite, so writePdfFile must run after
     * printToPdf.
     */
    public PageRange[] pageRanges;
    /**
     * PDF adapter created in printToPdf and reused by writePdfFile; printPage uses its own local
     * adapter instead.
     */
    public PrintDocumentAdapter printAdapter;
    //保存的pdf路径
    public String pdfPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the Intent, loads the body, sets the title alignment and renders with the saved
        // background. Each view tap goes to onClick.
        super.onCreate(savedInstanceState);
        //截取整页需要绘制完整文档
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // WebView requires this call before any WebView is created in the process, which is
            // why it comes before setContentView inflates the layout; without it, captures and
            // PDFs would draw only the visible part of the page.
            WebView.enableSlowWholeDocumentDraw();
        }

        getWindow().setStatusBarColor(Color.parseColor("#FaFaFa"));
        getWindow().setNavigationBarColor(Color.WHITE);
        // Light status bar mode draws dark status icons so they stay visible on the near-white bar
        // colour set above.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        setContentView(R.layout.share_body_activity);
        alignImage = findViewById(R.id.imgTitleAlgin);
        alignImage.setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);

        // The three bottom buttons start the text, PDF and image exports.
        findViewById(R.id.btn_text).setOnClickListener(this);
        findViewById(R.id.btn_pdf).setOnClickListener(this);
        findViewById(R.id.btn_img).setOnClickListener(this);

        //打印
        findViewById(R.id.imgPrint).setOnClickListener(this);
        //导图
        findViewById(R.id.imgSaveImg).setOnClickListener(this);
        //选择背景图
        findViewById(R.id.bgImg1).setOnClickListener(this);
        // Every background swatch shares this listener; onClick reads the style number from the
        // view's tag.
        findViewById(R.id.bgImg2).setOnClickListener(this);
        findViewById(R.id.bgImg3).setOnClickListener(this);
        findViewById(R.id.bgImg4).setOnClickListener(this);
        findViewById(R.id.bgImg5).setOnClickListener(this);
        findViewById(R.id.bgImg6).setOnClickListener(this);
        findViewById(R.id.bgImgc1).setOnClickListener(this);
        findViewById(R.id.bgImgc2).setOnClickListener(this);
        findViewById(R.id.bgImgc3).setOnClickListener(this);
        findViewById(R.id.bgImgc4).setOnClickListener(this);
        findViewById(R.id.bgImgc5).setOnClickListener(this);
        findViewById(R.id.bgImgc6).setOnClickListener(this);
        findViewById(R.id.bgImgc7).setOnClickListener(this);
        findViewById(R.id.bgImgc8).setOnClickListener(this);
        findViewById(R.id.bgImgc9).setOnClickListener(this);
        findViewById(R.id.bgImgc10).setOnClickListener(this);
        findViewById(R.id.bgImgc11).setOnClickListener(this);
        findViewById(R.id.bgImgc12).setOnClickListener(this);

        findViewById(R.id.bgImg7).setOnClickListener(this);
        findViewById(R.id.bgImg8).setOnClickListener(this);
        findViewById(R.id.bgImg9).setOnClickListener(this);
        findViewById(R.id.bgImg10).setOnClickListener(this);
        findViewById(R.id.bgImg11).setOnClickListener(this);
        findViewById(R.id.bgImg12).setOnClickListener(this);
        findViewById(R.id.bgImg13).setOnClickListener(this);
        findViewById(R.id.bgImg14).setOnClickListener(this);
        findViewById(R.id.bgImg15).setOnClickListener(this);
        findViewById(R.id.bgImg16).setOnClickListener(this);
        findViewById(R.id.bgImg17).setOnClickListener(this);
        findViewById(R.id.bgImg18).setOnClickListener(this);
        findViewById(R.id.bgImg19).setOnClickListener(this);
        findViewById(R.id.bgImg20).setOnClickListener(this);
        findViewById(R.id.bgImg21).setOnClickListener(this);
        findViewById(R.id.bgImg22).setOnClickListener(this);
        findViewById(R.id.bgImg23).setOnClickListener(this);
        findViewById(R.id.bgImg24).setOnClickListener(this);
        findViewById(R.id.bgImg25).setOnClickListener(this);
        findViewById(R.id.bgImg26).setOnClickListener(this);
        findViewById(R.id.bgImg27).setOnClickListener(this);
        findViewById(R.id.bgImg28).setOnClickListener(this);
        findViewById(R.id.bgImg29).setOnClickListener(this);
        findViewById(R.id.bgImg30).setOnClickListener(this);
        findViewById(R.id.bgImg31).setOnClickListener(this);
        findViewById(R.id.bgImg32).setOnClickListener(this);
        findViewById(R.id.bgImg33).setOnClickListener(this);
        findViewById(R.id.bgImg34).setOnClickListener(this);
        findViewById(R.id.bgImg35).setOnClickListener(this);
        findViewById(R.id.bgImg36).setOnClickListener(this);

        findViewById(R.id.imgSelectBg).setOnClickListener(this);
        bgSelectorPanel = findViewById(R.id.ly_selectImg);
        webView = findViewById(R.id.webView);

        // Any touch on the page closes the background panel; returning false leaves the touch to
        // the WebView, so scrolling still works.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideBgSelector();
                return false;
            }
        });

        // With no Intent nothing is loaded or rendered, and the page stays empty.
        Intent intent = getIntent();

        if (intent != null) {
            thingId = intent.getStringExtra("ThingId");
            thingRid = intent.getStringExtra("RID");
            isMany = intent.getBooleanExtra("isMany", false);
            shareTitle = intent.getStringExtra("shareTitle");
            if (shareTitle == null) shareTitle = "";

            // Both loaders may call finish() when the Thing is missing, but onCreate still runs
            // the remaining lines and renders whatever body it has.
            if (isMany) {
                loadManyThings();
            } else {
                loadSingleThing();
            }

            // The loaded title, not the Intent extra, decides the alignment when a loader replaced
            // it: a 10-character title is centred, while a 20-character one is left-aligned.
            centerAlign = shareTitle.length() < 15;
            alignImage.setImageResource(centerAlign ? R.drawable.ic_format_align_center : R.drawable.ic_format_align_left);
            // Reuses the background number saved by an earlier background tap, so the last chosen
            // style is shown again.
            String bgNo = new ConfigCenter().getShareBgNo();
            loadHtml(bgNo);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The descriptor stays open after a PDF export, so it is closed here; an IOException is
        // only logged.
        if (pdfDescriptor != null) {
            try {
                pdfDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            pdfDescriptor = null;
        }
        //释放WebView
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks for storage permissions each time the activity becomes visible, before any export
        // writes files.
        AppUtils.requestStoragePermissions(this);
    }

    /**
     * 加载多条事件
     */
    public final void loadManyThings() {
        // Example: "a,b" gives one entry, so loadThing("a","b") supplies the title. "a&c" gives
        // two entries, and the title from the Intent is kept.
        String[] arrIds = thingId.split("&");
        if (arrIds.length == 1) {
            String[] ids = arrIds[0].split(",");
            // An entry with no comma has no record id, so an empty string is passed in its place.
            Thing thing = ThingSys.loadThing(ids[0], ids.length > 1 ? ids[1] : "");
            if (thing == null) {
                finish();
                return;
            }
            shareTitle = thing.getTitle();
        }
        // The combined body is built from every entry, including a single one, and not only from
        // the Thing loaded above.
        bodyHtml = new ThingHelper().getBodyIncludeClilds(this, arrIds);
        bodyHtml = stripCrossOrigin(bodyHtml);
    }

    /**
     * 加载单条事件
     */
    public final void loadSingleThing() {
        // A missing Thing closes the activity and leaves bodyHtml empty.
        Thing thing = ThingSys.loadThing(thingId, thingRid);
        if (thing == null) {
            finish();
            return;
        }

        shareTitle = thing.getTitle();
        //加密事件先解密正文
        if (thing.isEncrypt()) {
            // Encrypted Things store a marked, encoded remark that is decoded before display.
            // Their attachments are copied by AnnexUtil, presumably so the page can reference
            // them.
            thing.setRemark(AnnexFileCrypto.decodeMarkedString(thing.getRemark()));
            AnnexUtil.copyThingAnnexes(ShareBodyActivity.this, thing);
        }
        bodyHtml = thing.getRemark();
        bodyHtml = stripCrossOrigin(bodyHtml);
    }

    /**
     * 移除html中的crossorigin属性
     */
    public final String stripCrossOrigin(String bodyHtml) {
        // replaceAll takes a regular expression, but this pattern has no special characters and
        // matches the exact text. Without the attribute, the WebView loads these resources as
        // plain requests rather than CORS requests.
        return bodyHtml.replaceAll("crossorigin=\"anonymous\"", "");
    }

    @Override
    public void onClick(View v) {
        // Background swatches, toolbar icons and export buttons are told apart by view id.
        int vid = v.getId();

        //选择背景图
        if (vid == R.id.bgImg1 || vid == R.id.bgImg2 || vid == R.id.bgImg3 || vid == R.id.bgImg4) {
            // The tag holds the background number, for example "3", which loadHtml turns into
            // webedit/3.css and which is then saved as the default for later visits.
            String bgNo = v.getTag().toString();
            loadHtml(bgNo);
            new ConfigCenter().setShareBgNo(bgNo);
        }

        // Each branch of this chain repeats the same render-and-save step for its group of
        // swatches.
        if (vid == R.id.bgImg5 || vid == R.id.bgImg6) {
            String bgNo = v.getTag().toString();
            loadHtml(bgNo);
            new ConfigCenter().setShareBgNo(bgNo);
        } else if (vid == R.id.bgImgc1 || vid == R.id.bgImgc2 || vid == R.id.bgImgc3 || vid == R.id.bgImgc4) {
            //继续选择背景图
            String bgNo = v.getTag().toString();
            loadHtml(bgNo);
            new ConfigCenter().setShareBgNo(bgNo);
        } else if (vid == R.id.bgImgc5 || vid == R.id.bgImgc6 || vid == R.id.bgImgc7 || vid == R.id.bgImgc8) {
            String bgNo = v.getTag().toString();
            loadHtml(bgNo);
            new ConfigCenter().setShareBgNo(bgNo);
        } else if (vid == R.id.bgImgc9 || vid == R.id.bgImgc10 || vid == R.id.bgImgc11 || vid == R.id.bgImgc12) {
            String bgNo = v.getTag().toString();
            loadHtml(bgNo);
            new ConfigCenter().setShareBgNo(bgNo);
        } else if (vid == R.id.bgImg7 || vid == R.id.bgImg8 || vid == R.id.bgImg9 || vid == R.id.bgImg10) {
            String bgNo = v.getTag().toString();
            loadHtml(bgNo);
            new ConfigCenter().setShareBgNo(bgNo);
        } else if (vid == R.id.bgImg11 || vid == R.id.bgImg12 || vid == R.id.bgImg13 || vid == R.id.bgImg14) {
            String bgNo = v.getTag().toString();
            loadHtml(bgNo);
            new ConfigCenter().setShareBgNo(bgNo);
        } else if (vid == R.id.bgImg15 || vid == R.id.bgImg16 || vid == R.id.bgImg17 || vid == R.id.bgImg18) {
            String bgNo = v.getTag().toString();
            loadHtml(bgNo);
            new ConfigCenter().setShareBgNo(bgNo);
        } else if (vid == R.id.bgImg19 || vid == R.id.bgImg20 || vid == R.id.bgImg21 || vid == R.id.bgImg22) {
            String bgNo = v.getTag().toString();
            loadHtml(bgNo);
            new ConfigCenter().setShareBgNo(bgNo);
        } else if (vid == R.id.bgImg23 || vid == R.id.bgImg24 || vid == R.id.bgImg25 || vid == R.id.bgImg26) {
            String bgNo = v.getTag().toString();
            loadHtml(bgNo);
            new ConfigCenter().setShareBgNo(bgNo);
        } else if (vid == R.id.bgImg27 || vid == R.id.bgImg28 || vid == R.id.bgImg29 || vid == R.id.bgImg30) {
            String bgNo = v.getTag().toString();
            loadHtml(bgNo);
            new ConfigCenter().setShareBgNo(bgNo);
        } else if (vid == R.id.bgImg31 || vid == R.id.bgImg32 || vid == R.id.bgImg33 || vid == R.id.bgImg34) {
            String bgNo = v.getTag().toString();
            loadHtml(bgNo);
            new ConfigCenter().setShareBgNo(bgNo);
        } else if (vid == R.id.bgImg35 || vid == R.id.bgImg36) {
            String bgNo = v.getTag().toString();
            loadHtml(bgNo);
            new ConfigCenter().setShareBgNo(bgNo);
        }

        //标题居中
        else if (vid == R.id.imgTitleAlgin) {
            toggleAlign();
        }

        //显示或隐藏背景图选择
        else if (vid == R.id.imgSelectBg) {
            // Toggles the background panel between shown and hidden.
            if (bgSelectorPanel.getVisibility() == View.GONE)
                bgSelectorPanel.setVisibility(View.VISIBLE);
            else
                bgSelectorPanel.setVisibility(View.GONE);

        }

        //返回
        else if (vid == R.id.imgBack) {
            finish();
        } else if (vid == R.id.btn_text) {
            shareAsText();
        } else if (vid == R.id.btn_img) {
            exportImage();
        } else if (vid == R.id.btn_pdf) {
            exportPdf();
        }
        //打印
        else if (vid == R.id.imgPrint) {
            printPage();
        }
        //导出到图库
        else if (vid == R.id.imgSaveImg) {
            saveImageToGallery();
        }
    }

    /**
     * 导出pdf
     */
    public final void exportPdf() {
        // The long toast appears at once, because layout and writing finish later in callbacks.
        Toast.makeText(this, getString(R.string.beginDo), Toast.LENGTH_LONG).show();

        // An empty sanitised title falls back to the current time in milliseconds, so the file is
        // never just ".pdf".
        String fileName = new AppUtils().sanitizeFileName(shareTitle);
        if (fileName.length() < 1)
            fileName = String.valueOf(System.currentTimeMillis());
        printToPdf(fileName);
    }

    /**
     * 分享为文本
     */
    public final void shareAsText() {
        // The button is disabled to block repeat taps; the activity finishes at the end in both
        // branches.
        hideBgSelector();
        findViewById(R.id.btn_text).setEnabled(false);
        //取html中的文本内容
        if (isMany) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
            // The plain text comes from the whole built page with its tags stripped, so the title
            // and the app-name footer appear in it too.
            shareIntent.putExtra(Intent.EXTRA_TEXT, new AppUtils().stripHtmlTags(buildHtml()));
            startActivity(Intent.createChooser(shareIntent, getString(R.string.shareActivityTitle)));

        } else {
            // The Thing is loaded again here rather than reused, and its sharing is left to
            // ShareHelper.
            Thing thing = ThingSys.loadThing(thingId, thingRid);
            if (thing == null) {
                finish();
                return;
            }

            ShareHelper shareHelper = new ShareHelper();
            shareHelper.shareThing(ShareBodyActivity.this, thing);
        }
        finish();
    }

    /**
     * 切换是否居中
     */
    public final void toggleAlign() {
        hideBgSelector();
        // Flips the alignment, updates the icon and re-renders with the saved background, because
        // the alignment is written into the HTML by buildHtml.
        centerAlign = !centerAlign;
        alignImage.setImageResource(centerAlign ? R.drawable.ic_format_align_center : R.drawable.ic_format_align_left);
        String bgNo = new ConfigCenter().getShareBgNo();
        loadHtml(bgNo);
    }

    /**
     * 打印pdf
     */
    public final void printToPdf(String fileName) {
        // Any earlier file with the same name in the cache folder is deleted and recreated, so the
        // export always starts from an empty file.
        pdfPath = AppUtils.getCachePath(this) + "/" + fileName + ".pdf";
        try {
            File file = new File(pdfPath);
            if (file.exists()) file.delete();
            file.createNewFile();
            pdfDescriptor = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_WRITE);

            PrintAttributes.MediaSize pageSize = PrintAttributes.MediaSize.ISO_A4;

            // A4 at 300×300 dpi in colour with no margins; the same attributes are passed as both
            // old and new layout to onLayout.
            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(pageSize)
                    .setResolution(new PrintAttributes.Resolution("id", Context.PRINT_SERVICE, 300, 300))
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build();

            pageRanges = new PageRange[]{PageRange.ALL_PAGES};
            printAdapter = webView.createPrintDocumentAdapter(fileName);
            // The adapter's lifecycle order is onStart, then onLayout, then onWrite; here onWrite
            // is reached only through the layout callback.
            printAdapter.onStart();

            printAdapter.onLayout(attributes, attributes, new CancellationSignal(),
                    createLayoutCallback(new InvocationHandler() {
                        @Override
                        public Object invoke(final Object proxy, final Method method, final Object[] args)
                                throws IOException {
                            String n = method.getName();
                            if (n.equals("onLayoutFinished")) {
                                writePdfFile();
                            } else {
                                Toast.makeText(ShareBodyActivity.this, getString(R.string.outFail), Toast.LENGTH_SHORT).show();
                            }
                            return null;
                        }
                    }), new Bundle());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载html内容
     *
     * @param bgNo 背景样式编号
     */
    public final void loadHtml(String bgNo) {
        // Three stylesheets come from the app's assets, the last chosen by bgNo. The two scripts
        // use relative names that resolve against the base URL passed below.
        String t = "<link rel='stylesheet' type='text/css' href='file:///android_asset/webedit/bootstrap.min.css' />"
                + "<link rel='stylesheet' type='text/css' href='file:///android_asset/webedit/style.css' />"
                + "<link rel='stylesheet' type='text/css' href='file:///android_asset/webedit/" + bgNo + ".css' />"
                + "<script type=\"text/javascript\" src=\"" + "jquery-3.2.1.min.js\"></script>"
                + "<script type=\"text/javascript\" src=\"" + "share.js\"></script>";

        t = t + buildHtml();

        // Each call replaces the whole page, so the scroll position and any script state reset on
        // every background or alignment change.
        webView.loadDataWithBaseURL(ConfigCenter.getWebEditUrl(),
                t, "text/html", "utf-8", null);
    }

    /**
     * 隐藏背景选择
     */
    public final void hideBgSelector() {
        bgSelectorPanel.setVisibility(View.GONE);
    }

    /**
     * 构造HTML源代码
     */
    public final String buildHtml() {
        // The app name is shown as a right-aligned footer under the body.
        String local = getString(R.string.app_name);

        // Only the title is HTML-escaped; bodyHtml is inserted as markup. String.valueOf turns a
        // null title into the text "null" rather than throwing.
        String html =
                "<body style='height:100%'>" +
                        "<div id='divBody' style='padding:30px 30px 60px 30px;height:100%;'>" +
                        "<p style='text-align:" + (centerAlign ? "center" : "left") + ";margin:15px 0px 40px 0px;font-size:18px;border-bottom:0px solid;'>" + TextUtils.htmlEncode(String.valueOf(shareTitle)) + "</p>" +
                        "<div style='min-height:300px;font-size:16px;word-break:break-all;text-align:justify;'>" + bodyHtml + "</div>"
                        + "<div style='float:left;width:100%;font-size:12px;text-align:right;padding:40px 0px 30px 0px;'>" + local + "</div>"
                        + "</div></body>";

        return html;
    }

    /**
     * 写pdf
     */
    public final void writePdfFile() throws IOException {
        // Runs only from the layout callback of printToPdf, which has already set pdfDescriptor,
        // pageRanges and printAdapter. Below KitKat nothing is written and no message is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PrintDocumentAdapter.WriteResultCallback writeListen = createWriteCallback(new InvocationHandler() {
                @Override
                public Object invoke(final Object proxy, final Method method, final Object[] args) {
                    String n = method.getName();
                    if (n.equals("onWriteFinished")) {
                        // Example: a path ending in "/Notes.pdf" gives the share name "Notes.pdf".
                        String getFileName = pdfPath.substring(pdfPath.lastIndexOf('/') + 1);

                        ShareHelper shareHelper = new ShareHelper();
                        shareHelper.sharePdf(ShareBodyActivity.this, getFileName, pdfPath);

                        // Finishing here keeps the activity from being reused after a successful
                        // share; on failure it stays open with a toast.
                        finish();
                    } else {
                        Toast.makeText(ShareBodyActivity.this, getString(R.string.outFail), Toast.LENGTH_SHORT).show();
                    }
                    return null;
                }
            });
            printAdapter.onWrite(pageRanges, pdfDescriptor,
                    new CancellationSignal(), writeListen);
        }
    }

    /**
     * 打印
     */
    public final void printPage() {
        hideBgSelector();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hands a fresh adapter to the system print dialog, which then manages layout and
            // writing itself, unlike the manual PDF chain.
            PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            PrintAttributes attributes = builder.build();

            String jobName = getString(R.string.app_name) + " Document";
            printManager.print(jobName, printAdapter, attributes);
        } else {
            Toast.makeText(this, getString(R.string.thisVerNotThisFunc), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 保存图片到图库
     */
    public final void saveImageToGallery() {
        hideBgSelector();
        // Both image buttons are disabled so a second tap cannot start a parallel capture, and
        // they are enabled again only when capture fails.
        findViewById(R.id.btn_img).setEnabled(false);
        findViewById(R.id.imgSaveImg).setEnabled(false);

        // The Handler is bound to the calling main thread, so the delayed capture and its toasts
        // run on the UI thread.
        Handler h = new Handler();
        //延迟300毫秒后截图
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                //截图处理
                ShareHelper shareHelper = new ShareHelper();
                Bitmap bitmap = shareHelper.captureWebView(webView);
                if (bitmap == null) {
                    Toast.makeText(ShareBodyActivity.this, getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
                    findViewById(R.id.btn_img).setEnabled(true);
                    findViewById(R.id.imgSaveImg).setEnabled(true);
                    return;
                }
                // Stays false when saving throws, so an exception leads to the failure toast and
                // the activity still finishes.
                Boolean saveSuccess = false;
                try {
                    saveSuccess = shareHelper.saveBitmapToGallery(ShareBodyActivity.this, bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The bitmap is recycled on every path after saving, success or not, because
                    // it is no longer used.
                    bitmap.recycle();
                }

                Toast.makeText(ShareBodyActivity.this, saveSuccess ? getString(R.string.saveImgToPhoto) : getString(R.string.saveFail), Toast.LENGTH_SHORT).show();
                finish();
            }
        }, 300);
    }


    /**
     * 导出图片
     */
    public final void exportImage() {
        hideBgSelector();
        findViewById(R.id.btn_img).setEnabled(false);
        findViewById(R.id.imgSaveImg).setEnabled(false);
        Toast.makeText(ShareBodyActivity.this, getString(R.string.buildImg), Toast.LENGTH_SHORT).show();

        // The timestamped name, as year-month-day_hour-minute-second, keeps repeated exports from
        // overwriting each other, except within the same second.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        final String imagePath = AppUtils.getCachePath(this) + "/" + sdf.format(new Date()) + ".jpg";

        Handler h = new Handler();
        //延迟300毫秒后截图
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                ShareHelper shareHelper = new ShareHelper();
                Bitmap bitmap = shareHelper.captureWebView(webView);
                if (bitmap == null) {
                    Toast.makeText(ShareBodyActivity.this, getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
                    findViewById(R.id.btn_img).setEnabled(true);
                    findViewById(R.id.imgSaveImg).setEnabled(true);
                    return;
                }
                try (FileOutputStream fos = new FileOutputStream(imagePath)) {
                    // JPEG quality 100 keeps full detail, at the cost of large files for long
                    // pages.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();

                    File checkfile = new File(imagePath);
                    if (checkfile.exists()) {
                        // Integer division by 1024 rounds down: 900,000 bytes gives 878 KB, which
                        // is over 800 and shows the long-image warning before sharing.
                        long kb = checkfile.length() / 1024;
                        if (kb > 800) {
                            //图片超过800KB时提示
                            Toast.makeText(ShareBodyActivity.this, getString(R.string.shareLongImgMsg), Toast.LENGTH_LONG).show();
                        }
                    }

                    ShareHelper shareHelper2 = new ShareHelper();
                    shareHelper2.shareImageFile(ShareBodyActivity.this, shareTitle, imagePath);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ShareBodyActivity.this, getString(R.string.shareFail), Toast.LENGTH_SHORT).show();
                } finally {
                    bitmap.recycle();
                }

                finish();
            }
        }, 300);
    }

    /**
     * Static accessors give callers holding the activity its WebView, title and PDF path. They
     * also give access to hiding the panel and writing the PDF.
     */
    public static WebView getWebView(ShareBodyActivity shareBodyActivity) {
        return shareBodyActivity.webView;
    }

    public static String getShareTitle(ShareBodyActivity shareBodyActivity) {
        return shareBodyActivity.shareTitle;
    }

    public static void dismissBgSelector(ShareBodyActivity shareBodyActivity) {
        shareBodyActivity.hideBgSelector();
    }

    public static void writePdfFromActivity(ShareBodyActivity shareBodyActivity) throws IOException {
        shareBodyActivity.writePdfFile();
    }

    public static String getPdfPath(ShareBodyActivity shareBodyActivity) {
        return shareBodyActivity.pdfPath;
    }

    /**
     * Builds the layout callback from ProxyFactory so that its method calls reach the given
     * handler. printToPdf uses it to continue into writePdfFile.
     */
    public static PrintDocumentAdapter.LayoutResultCallback createLayoutCallback(
            InvocationHandler handler
    ) throws IOException {
        return (PrintDocumentAdapter.LayoutResultCallback) ProxyFactory.forInterface(PrintDocumentAdapter.LayoutResultCallback.class)
                .handler(handler)
                .build();
    }

    /**
     * Builds the write callback the same way; writePdfFile's handler shares the PDF on
     * onWriteFinished.
     */
    public static PrintDocumentAdapter.WriteResultCallback createWriteCallback(
            InvocationHandler handler
    ) throws IOException {
        return (PrintDocumentAdapter.WriteResultCallback) ProxyFactory.forInterface(PrintDocumentAdapter.WriteResultCallback.class)
                .handler(handler)
                .build();
    }
}
