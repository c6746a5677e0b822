/*
 * Bottom-anchored popup raised when an alarm fires, shown over the lock screen. onCreate reads
 * alarmId and notifyId from the extras, and loadAlarm parses the alarm, fills in the title and
 * time, then rings or vibrates according to the ringer mode. The buttons complete the linked
 * thing, open it (asking for a password if it is encrypted), snooze for 60 or 10 minutes, or
 * close. Every path silences the static player and vibrator through stopAlarm. Any click sets
 * isRingstoned, which stops playRingtone from starting afterwards.
 */
package com.dranozo.android.phone.alarm;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone.utils.Voice;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Alarm;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import java.util.ArrayList;
import java.util.List;

import app.ui.dialog.NotePasswordFragment;
import alarm.ui.AlarmHelper;
import app.service.AlarmService;
import app.ui.AlarmAttachment;

public class Alarm_popup_Activity extends AppCompatActivity implements View.OnClickListener, NotePasswordFragment.NotePasswordListener {
    /**
     * Ringtone player shared across instances; initPlayer creates it and the completion callback
     * clears it.
     */
    public static MediaPlayer player;
    public Alarm alarm;
    /**
     * Fetched once from the system service and then reused.
     */
    public static Vibrator vibrator;
    public float downX = 0, upX = 0, downY = 0, upY = 0;
    public int notifyId = 0;
    /**
     * Set on any click; once it is true, playRingtone returns early.
     */
    public boolean isRingstoned = false;

    public Alarm_popup_Activity() {
    }

    public static MediaPlayer getPlayer() {
        return player;
    }

    public static MediaPlayer setPlayer(MediaPlayer player) {
        Alarm_popup_Activity.player = player;
        return player;
    }

    @Override
    public void onClick(final View v) {
        // Marking the alarm handled before dispatching means a late playRingtone call cannot
        // restart the sound.
        isRingstoned = true;
        switch (v.getId()) {
            case R.id.lyFinish:
                finishAlarm();
                break;
            case R.id.lyNote:
                openNote();
                break;
            case R.id.lyAlarmAgain60:
                snooze(60);
                break;
            case R.id.lyAlarmAgain10:
                snooze(10);
                break;
            case R.id.lyClose:
                // Close plays a short sound, removes the notification and leaves without
                // completing or snoozing.
                Voice.playSound(this, Voice.VoiceType.voiceBe);
                AlarmHelper.cancelNotification(notifyId);
                finish();
                break;
            // Taps on the window body (ly_win) or any other view only silence the alarm and leave
            // the popup open.
            default:
                stopAlarm();
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_popup_activity);
        final Window win = getWindow();
        // Lets the popup wake the device and appear above the keyguard, and keeps the screen on
        // while it is shown.
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        // Zero padding, full width, content height and bottom gravity together make the window a
        // bottom sheet.
        win.getDecorView().setPadding(0, 0, 0, 0);
        final WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        win.setAttributes(lp);

        if (getIntent() != null && getIntent().getExtras() != null) {
            final String alarmId = getIntent().getExtras().getString("alarmId");
            // Without an alarm id there is nothing to show, so the activity closes at once;
            // missing extras do the same.
            if (alarmId == null) {
                finish();
                return;
            }
            notifyId = getIntent().getExtras().getInt("notifyId");
            findViewById(R.id.ly_win).setOnClickListener(this);
            findViewById(R.id.lyNote).setOnClickListener(this);
            findViewById(R.id.lyFinish).setOnClickListener(this);
            findViewById(R.id.lyAlarmAgain60).setOnClickListener(this);
            findViewById(R.id.lyAlarmAgain10).setOnClickListener(this);
            findViewById(R.id.lyClose).setOnClickListener(this);
            loadAlarm(alarmId);
            // On recreation, a leftover time-set dialog is dismissed.
            if (savedInstanceState != null) {
                final DialogFragment timeSetFragment = (DialogFragment) getSupportFragmentManager()
                        .findFragmentByTag("timeSetFragment");
                if (timeSetFragment != null) {
                    timeSetFragment.dismiss();
                    return;
                }

            }
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Silences first, then releases the player because the activity is going away.
        stopAlarm();
        if (getPlayer() != null) {
            getPlayer().release();
        }
        super.onDestroy();
    }

    @Override
    public void onEncryPwOk() {
        final Thing thing = new ThingSys().loadThing(alarm.getThingId(), alarm.getThingRid());
        if (thing != null) {
            ThingHelper.openEdit(Alarm_popup_Activity.this, thing, Thing.DoRange.One);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops sound and vibration without completing the alarm.
        stopAlarm();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            upX = event.getX();
            upY = event.getY();
            // A move of over 100 pixels on either axis counts as a swipe. Down at (10, 50) and up
            // at (10, 200) gives 150 vertically and silences the alarm; shorter moves do nothing.
            // Returning true consumes the down event so the matching up event arrives here.
            if (Math.abs(downY - upY) > 100 || Math.abs(downX - upX) > 100) {
                stopAlarm();
            }
        }
        return true;
    }

    public final void finishAlarm() {
        stopAlarm();
        // If the thing can no longer be loaded, only the sound stops and the popup stays open.
        final Thing thing = new ThingSys().loadThing(alarm.getThingId(), alarm.getThingRid());
        if (thing == null) {
            return;
        }
        final List<Thing> thingList = new ArrayList<>();
        thingList.add(thing);
        AlarmHelper.cancelNotification(notifyId);
        Voice.playSound(this, Voice.VoiceType.voiceFinish);
        // Completion goes through the batch call with a one-element list.
        new ThingSys().setCompletedBatch(thingList, true);
        finish();
    }

    /**
     * Returns null when no alarm sound is configured, which makes playRingtone fall back to the
     * bundled resource.
     */
    public final String getRingtonePath() {
        AlarmAttachment song = ConfigCenter.getAlarmSound(this);
        if (song == null) {
            return null;
        }
        return song.getNote();
    }

    public final void initPlayer() {
        if (getPlayer() == null) {
            setPlayer(new MediaPlayer());
            // No looping: the sound plays once, then the completion callback releases the player.
            getPlayer().setLooping(false);
            getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    getPlayer().start();
                }
            });
            getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    getPlayer().release();
                    setPlayer(null);
                }
            });
            getPlayer().setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    getPlayer().release();
                    return false;
                }
            });
        }
    }

    public final void loadAlarm(final String alarmId) {
        final AlarmService alarmService = new AlarmService();
        alarm = alarmService.parseAlarm(alarmId);
        if (alarm == null) {
            finish();
            return;
        }

        final TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(alarm.getThingTitle());
        // The time line appears only when the thing has a start time, written as "start ~ end".
        if (alarm.getThingStartTime() != null) {
            final String startTime = ThingHelper.getDateStr(this, alarm.getThingStartTime());
            final String endTime = ThingHelper.getDateStr(this, alarm.getThingEndTime());
            final TextView tvThingTime = (TextView) findViewById(R.id.tvThingTime);
            tvThingTime.setText(startTime + " ~ " + endTime);
        }

        // NoAudio alarms show only the text, with no sound or vibration.
        if (alarm.getAction() == Alarm.AlarmAction.NoAudio) {
            return;
        }

        // Silent and vibrate ringer modes vibrate instead of ringing, and normal mode plays the
        // ringtone.
        final int ringMode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode();
        switch (ringMode) {
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE:
                startVibration();
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                playRingtone();
                break;
        }
    }

    public final void openNote() {
        stopAlarm();
        AlarmHelper.cancelNotification(notifyId);
        final Thing thing = new ThingSys().loadThing(alarm.getThingId(), alarm.getThingRid());
        if (thing != null) {
            // For an encrypted thing the activity stays open to host the password dialog, and
            // onEncryPwOk opens the editor once it succeeds. Otherwise the editor opens and the
            // popup closes.
            if (thing.isEncrypt()) {
                showPasswordDialog();
                return;
            }
            ThingHelper.openEdit(this, thing, Thing.DoRange.One);
        }
        finish();
    }

    public final void playRingtone() {
        // Skips playing once the user has acted on the popup or the popup is closing.
        if (isRingstoned || isFinishing()) {
            return;
        }
        initPlayer();
        // Stops any sound still playing; if isPlaying throws, the field is cleared and a new
        // player is built.
        try {
            if (getPlayer().isPlaying()) {
                getPlayer().stop();
            }
        } catch (final Exception e) {
            player = null;
            initPlayer();
        }
        try {
            getPlayer().reset();
            final String ringtonePath = getRingtonePath();
            if (ringtonePath == null) {
                // With no configured path, the bundled resource is addressed through an
                // android.resource URI built from the package name.
                final Uri ringtoneUri = Uri.parse("android.resource://" + getPackageName() + "/2131689475");
                getPlayer().setDataSource(this, ringtoneUri);
            } else {
                getPlayer().setDataSource(ringtonePath);
            }
            // Prepared synchronously; the start happens in the prepared callback from initPlayer.
            // A failure releases the player and falls back to vibration.
            getPlayer().prepare();
        } catch (final Exception e) {
            e.printStackTrace();
            if (getPlayer() != null) {
                getPlayer().release();
                setPlayer(null);
            }
            startVibration();
        }
    }

    public final void showPasswordDialog() {
        final NotePasswordFragment fragment = new NotePasswordFragment();
        fragment.setListener(this);
        fragment.show(getSupportFragmentManager(), "notePwFrag");
    }

    public final void snooze(final int minutes) {
        stopAlarm();
        Voice.playSound(this, Voice.VoiceType.voiceBe);
        AlarmHelper.cancelNotification(notifyId);
        // minutes is 60 or 10 from the buttons. The order of stop, chime, cancel, schedule and
        // finish leaves no sound or notification behind.
        AlarmHelper.scheduleSnooze(this, alarm, minutes);
        finish();
    }

    public final void startVibration() {
        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        // The pattern starts with a 1000 ms pause, then alternates 800 ms on with 1000 ms off. Its
        // nine pause and buzz pairs total 16200 ms, and -1 plays it once without repeating.
        vibrator.vibrate(
                new long[]{1000, 800, 1000, 800, 1000, 800, 1000, 800, 1000, 800, 1000, 800, 1000, 800, 1000, 800, 1000, 800},
                -1);
    }

    /**
     * The player is stopped, reset and released only while it is playing; an idle player is left
     * as it is. Exceptions are logged, and vibration is cancelled in every case.
     */
    public final void stopAlarm() {
        if (getPlayer() != null) {
            try {
                if (getPlayer().isPlaying()) {
                    getPlayer().stop();
                    getPlayer().reset();
                    getPlayer().release();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        if (vibrator != null) {
            vibrator.cancel();
        }
    }

}
