/*
 * Serves as a base for the app's activities. On creation it may turn on hardware acceleration,
 * caches the MainApp instance and registers a broadcast receiver, which onDestroy unregisters. A
 * broadcast with the finish action stops ActionNotificationService and closes the activity. Other
 * broadcasts are routed by their integer "tag" extra to empty onTagNNNMessage hooks that
 * subclasses override. It also provides one shared progress dialog.
 */
package com.sellaza.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import com.sellaza.util.AppUtils;

@SuppressLint("Registered")
public class BaseActivity extends Activity {

	private ProgressDialog progressDialog;
	protected MainApp app;
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		  // Window hardware acceleration needs API 11 or later, and a failing setFlags is
		  // swallowed so creation continues without it.
		  if(AppPrefs.isHwEnabled(this) && AppUtils.isSdkAtLeast(11)){
			  try{
				  getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			  }catch(Exception e){}
		  }
		  app = (MainApp) getApplication();
		  IntentFilter intentFilter = new IntentFilter();
		  intentFilter.addAction("com.sellaza");
		  intentFilter.addAction("com.sellaza.finisha");
		  // The registration is paired with unregisterReceiver in onDestroy. Without the pairing
		  // the receiver leaks, or unregistering throws IllegalArgumentException.
		  registerReceiver(receiver, intentFilter);
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if(intent!=null){
				// Every live subclass instance receives this broadcast, so one send closes all of
				// them, and each one stops the notification service before its onAppFinished hook
				// runs.
				if(intent.getAction().equals("com.sellaza.finisha")){
					Intent service=new Intent(BaseActivity.this,ActionNotificationService.class);
					 stopService(service);
					 finish();
					 onAppFinished();
				}else{
					// A missing tag reads as -1 and, like any value not listed, falls to default
					// and is ignored.
					switch(intent.getIntExtra("tag", -1)){
					case 100:
						onTag100Message(intent);
						break;
					case 101:
						onTag101Message(intent);
						break;
					case 102:
						onTag102Message(intent);
						break;
					case 103:
						onTag103Message(intent);
						break;
					case 104:
						onTag104Message(intent);
						break;
					case 105:
						onTag105Message(intent);
						break;
					case 106:
						onTag106Message(intent);
						break;
					case 107:
						onTag107Message(intent);
						break;
					case 800:
						onTag800Message(intent);
						break;
					case 1000:
						onTag1000Message(intent);
						break;
					default:
						break;
					}
				}
			}
		}
	};
	
	/**
	 * The hooks below are no-ops here, so subclasses override only the tags they handle.
	 */
	protected void onAppFinished(){}
	
	protected void onTag100Message(Intent intent){}
	
	protected void onTag1000Message(Intent intent){}
	
	protected void onTag800Message(Intent intent){}
	
	protected void onTag101Message(Intent intent){}
	
	protected void onTag102Message(Intent intent){}
	
	protected void onTag103Message(Intent intent){}
	
	protected void onTag104Message(Intent intent){}
	
	protected void onTag107Message(Intent intent) {}
	
	protected void onTag106Message(Intent intent) {}
	
	protected void onTag105Message(Intent intent) {}
	
	
	
	protected void showLoadingDialog() {
		// A new dialog is created only when none is showing, so repeated calls don't stack
		// dialogs. The dialog is indeterminate and cannot be cancelled by the user.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this,"正在联网...", "请稍等并保持网络通畅", true,false);
		}
	}

	protected void dismissLoadingDialog() {
		// Does nothing when no dialog was ever shown or it is already dismissed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
  @Override
  protected void onDestroy() {
	  unregisterReceiver(receiver);
    super.onDestroy();
  }
  
  @Override
protected void onPause() {
	super.onPause();
	// Any Throwable from this call, and from the matching one in onResume, is caught and printed
	// so it cannot interrupt the lifecycle callback.
	try {
		com.b.a.b.a(this);
	} catch (Throwable t) {
		t.printStackTrace();
	}
}
  
  @Override
protected void onResume() {
	super.onResume();
	try {
		com.b.a.b.b(this);
	} catch (Throwable t) {
		t.printStackTrace();
	}
}
}
