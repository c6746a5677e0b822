/*
 * Shows a yes/no alert and blocks the calling thread until a button is pressed, returning true
 * only for the confirm button. confirm installs the static handler, and the constructor shows the
 * dialog and runs a nested Looper.loop(). A click stores 1 or 0 in result and posts to that
 * handler, and the handler's throw ends the loop so the constructor can return.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dranozo.android.phone487.R;

public class ConfirmDialog{

    public int result;
    public static Handler handler;

    public static class MessageHandler extends Handler {
        // Throwing here ends the nested Looper.loop() started by the dialog
        @Override
        public void handleMessage(Message message){
            throw new RuntimeException();
        }
    }

    public final int getResult(){
        return result;
    }

    public static boolean confirm(Context context,String title,String message){
        // Handler() binds to the calling thread's looper, so the posted message is handled inside
        // the nested loop. It must be set before any click, because ButtonListener posts to it.
        handler = new MessageHandler();
        int result = new ConfirmDialog(context,title,message).getResult();
        return (result==1);
    }

    public ConfirmDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Confirm maps to 1 and cancel to 0, matching the test in confirm.
        ButtonListener buttonListener2 = new ButtonListener(1);
        ButtonListener buttonListener3 = new ButtonListener(0);

        builder.setPositiveButton(context.getString(R.string.confirm), buttonListener2);
        builder.setNegativeButton(context.getString(R.string.cancel), buttonListener3);
        builder.setTitle(title).setMessage(message).create().show();
        // Blocks in a nested message loop until a button press makes the handler throw
        try {
            Looper.loop();
        } catch (Exception ignored) {
        }
    }

    public final class ButtonListener implements DialogInterface.OnClickListener {
        public int which;
        public ButtonListener(int which){
            this.which = which;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Stores the listener's own code, not the dialog's which argument, which this field
            // shadows.
            result = this.which;
            Message m = handler.obtainMessage();
            handler.sendMessage(m);
        }
    }


}
