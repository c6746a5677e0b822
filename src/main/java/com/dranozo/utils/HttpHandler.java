/*
 * Turns Handler messages into two overridable callbacks that receive the String carried in
 * msg.obj.
 */
package com.dranozo.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class HttpHandler extends Handler {

	public HttpHandler() {
		super();
	}

	@Override
	public void handleMessage(Message msg) {
		String result = (String) msg.obj;
		// A what of 0 goes to onFailure, 1 to onSuccess, 2 and 3 to the download callbacks.
		switch (msg.what) {
		case 0:
			onFailure(result);
			break;
		case 1:
			onSuccess(result);
			break;
		case 2:
			onDownloadSuccess(result);
			break;
		case 3:
			onDownloadFail(result);
			break;
		}
		super.handleMessage(msg);
	}

	public HttpHandler(Context context) {
		// Callbacks then run on the context's main looper thread.
		super(context.getMainLooper());
	}

	public void onSuccess(String result) {

	}

	public void onFailure(String result) {

	}

	public void onDownloadSuccess(String result) {

	}

	public void onDownloadFail(String result) {

	}

}
