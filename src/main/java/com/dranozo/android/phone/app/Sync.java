/*
 * Runs one data sync at a time and reports its progress to registered listeners as SyncStatus
 * events. startSync checks the static syncing flag and the network, dispatches begin, then either
 * verifies the account over HTTP first (loginAndSync) or goes straight to syncData. SyncSys
 * results are mapped to statuses and broadcast through dispatchStatus, and a successful sync that
 * changed data can chain into syncAnnex via SyncNotifier. scheduleSync and scheduleSyncForUser
 * start a silent sync 2000 ms later. The scheduled flag keeps only one of these pending and is
 * cleared by any status other than begin.
 */
package com.dranozo.android.phone.app;

import app.net.CloudClient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import app.service.SyncHandler;
import app.service.SyncMessage;
import app.service.SyncSys;
import app.ui.dialog.AccountHelper;

import com.dranozo.android.phone487.R;
import com.dranozo.utils.DateTime;
import com.dranozo.utils.HttpHandler;

import app.annex.SyncNotifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class Sync {
	/**
	 * Single shared instance; the timer tasks reach it through getInstance.
	 */
	public static Sync instance=new Sync();
	/**
	 * Latest deferred-sync timer. Each scheduling call replaces it, and startSync cancels it, so a
	 * direct start drops any pending scheduled run.
	 */
	public Timer timer;
	public static enum SyncStatus{
		begin,
		fail,
		succeed,
		succeedNoDataChange,
		annexSyncBegin,
		annexSyncFail,
		annexSyncSucceed,
	}
	public static interface SyncListener{
		  public void handleSyncEvent(SyncStatus status,boolean dataChanged);
	}
	
	/**
	 * True from startSync (and syncAnnex) until a handler callback clears it. While it is true,
	 * startSync returns early.
	 */
	public static boolean syncing=false;
	/**
	 * Set when a deferred start is armed. It is cleared by dispatchStatus for any non-begin status
	 * and by startSync when there is no network, so only one timer is pending at a time.
	 */
	public static boolean scheduled=false;
	/**
	 * Returns the value it was given so it can be used inline.
	 */
	public static boolean setSyncing(boolean syncing) {
		Sync.syncing = syncing;
		return syncing;
	}
	/**
	 * Copy-on-write, so listeners can add or remove themselves during a dispatch without a
	 * ConcurrentModificationException.
	 */
	public static List<SyncListener> listeners=new CopyOnWriteArrayList<Sync.SyncListener>();
	
	public static void addListener(SyncListener listener) {
		listeners.add(listener);
	}
	public static void removeListener(SyncListener listener) {
		listeners.remove(listener);
	}
	/**
	 * Clears the running flags here, in SyncSys and in SyncNotifier; scheduled is left as it is.
	 */
	public static void reset(){
		syncing=false;
		SyncSys.clearSyncing();
		SyncNotifier.resetSyncing();
	}
	public static Sync getInstance(){
		return instance;
	}
	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Calls listeners in registration order on the caller's thread. A ClassCastException from one
	 * listener is printed and the rest still run; any other exception propagates. Example:
	 * annexSyncBegin is not begin, so it clears scheduled too.
	 */
	public  static  void dispatchStatus(SyncStatus status,boolean dataChanged) {
		if(status!=SyncStatus.begin)
			scheduled=false;
		for (SyncListener syncListener : listeners) {
			if(syncListener==null){
				// Removing inside the for-each loop is safe because iteration runs over a
				// snapshot of the copy-on-write list.
				listeners.remove(syncListener);
				continue;
			}
			try {
				syncListener.handleSyncEvent(status, dataChanged);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
		}
	}


	public void startSync(final Context context,final boolean silent,boolean needLogin,final boolean syncAnnex) {
		// Cancelled before any check, so even a rejected call drops a pending scheduled start;
		// scheduled then stays true until the running sync dispatches its end status.
		if(timer!=null)timer.cancel();
		if(syncing){
			
			if(!silent)
				Toast.makeText(context, context.getString(R.string.syncIn), Toast.LENGTH_SHORT).show();
			
			return;
		}
	
		new CloudClient();
		if(CloudClient.isNetworkAvailable(context)==false){
			if(!silent)
				Toast.makeText(context,context.getString(R.string.not_connect), Toast.LENGTH_LONG).show();
			// Reset so a later scheduling call can arm a retry.
			scheduled=false;
			return;
		}
		if(context==null)return;
		// Set before begin is dispatched so listeners that query syncing already see true.
		syncing=true;
		
		dispatchStatus(SyncStatus.begin,false);
		
		// With needLogin, syncData runs only after loginAndSync's verification callback accepts
		// the user.
		if(needLogin)
			loginAndSync(context, silent, syncAnnex);
		else
			syncData(context, silent,syncAnnex);
	}
	/**
	 * Starts a silent sync without login 2000 ms later, using whatever activity is current when
	 * the timer fires rather than a caller context. Calls made while a start is pending are
	 * ignored.
	 */
	public void scheduleSync(final boolean syncAnnex){
		if(scheduled==true)return;
		
		
		scheduled=true;
		timer=new Timer();
		
	    final TimerTask task = new TimerTask() { 
	         public void run() { 
	        	 // The task runs once; cancelling lets the Timer's background thread end.
	        	 timer.cancel();
	        	 try {
	        		// Timer tasks run on a background thread, so startSync is posted to the UI
	        		// thread because it shows Toasts. Any exception, such as no current activity,
	        		// is only printed.
	        		AThinkThingApp.currentActivity.runOnUiThread(new Runnable() {
		                 public void run() {
		        			 Sync.getInstance().startSync(AThinkThingApp.currentActivity,true,false,syncAnnex);
		                 }
		             });	
	        		 
				} catch (Exception e) {
					e.printStackTrace();
				} 
	             
	         } 
	    };        
	  
	    timer. schedule(task,2000);
		
	}
	public void scheduleSyncForUser(final Context context,boolean syncAnnex){
		if(scheduled==true)return;
		
		// Users whose type value is at or below UserTypeTry return here without arming anything.
		if(ConfigCenter.getUserType().value()<=ConfigCenter.UserType.UserTypeTry.value())return ;
		
		scheduled=true;
		timer=new Timer();
		
	    final TimerTask task = new TimerTask() { 
	         public void run() { 
	        	 timer.cancel();
	        	 try {
						// Unlike scheduleSync, this calls startSync directly on the timer thread
						// with the captured context.
						Sync.getInstance().startSync(context,true,false,syncAnnex);
				} catch (Exception e) {
					e.printStackTrace();
				} 
	             
	         } 
	    };        
	  
	    timer. schedule(task,2000);
		
	}
	public final void syncData(final Context context,final boolean silent,final boolean syncAnnex) {
		Log.d("Sync", "sync syncData: "+Thread.currentThread().getId());

		boolean started = SyncSys.getInstance().startSync(context,new SyncHandler() {
			
			@Override
			public void onSyncResult(SyncMessage message) {
				// Cleared first so a listener reacting to the dispatched status can start another
				// sync.
				setSyncing(false);
				SyncStatus status=SyncStatus.fail;
				boolean refreshUI=false;
				 // Example: code 5 with success false gives status succeed. If the app is resumed
				 // it shows the syncDataing toast even when silent. Sync times are not saved, the
				 // dispatch carries dataChanged false, and syncAnnex is not started.
				 switch (message.code) {
				 
				// Shows the verify dialog, then falls through with status fail.
				case -5:
					showVerifyError(context);
					break;

				case 0:
					refreshUI=true;
					status=SyncStatus.succeedNoDataChange;
					if(AThinkThingApp.isAppResumed()&&!silent)
					Toast.makeText(context, context.getString(R.string.syncSuccess), Toast.LENGTH_LONG).show();

					break;
				case 1:
				case 5:
					refreshUI=true;
					status=SyncStatus.succeed;
					if(AThinkThingApp.isAppResumed()){
						if (message.success) {
							if(!silent)
								Toast.makeText(context, context.getString(R.string.syncSuccess), Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(context, context.getString(R.string.syncDataing), Toast.LENGTH_LONG).show();
						}
					}
					break;


				default:
					if(AThinkThingApp.isAppResumed()&&!silent)
						Toast.makeText(context, context.getString(R.string.syncFail)+". "+message.message,Toast.LENGTH_LONG).show();
					break;
				}
				
				 // Sync times are stored only when the result counts as a success (codes 0, 1, 5)
				 // and success is set.
				 if(refreshUI&&message.success){
					 ConfigCenter.setLastSyncTime(SyncSys.getInstance().getClientSyncTime());
					 ConfigCenter.setServerSyncTime(DateTime.formatMillis(SyncSys.getInstance().getServerSyncTime()));
					 
				 }
				 
				 // The dataChanged argument is message.success, so code 0 with success dispatches
				 // succeedNoDataChange with true.
				 dispatchStatus(status,message.success);
				 if(refreshUI&&message.success&&syncAnnex){
					 // syncAnnex sets syncing back to true, so the overall run stays busy until
					 // its own callback.
					 syncAnnex(context, silent);
				 }
				
			}
			
			@Override
			public void onSyncError(SyncMessage message) {
				setSyncing(false);
				Log.e("Sync", "syncData: "+message.message);
				// The verify dialog appears even when silent, but only while the app is resumed.
				if(message.code==-5){
					if(AThinkThingApp.isAppResumed()){
						showVerifyError(context);
				}
				}
				else {
					
					if(AThinkThingApp.isAppResumed()&&!silent)
						Toast.makeText(context, context.getString(R.string.syncFail)+". "+message.message,Toast.LENGTH_LONG).show();
				}
				dispatchStatus(SyncStatus.fail,true);
				
			}
		});
		// When SyncSys refuses to start, syncing follows SyncSys's own state. Begin was already
		// dispatched and no end status is dispatched here.
		if(!started){
			syncing=SyncSys.isSyncing();
		}
		if(!started&&!silent)
	        Toast.makeText(context, context.getString(R.string.syncIn), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Posts the default user and a client string to the verify URL. Only onFailure can continue to
	 * syncData: the error text is split on '&' and the first part parsed as a code. -5 or -1 gives
	 * UserVerifyError, -3 gives a server error, and any other code stores the second part as the
	 * user end date and syncs. Example: "2&X" stores "X" and calls syncData.
	 */
	public final void loginAndSync(final Context context,final boolean silent, final boolean syncAnnex){
	  String emailOrPhone=ConfigCenter.getDefUser();

      Map<String, String> params = new HashMap<String, String>();
      params.put("em", emailOrPhone);
      params.put("client", "note android:ver "+ConfigCenter.getVersionName());
      
		
        CloudClient.post(ConfigCenter.getUserSyncVerifyUrl(), params, new HttpHandler(context){
			@Override
			public void onSuccess(String responseBody) {
				// A response delivered to onSuccess ends the run as fail with the server-error
				// message.
				setSyncing(false);
				if(!silent)
					Toast.makeText(context, context.getString(R.string.web_server_error), Toast.LENGTH_LONG).show();
				dispatchStatus(SyncStatus.fail,true);
			}
			@Override
			public void onFailure(String error) {
				try {
	                String[] strArray =error.split("&");
	                int responseCode = Integer.valueOf(strArray[0]);
	                if (responseCode == -5||responseCode==-1) {
	                	setSyncing(false);
	                	if(!silent)
	                    Toast.makeText(context, context.getString(R.string.UserVerifyError),  Toast.LENGTH_LONG).show();
	                    dispatchStatus(SyncStatus.fail,true);
	                    return;
	                }
	                else if (responseCode == -3) {
	                	 setSyncing(false);
	                	 if(!silent)
	                         Toast.makeText(context,context.getString(R.string.web_server_error), Toast.LENGTH_LONG).show();
	                	 dispatchStatus(SyncStatus.fail,true);
	                	
	                	 return;
	                 }
	                ConfigCenter.setUserEndDate(strArray[1]);
	                syncData(context, silent,syncAnnex);
				} catch (Exception e) {
					e.printStackTrace();
					setSyncing(false);
					if(!silent)
				    Toast.makeText(context, context.getString(R.string.syncFail)+": "+e.getMessage(),Toast.LENGTH_LONG).show();
					dispatchStatus(SyncStatus.fail,true);
				}
			}
        	
        });
	}
	
    /**
     * Confirm logs out and opens login; cancel only dismisses. The dialog ignores the silent flag.
     */
    public final void showVerifyError(final Context context) {
		
    	new AlertDialog.Builder(context)
		.setMessage(context.getString(R.string.UserVerifyError))
		.setPositiveButton(context.getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						new AccountHelper().logoutAndOpenLogin(context,true);
						
					}
				}).setNegativeButton(context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						
					}
				}).create().show();
    }
	/**
	 * Refreshes the notifier token, then runs the attachment sync. If it starts, the
	 * annexSyncBegin toast and status follow. If it is refused, syncing mirrors
	 * SyncNotifier.isSyncing. Code 1 maps to annexSyncSucceed and every other code to
	 * annexSyncFail; both end statuses carry dataChanged true.
	 */
	public final void syncAnnex(final Context context,final boolean silent) {
		syncing=true;
		boolean started=SyncNotifier.refreshToken().startSync(context, new SyncHandler() {
			
			@Override
			public void onSyncResult(SyncMessage message) {
				setSyncing(false);
				SyncStatus status=SyncStatus.annexSyncFail;
				switch (message.code) {

				case 1:
					if(AThinkThingApp.isAppResumed()&&!silent)
						Toast.makeText(context, context.getString(R.string.syncAnnexSuccess), Toast.LENGTH_SHORT).show();
					status=SyncStatus.annexSyncSucceed;
					break;


				default:
					if(AThinkThingApp.isAppResumed()&&!silent)
						Toast.makeText(context, context.getString(R.string.syncAnnexFail)+". "+message.message,Toast.LENGTH_LONG).show();
					break;
				}
				dispatchStatus(status,true);
			}
			
			@Override
			public void onSyncError(SyncMessage message) {
				setSyncing(false);
				if(AThinkThingApp.isAppResumed()&&!silent)
				Toast.makeText(context, context.getString(R.string.syncAnnexFail)+". "+message.message,Toast.LENGTH_LONG).show();
				dispatchStatus(SyncStatus.annexSyncFail,true);
			}
		});
		if(started){
			if(AThinkThingApp.isAppResumed()&&!silent)
			Toast.makeText(context, context.getString(R.string.syncAnnex), Toast.LENGTH_SHORT).show();
			dispatchStatus(SyncStatus.annexSyncBegin,false);
		}
		else{
			syncing=SyncNotifier.isSyncing();
		}
  }

}
