/*
 * Shows a note's tree list and lets the user share it as plain text, as HTML or as a JPEG image,
 * or save that image to the gallery. onCreate loads the Thing for the "noteId" extra and hosts a
 * TreeListFragment whose data list and RecyclerView feed every share action, and onClick routes
 * each button to its action. The text and HTML paths run at once, while both image paths post a
 * Runnable 300 ms later that builds one bitmap through createShareBitmap and recycles it after
 * use. Each action disables its button first, and most paths finish the activity afterwards.
 */
package com.dranozo.android.phone.share;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.share.ShareHelper;

import com.dranozo.android.phone.list.TreeListFragment;
import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.SwipeBackActivity;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.ui.DensityUtil;

public class ShareTreeActivity extends SwipeBackActivity implements View.OnClickListener {
  public String noteId;
  public Thing thing;
  public TreeListFragment treeFragment;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.share_tree_activity);
    noteId = getIntent().getStringExtra("noteId");
    thing = ThingSys.loadThing(noteId, "");
    // finish() does not return, so setup returns here explicitly; later share actions
    // read thing.getTitle().
    if (thing == null) {
      finish();
      return;
    }
    findViewById(R.id.imgBack).setOnClickListener(this);
    findViewById(R.id.btn_text).setOnClickListener(this);
    findViewById(R.id.btn_htm).setOnClickListener(this);
    findViewById(R.id.btn_img).setOnClickListener(this);
    findViewById(R.id.imgSaveImg).setOnClickListener(this);
    // A new fragment is added only on first creation; after recreation the fragment manager
    // restores it, so it is fetched by the same "treeFragment" tag used in replace.
    if (savedInstanceState == null) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      treeFragment = TreeListFragment.newInstance(null, noteId, 2);
      transaction.replace(R.id.main_content, treeFragment, "treeFragment");
      transaction.commit();
    } else {
      treeFragment = (TreeListFragment) getSupportFragmentManager()
        .findFragmentByTag("treeFragment");
    }
  }

  public final void shareImage() {
    findViewById(R.id.btn_img).setEnabled(false);
    Toast.makeText(this, getString(R.string.buildImg), Toast.LENGTH_SHORT).show();
    // File names follow yyyy-MM-dd_HH-mm-ss.jpg in the cache directory, so two images made within
    // the same second share a path.
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM" +
      "-dd_HH-mm-ss");
    final String imagePath = AppUtils
      .getCachePath(ShareTreeActivity.this) + "/" + dateFormat.format(new Date())
      + ".jpg";
    android.os.Handler handler = new android.os.Handler();
    // The Handler is bound to the calling thread's looper, and the capture starts 300 ms after the
    // toast above is queued.
    handler.postDelayed(new Runnable() {
      public void run() {
        Bitmap bitmap = null;
        try {
          bitmap = getTreeBitmap(ShareTreeActivity.this);
          // Try-with-resources closes the stream before the path is handed to shareImageFile, and
          // quality 100 is the highest JPEG setting.
          try (FileOutputStream outStream = new FileOutputStream(imagePath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
          }
          ShareHelper share = new ShareHelper();
          share.shareImageFile(ShareTreeActivity.this, getThing(ShareTreeActivity
            .this).getTitle(), imagePath);
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(getApplicationContext(), getString(R.string.shareFail),
            Toast.LENGTH_SHORT).show();
          findViewById(R.id.btn_img).setEnabled(true);
        } finally {
          // Only the written file is shared, so the bitmap is recycled whether or not sharing
          // succeeded.
          if (bitmap != null) {
            bitmap.recycle();
          }
        }
        finish();
      }
    }, 300);
  }

  public final void shareText() {
    findViewById(R.id.btn_text).setEnabled(false);
    ShareHelper share = new ShareHelper();
    // shareThings reports failure through its return value; the activity finishes either way.
    if (!share
      .shareThings(this, treeFragment.getDataList(),
        thing.getTitle())) {
      Toast.makeText(this, getString(R.string.shareFail),
        Toast.LENGTH_SHORT).show();
    }
    finish();
  }

  public final void shareHtml() {
    findViewById(R.id.btn_htm).setEnabled(false);
    ShareHelper share = new ShareHelper();
    if (!share
      .shareHtmlList(this, treeFragment.getDataList(),
        thing.getTitle())) {
      Toast.makeText(this, getString(R.string.shareFail),
        Toast.LENGTH_SHORT).show();
    }
    finish();
  }

  public final void saveImageToPhoto() {
     // disable buttons
    findViewById(R.id.btn_img).setEnabled(false);
    findViewById(R.id.imgSaveImg).setEnabled(false);
    // start execute
    android.os.Handler handler = new android.os.Handler();
    handler.postDelayed(new Runnable() {
      public void run() {
        ShareHelper share = new ShareHelper();
        Bitmap bitmap = getTreeBitmap(ShareTreeActivity.this);
        if (bitmap != null) {
          // isSucc starts false, so an exception from saveBitmapToGallery ends in the saveFail
          // toast.
          Boolean isSucc = false;
          try {
            isSucc = share.saveBitmapToGallery(ShareTreeActivity.this, bitmap);
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            bitmap.recycle();
          }
          Toast.makeText(ShareTreeActivity.this, getString(isSucc ? R
            .string.saveImgToPhoto : R.string.saveFail), Toast
            .LENGTH_SHORT).show();
        } else {
          Toast.makeText(ShareTreeActivity.this, getString(R.string.saveFail),
            Toast.LENGTH_SHORT).show();
          // On a null bitmap the activity stays open, unlike the success path, and the disabled
          // buttons are re-enabled so the user can retry.
          findViewById(R.id.btn_img).setEnabled(true);
          findViewById(R.id.imgSaveImg).setEnabled(true);
          return;
        }
        finish();
      }
    }, 300);
  }

  /**
   * These static helpers let the anonymous Runnable reach the activity and its thing through an
   * explicit reference.
   */
  public static Bitmap getTreeBitmap(ShareTreeActivity act) {
    return act.createShareBitmap();
  }

  public static Thing getThing(ShareTreeActivity act) {
    return act.thing;
  }

  public final Bitmap createShareBitmap() {
    ShareHelper share = new ShareHelper();
    // The padding is 10 dp in pixels; if dpToPx yields 20, the capture receives 40 and 160.
    int paddingPix = DensityUtil.dpToPx(this, 10.0F);
    Bitmap bmpRV = share.captureRecyclerView(treeFragment.getRecycleView(),
      true, paddingPix * 2, paddingPix * 8);
    // footer
    TextView from = findViewById(R.id.txtFrom);
    // The footer text is set to the app name before captureView renders that view.
    from.setText(getString(R.string.app_name));
    Bitmap bmpFooter = share.captureView(findViewById(R.id.txtFrom), true);
    Bitmap result = share.stitchBitmaps(bmpRV, bmpFooter, getApplicationContext());
    // Either capture may be null, hence the checks; both sources are recycled once stitched, and
    // only result goes back to the caller, which recycles it.
    if (bmpRV != null) {
      bmpRV.recycle();
    }
    if (bmpFooter != null) {
      bmpFooter.recycle();
    }
    return result;
  }

  @Override
  public void onClick(View v) {
    // Views with other ids fall through the switch and are ignored.
    switch (v.getId()) {
      case R.id.imgBack:
        finish();
        break;
      case R.id.btn_text:
        shareText();
        break;
      case R.id.btn_htm:
        shareHtml();
        break;
      case R.id.btn_img:
        shareImage();
        break;
      case R.id.imgSaveImg:
        saveImageToPhoto();
        break;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Storage permissions are requested on every start, before any image action can write a file.
    AppUtils.requestStoragePermissions(this);
  }
}
