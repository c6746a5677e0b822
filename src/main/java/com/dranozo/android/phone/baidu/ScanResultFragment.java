/*
 * A dialog that turns the OCR JSON in body into paragraphs and shows them as plain text,
 * re-parsing on every change of the seek bar. The bar starts at the paragraph space stored in
 * ConfigCenter. OK stores the bar's value, parses again as HTML and hands the text to the listener
 * unless it is an error; either button closes the dialog. The listener comes from newInstance or
 * setListener and is dropped on detach.
 */
package com.dranozo.android.phone.baidu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone487.R;

/**
 * Shows the scanned text with its paragraphs, lets the user tune the paragraph space (kept in
 * ConfigCenter) and hands the accepted text to the listener.
 */
public class ScanResultFragment extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public interface ScanResultListener {
        void onReturnScanResult(String text);
    }

    public ScanResultListener listener;
    public String body;
    public TextView resultText;
    public SeekBar spaceBar;

    /**
     * The body travels in the arguments Bundle and is read back in onCreateView, while the
     * listener is only kept in the field.
     */
    public static ScanResultFragment newInstance(String body, ScanResultListener listener) {
        ScanResultFragment f = new ScanResultFragment();
        Bundle b = new Bundle();
        b.putString("body", body);
        f.setArguments(b);
        f.listener = listener;
        return f;
    }

    public void setListener(ScanResultListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.scan_result_fragment, container, false);
        // onProgressChanged and onClick both parse this body, so they rely on onCreateView having
        // run first.
        body = getArguments().getString("body");
        resultText = (TextView) view.findViewById(R.id.tv_result);
        spaceBar = (SeekBar) view.findViewById(R.id.seekBar);
        spaceBar.setProgress(new ConfigCenter().getScanParagraphSpace());
        spaceBar.setOnSeekBarChangeListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        // The listener was attached after setProgress, so setting the stored value fired nothing;
        // this call fills the text for the starting value.
        onProgressChanged(spaceBar, spaceBar.getProgress(), false);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_ok) {
            // Saved so the next dialog opens at the value the user accepted.
            new ConfigCenter().setScanParagraphSpace(spaceBar.getProgress());
            // With html true, lines are HTML-escaped and paragraphs joined by "<br/>", unlike the
            // plain-text preview.
            String text = new ScanService().parseScanResult(body, spaceBar.getProgress(), true);
            // An "error:" result, or no listener, delivers nothing, but the dialog still closes.
            if (listener != null && !text.startsWith("error:")) listener.onReturnScanResult(text);
        }
        dismiss();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // With a longest line of 20 characters and progress 3, a 16-character line ends its
        // paragraph (16 < 17) and a 17-character one does not.
        resultText.setText(new ScanService().parseScanResult(body, progress, false));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a later click cannot call back into a detached host.
        listener = null;
    }
}
