/*
 * Shows how much space the cached speech recordings take and lets the user delete them.
 * LoadSpeechFileSizeTask asks AppUtils for the size on a background thread and writes the result,
 * or the error message, into tvSpeechFileSize. The delete dialog calls
 * AppUtils.deleteOldRecordings and then starts a new size task so the label is refreshed. A note
 * header toggles its body text open and closed.
 */
package com.dranozo.android.phone.account;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dranozo.android.phone.utils.AppUtils;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.SwipeBackActivity;
import com.dranozo.android.phone487.R;

public class SpeechSetActivity extends SwipeBackActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.speech_set_activity);
        // The skin background is applied to the root layout before the views are wired, so this
        // screen matches the selected theme.
        SkinUtil.applyBackground(this, findViewById(R.id.ly_main));
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.rl_delSpeech).setOnClickListener(this);
        findViewById(R.id.txt_note).setOnClickListener(this);

        // The size label is filled in asynchronously; the "" argument is ignored by
        // doInBackground.
        LoadSpeechFileSizeTask loadThemeTask = new LoadSpeechFileSizeTask(this);
        loadThemeTask.execute("");
    }

    // 弹出提示对话框，确认是否删除录音
    public final void showDeleteSpeechDialog() {
        // Nothing is deleted until the user presses the positive button; the negative button only
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.delSpeechFileRemind))
                .setPositiveButton(
                        getString(R.string.del),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // 删除录音音频文件
                                new AppUtils().deleteOldRecordings(SpeechSetActivity.this, 30);
                                // Runs a new task after deletion, since an AsyncTask instance can
                                // be executed only once. The "deleted" toast is shown right away,
                                // without waiting for the size to reload.
                                SpeechSetActivity.this
                                        .new LoadSpeechFileSizeTask(SpeechSetActivity.this)
                                        .execute("");

                                Toast.makeText(SpeechSetActivity.this,
                                        getString(R.string.deleted), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * A non-static inner class, so onPostExecute can call the activity's findViewById; the context
     * field is only passed to AppUtils.
     */
    public class LoadSpeechFileSizeTask extends AsyncTask<String, Integer, String> {
        public Context context;

        public LoadSpeechFileSizeTask(Context context) {
            this.context = context;
        }

        @Override
        public String doInBackground(String... params) {
            // On an exception the message string is returned instead of a size, so the label shows
            // the error text.
            try {
                return new AppUtils().getSpeechCacheSize(context);
            } catch (Exception ex) {
                return ex.getMessage();
            }
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }

        /**
         * Runs on the UI thread and writes the size or error text into tvSpeechFileSize.
         */
        @Override
        public void onPostExecute(String msg) {
            ((TextView) findViewById(R.id.tvSpeechFileSize)).setText(msg);
        }

        @Override
        public void onCancelled() {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.rl_delSpeech:
                showDeleteSpeechDialog();
                break;
            case R.id.txt_note:
                View txt_noteBody = findViewById(R.id.txt_noteBody);
                // Toggles the note body: GONE becomes VISIBLE, and any other state, including
                // INVISIBLE, becomes GONE.
                txt_noteBody.setVisibility(txt_noteBody.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                break;
        }
    }
}
