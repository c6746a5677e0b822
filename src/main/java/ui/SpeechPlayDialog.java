/*
 * A dialog fragment that plays, stops or deletes one audio file whose path and title come in
 * through the fragment arguments set by newInstance. The three buttons reach play, stop and delete
 * through onClick, and deletion first asks for confirmation in a second AlertDialog. At most one
 * MediaPlayer is held in player: play and delete release it through stop first, and onStop
 * releases it when the fragment stops. The delete listener lives only in a field, not the
 * arguments, so a fragment the system recreates has none.
 */
package ui;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone487.R;

import java.io.File;

/**
 * Plays a thing's recorded speech (a .wav file), stops it, or deletes the file and tells the
 * listener.
 */
public class SpeechPlayDialog extends DialogFragment implements View.OnClickListener {

    public interface OnSpeechFileDelListener {
        void onSpeechFileDel(String path);
    }

    public String path;
    public OnSpeechFileDelListener listener;
    public MediaPlayer player;

    public static SpeechPlayDialog newInstance(String wavPath, String title, OnSpeechFileDelListener listener) {
        SpeechPlayDialog dialog = new SpeechPlayDialog();
        Bundle b = new Bundle();
        b.putString("path", wavPath);
        b.putString("title", title);
        dialog.setArguments(b);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.speech_play_dialog, container, false);
        // Read from the arguments here, not kept from newInstance, so a recreated fragment still
        // knows its file.
        path = getArguments().getString("path");
        ((TextView) view.findViewById(R.id.tv_title)).setText(getArguments().getString("title"));
        view.findViewById(R.id.btn_play).setOnClickListener(this);
        view.findViewById(R.id.btn_stop).setOnClickListener(this);
        view.findViewById(R.id.btn_del).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                play();
                break;
            case R.id.btn_stop:
                stop();
                break;
            case R.id.btn_del:
                new AlertDialog.Builder(getContext()).setMessage(getString(R.string.del) + "?")
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                delete();
                            }
                        }).show();
                break;
        }
    }

    public final void play() {
        // Releasing first means pressing play again drops the old player and restarts from the
        // beginning instead of stacking players.
        stop();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {
            // A failure in setDataSource, prepare or start releases the half-set-up player and
            // nulls it before the toast, so stop and onStop see no stale player.
            stop();
            Toast.makeText(getContext(), getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    public final void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public final void delete() {
        // Playback is released before the file is removed.
        stop();
        new File(path).delete();
        if (listener != null) listener.onSpeechFileDel(path);
        dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        stop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the host is not referenced after detaching; delete's null check covers the
        // cleared field.
        listener = null;
    }
}
