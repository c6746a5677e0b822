/*
 * Hosts a full-window drawing dialog over an optional background image. onCreate turns the
 * "imagePath" argument into a Uri, and onCreateView loads that image into the PaintView. Pen color
 * and size are read from ConfigCenter as a "color,size" string and written back whenever the user
 * changes either one. All toolbar clicks go through onClick. PaintView reports shape changes back
 * through onShapesChanged, and these enable or disable undo. Cancel and the back key both go
 * through confirmClose, while save hands the rendered bitmap to the PaintListener supplied by
 * setListener and then closes the dialog.
 */
package com.dranozo.android.phone.paint;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone.annex.AnnexUtil;
import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone487.R;

import app.ui.DensityUtil;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PaintFragment extends DialogFragment implements View.OnClickListener, PaintView.PaintViewListener {
    /**
     * Receives the drawn bitmap from ok(), and only when the canvas was changed.
     */
    public interface PaintListener {
        void onPaintViewFinish(Bitmap bitmap);
    }

    /**
     * The path is stored under "imagePath". A null or empty path makes the fragment start with no
     * background image, with hasImage false.
     */
    public static PaintFragment newInstance(String path) {
        PaintFragment f = new PaintFragment();
        Bundle b = new Bundle();
        b.putString("imagePath", path);
        f.setArguments(b);
        return f;
    }

    private View rootView;

    private PaintListener listener;
    private PaintView paintView;
    private ImageView undoButton, sizeIndicator, penButton;
    private SeekBar strokeSeekBar;
    /**
     * grayColor tints the disabled undo button. density is the pixel count of 1dp, and stroke
     * sizes stored in dp are multiplied by it.
     */
    private int grayColor, density;
    private LinearLayout penSettingLayout;

    private Uri imageUri;
    /**
     * True only when a non-empty path was passed. ok() passes its negation to createBitmap.
     */
    private boolean hasImage = false;

    @Override
    public void onClick(View v) {
        // Every toolbar view shares this listener. The seven color buttons share one branch
        // because each carries its color string in its tag.
        switch (v.getId()) {
            case R.id.tv_cancel:
                confirmClose();
                break;
            case R.id.btn_save:
                ok();
                break;
            case R.id.btn_undo:
                paintView.undo();
                break;
            case R.id.btn_pen:
                toggleDragMode();
                break;
            case R.id.btn_pencolor1:
            case R.id.btn_pencolor2:
            case R.id.btn_pencolor3:
            case R.id.btn_pencolor4:
            case R.id.btn_pencolor5:
            case R.id.btn_pencolor6:
            case R.id.btn_pencolor7:
                onColorSelected(v);
                break;
            case R.id.btn_set:
                // The settings button toggles the pen panel. Opening it first reloads the saved
                // size and color so the panel matches what is stored.
                if (penSettingLayout.getVisibility() == View.VISIBLE) {
                    penSettingLayout.setVisibility(View.GONE);
                } else {
                    showPenSettings();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ImageBrowseTransitionTheme);
        // With no arguments, imageUri stays null and hasImage stays false.
        if (this.getArguments() != null) {
            String str = this.getArguments().getString("imagePath");
            if (str == null || str.isEmpty()) {
                hasImage = false;
            } else {
                imageUri = Uri.parse(str);
                hasImage = true;
            }
        }

        grayColor = ContextCompat.getColor(this.getActivity(), R.color.toolColorGray);
        // Computed here, before onCreateView, because the stroke and indicator sizes there are
        // multiplied by it.
        density = DensityUtil.dp2px(getContext(), 1.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.paint_view_fragment, container, false);

        penSettingLayout = (LinearLayout) rootView.findViewById(R.id.ly_penSet);

        ConfigCenter config = new ConfigCenter();
        // The stored preference looks like "#FF0000,5". items[0] goes to Color.parseColor and
        // items[1] is the size in dp.
        String[] items = config.getPaintSizeColor().split(",");

        paintView = (PaintView) rootView.findViewById(R.id.view_paint);
        paintView.setColor(Color.parseColor(items[0]));
        paintView.setBgColor(0xFFFFFFFF);
        // For example, a stored size of 5 on a screen where 1dp is 3px gives a 15px stroke.
        int strokeWidth = Integer.valueOf(items[1]) * density;
        paintView.setStrokeWidth(strokeWidth);
        paintView.setOnDrawListener(this);
        // Any touch on the canvas hides the pen panel. Returning false leaves the touch for
        // PaintView to use for drawing or dragging.
        paintView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                penSettingLayout.setVisibility(View.GONE);
                return false;
            }
        });
        Bitmap bitmap = AnnexUtil.loadBitmap(getContext(), imageUri);
        // When no bitmap was loaded, the canvas is left blank on its white background.
        if (bitmap != null) {
            paintView.setBitmap(bitmap);
        }

        //设置笔类型的切换
        penButton = (ImageView) rootView.findViewById(R.id.btn_pen);
        penButton.setOnClickListener(this);
        //撤销按钮
        undoButton = (ImageView) rootView.findViewById(R.id.btn_undo);
        // Undo starts grey and disabled until PaintView reports at least one shape.
        undoButton.setColorFilter(grayColor);
        undoButton.setEnabled(false);
        undoButton.setOnClickListener(this);

        rootView.findViewById(R.id.tv_cancel).setOnClickListener(this);
        rootView.findViewById(R.id.btn_save).setOnClickListener(this);
        rootView.findViewById(R.id.btn_set).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor1).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor2).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor3).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor4).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor5).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor6).setOnClickListener(this);
        rootView.findViewById(R.id.btn_pencolor7).setOnClickListener(this);

        // The indicator is tinted with the pen color and sized to the stroke in pixels, so it
        // previews the pen.
        sizeIndicator = (ImageView) rootView.findViewById(R.id.img_size);
        sizeIndicator.setColorFilter(Color.parseColor(items[0]));
        int width = Integer.valueOf(items[1]);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width * density, width * density);
        sizeIndicator.setLayoutParams(lp);
        strokeSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        // The progress is set before the listener below is attached, so this initial value is not
        // written back to the config.
        strokeSeekBar.setProgress(width);
        strokeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int width = progress * density;
                paintView.setStrokeWidth(width);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
                sizeIndicator.setLayoutParams(lp);

                ConfigCenter config = new ConfigCenter();
                String[] items = config.getPaintSizeColor().split(",");
                config.setPaintSizeColor(items[0] + "," + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means an ok() after detach delivers no bitmap.
        listener = null;
    }

    @Override
    public void onSizeChanged(int w, int h) {

    }

    @Override
    public void onShapesChanged(ArrayList<DrawShape> shapes) {
        updateUndoState(shapes);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back is handled only on key-down. Returning true consumes it, so the dialog never closes
        // without confirmClose; key-up falls through.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // 监听到返回按钮点击事件
                    confirmClose();
                    return true;
                }
                return false;
            }
        });
    }

    private void confirmClose() {
        // An unchanged canvas closes at once. Otherwise the prompt either dismisses without saving
        // or calls ok() to save.
        if (!paintView.isChanged()) {
            dismiss();
        } else {
            new AlertDialog.Builder(getContext(), R.style.MyAlertDialog)
                    .setMessage(getString(R.string.remarkChangeMsg))
                    .setNegativeButton(getString(R.string.noSubmit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ok();
                        }
                    })
                    .show();
        }

    }

    /**
     * false means drawing mode and true means drag mode. The value is flipped only by
     * toggleDragMode.
     */
    private boolean dragMode = false;

    /**
     * Hides the pen panel and flips the mode for PaintView. The button shows ic_move while
     * dragging and ic_draw while drawing.
     */
    private void toggleDragMode() {
        penSettingLayout.setVisibility(View.GONE);

        dragMode = !dragMode;
        paintView.setDragModel(dragMode);

        if (dragMode) {
            penButton.setImageResource(R.drawable.ic_move);
        } else {
            penButton.setImageResource(R.drawable.ic_draw);
        }
    }

    private void showPenSettings() {
        penSettingLayout.setVisibility(View.VISIBLE);

        ConfigCenter config = new ConfigCenter();
        String[] items = config.getPaintSizeColor().split(",");
        // Both fields come from the stored "color,size" string. Setting the progress also triggers
        // the seek bar listener, which resaves the size.
        strokeSeekBar.setProgress(Integer.valueOf(items[1]));
        updateColorSelection(items[0]);
    }

    private void onColorSelected(View view) {
        // The tag is the color string. The same text is parsed for the pen, matched in
        // updateColorSelection, and saved with the existing size.
        String tag = view.getTag().toString();

        int color = Color.parseColor(tag);
        paintView.setColor(color);

        updateColorSelection(tag);

        sizeIndicator.setColorFilter(color);

        ConfigCenter config = new ConfigCenter();
        String[] items = config.getPaintSizeColor().split(",");
        config.setPaintSizeColor(tag + "," + items[1]);

    }

    /**
     * Matches by exact tag string equality, so the stored color text must equal a button tag to
     * show a selection. The chosen button gets 10dp padding and the radio icon, so it draws
     * larger; the others get 16dp and a plain circle.
     */
    private void updateColorSelection(String tag) {
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.ly_penColor);
        int pa0 = density * 16;
        int pa1 = density * 10;
        for (int i = 0; i < layout.getChildCount(); i++) {
            ImageView img = (ImageView) layout.getChildAt(i);

            if (img.getTag().equals(tag)) {
                img.setPadding(pa1, pa1, pa1, pa1);
                img.setImageResource(R.drawable.ic_radio_button);
            } else {
                img.setPadding(pa0, pa0, pa0, pa0);
                img.setImageResource(R.drawable.ic_circle);
            }
        }
    }

    private void updateUndoState(ArrayList<DrawShape> shapes) {
        // An empty shape list means nothing to undo: the button is disabled and grey. Otherwise it
        // is enabled and tinted white.
        if (shapes.size() == 0) {
            undoButton.setEnabled(false);
            undoButton.setColorFilter(grayColor);
        } else {
            undoButton.setEnabled(true);
            undoButton.setColorFilter(0xFFFFFFFF);
        }
    }

    private void ok() {
        // A bitmap is built only when something changed and a listener is set, but the dialog is
        // always dismissed. createBitmap receives true when no background image path was given.
        if (paintView.isChanged() && listener != null) {
            listener.onPaintViewFinish(paintView.createBitmap(!hasImage));
        }
        dismiss();
    }

    /**
     * Must be called by the host after creating the fragment. onDetach clears it.
     */
    public void setListener(PaintListener listener) {
        this.listener = listener;
    }
}
