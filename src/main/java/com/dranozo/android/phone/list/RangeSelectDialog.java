package com.dranozo.android.phone.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranozo.android.phone487.R;
import com.dranozo.entity.Thing;

/**
 * 重复事项删除/修改选择对话框
 */
public class RangeSelectDialog {
	
	/**
	 * Static, so only one dialog can wait at a time; each call replaces it.
	 */
	public static Handler mHandler;
	public Context context;
	public Thing.DoRange dialogResult;
	
	public RangeSelectDialog(Activity context, String strTitle, boolean isEdit) {
		View v = LayoutInflater.from(context).inflate(R.layout.thing_one_next_all_select, null);
		AlertDialog.Builder lBuilder = new AlertDialog.Builder(context);
		lBuilder.setView(v);
		
		AlertDialog mDialog = lBuilder.create();
		
		((TextView)v.findViewById(R.id.txt_title)).setText(strTitle);
		Button btnOne = (Button)v.findViewById(R.id.btn_one);
		Button btnNext = (Button)v.findViewById(R.id.btn_next);
		Button btnAll = (Button)v.findViewById(R.id.btn_all);
		RangeSelectDialog.ButtonOnClick lButtonOnClick = new RangeSelectDialog.ButtonOnClick(mDialog, Thing.DoRange.One);
		btnOne.setOnClickListener(lButtonOnClick);
		lButtonOnClick = new RangeSelectDialog.ButtonOnClick(mDialog,Thing.DoRange.Next);
		btnNext.setOnClickListener(lButtonOnClick);
		lButtonOnClick = new RangeSelectDialog.ButtonOnClick(mDialog, Thing.DoRange.All);
		btnAll.setOnClickListener(lButtonOnClick);
		
		//删除/修改 全部建
		btnOne.setText(context.getString(isEdit ? R.string.editOne : R.string.delOne));
		btnNext.setText(context.getString(isEdit ? R.string.editNext : R.string.delNext));
		btnAll.setText(context.getString(isEdit ? R.string.editAll : R.string.delAll));
		
		//看全部
		lButtonOnClick = new RangeSelectDialog.ButtonOnClick(mDialog, Thing.DoRange.LookAll);
		v.findViewById(R.id.btn_lookAll).setOnClickListener(lButtonOnClick);


        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mHandler.sendMessage(mHandler.obtainMessage());
            }
        });
        mDialog.show();
		// Runs a nested message loop on the calling thread so the constructor blocks until a
		// button is pressed or the dialog is cancelled. The handler's exception ends the loop and is swallowed here. Must be
		// called on a thread that has a Looper.
		try{	Looper.loop();  //阻塞线程，等待消息队列
		}catch(Exception ex){}
		
	}
	
	/**
	 * Null when the dialog is closed without a button, for example by touching outside, since no
	 * result is set then.
	 */
	private Thing.DoRange getResult() {
		return this.dialogResult;
	}

	public static Thing.DoRange showDialog(Activity context, String strTitle, boolean isEdit){
        mHandler = new MyHandler();
		return new RangeSelectDialog(context, strTitle, isEdit).getResult();
	}
	
	public static class MyHandler extends Handler{
		private MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			// Throwing is the way the nested Looper.loop in the constructor is ended once a choice
			// is made.
			throw new RuntimeException();
		}
	}

	public final class ButtonOnClick implements View.OnClickListener {
		private AlertDialog mDialog;
		private Thing.DoRange type;
		
		public ButtonOnClick(AlertDialog dialog, Thing.DoRange type) {
			this.mDialog = dialog;
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			// The result is set before the message is sent, so it is ready when the loop ends.
			dialogResult = this.type;
			Message m = mHandler.obtainMessage();
			mHandler.sendMessage(m);
			this.mDialog.dismiss();
		}
	}
	
}
