/*
 * Shows a small bottom-anchored window, also over the lock screen, offering to mark one item
 * finished or unfinished; the item comes from the thingId and thingRid extras. The button plays a
 * sound, flips the item's finished state through setCompletedBatch and closes. The window also
 * closes by itself after five seconds, or on a touch that no view handles.
 */
package com.dranozo.android.phone.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dranozo.android.phone.utils.Voice;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetListUnFinishActivity extends AppCompatActivity {

    /**
     * Auto-close timer; onDestroy cancels it.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_list_un_finish_activity);
        Window win = this.getWindow();
        // These flags let the window appear over the keyguard and keep the screen on while it
        // shows.
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED         //解锁后可显示加上
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);         //点亮此界面
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();

        // Full width, content height, pinned to the bottom of the screen.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;//宽高可设置具体大小
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.BOTTOM;
        win.setAttributes(lp);

        // Both extras are required; a missing one closes the window before anything is shown.
        final String tid = getIntent().getStringExtra("thingId");
        if (tid == null) {
            finish();
            return;
        }

        final String rid = getIntent().getStringExtra("thingRid");
        if (rid == null) {
            finish();
            return;
        }



        final Thing thing = new ThingSys().loadThing(tid, rid);
        if (thing == null) {
            finish();
            return;
        }
        // A finished item gets a "cancel" + "finish" label and an unfinished one a plain "finish"
        // label.
        final boolean isFinish = thing.getStatus() == Thing.ThingStatus.Finish ? true : false;

        String sText = isFinish ? (getString(R.string.cancel) + getString(R.string.finish)) : getString(R.string.finish);
        TextView tv = (TextView) findViewById(R.id.tv_text);
        tv.setText(sText + ": " + thing.getTitle());



        View btn = findViewById(R.id.btn_submit);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Voice.playSound(WidgetListUnFinishActivity.this, Voice.VoiceType.voiceBe);

                List<Thing> things = new ArrayList<>();
                things.add(thing);

                // Passing the inverse of the current state makes the button toggle it.
                new ThingSys().setCompletedBatch(things, !isFinish);
                finish();
            }
        });

        timer = new Timer();
        // The TimerTask runs on the timer's own thread, so finish is posted to the UI thread; 5 *
        // 1000 ms is five seconds.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        }, 5 * 1000);

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a pending auto-close from firing after the activity is gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Any press that reaches the activity rather than a view closes it; the event is then
        // reported as not consumed.
        if (MotionEvent.ACTION_DOWN == event.getAction()) {
            finish();
        }
        return false;
    }
}
