/*
 * Tracks the device's screen state from system broadcasts and forwards each change to the
 * registered callbacks. `registerReceiver` listens for three actions and seeds `screenOn` from the
 * current device state. `dispatchEvent` then matches each incoming action, updates the `screenOn`
 * and `userPresent` flags, and notifies the matching specific event type before `AllScreenEvents`.
 * A callback registered later gets an immediate replay of the current intent whenever the stored
 * flags already match its type.
 */
package com.lanmelix.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanmelix.core.async.ICallback;
import com.lanmelix.core.log.Logger;

public class ScreenEventsReceiver extends EventBroadcastReceiver {
	
	/**
	 * False until `registerReceiver` reads the real state; `onCallbackRegistered` uses it to
	 * decide whether `ScreenOn` and `ScreenOff` callbacks fire at once.
	 */
	private boolean screenOn = false;
	/**
	 * Only the third action sets this true; the other two clear it.
	 */
	private boolean userPresent = false;

	@Override
	final void dispatchEvent(Context context, Intent intent) {
		decodeString(97,16,'\0').intern();
		String action = intent.getAction();
		// First action: both flags are cleared, and `ScreenOff` listeners are told before
		// `AllScreenEvents` listeners.
		if(action.equals(decodeString(31,32,'\uf3a8').intern())){
			decodeString(151,22,'\0').intern();
			this.screenOn = false;
			this.userPresent = false;

				this.notifyCallbacks(GenericEventType.ScreenOff, intent);
			decodeString(219,22,'\u9cb4').intern();

				this.notifyCallbacks(GenericEventType.AllScreenEvents, intent);
		}
		if(action.equals(decodeString(0,31,'\0').intern())){
			decodeString(173,21,'\uc0a5').intern();
			this.screenOn = true;
			this.userPresent = false;

				this.notifyCallbacks(GenericEventType.ScreenOn, intent);
			decodeString(219,22,'\u9cb4').intern();

				this.notifyCallbacks(GenericEventType.AllScreenEvents, intent);
		}
		// Third action: both flags become true, so a later `ScreenOnUser` registration is answered
		// immediately.
		if(action.equals(decodeString(63,34, '\u33d4').intern())){
			decodeString(194,25,'\ub169').intern();
			this.screenOn = true;
			this.userPresent = true;

				this.notifyCallbacks(GenericEventType.ScreenOnUser, intent);
			decodeString(219,22,'\u9cb4').intern();

				this.notifyCallbacks(GenericEventType.AllScreenEvents, intent);
		}
	}

	@Override
	final boolean isTypeSupported(GenericEventType type) {
		decodeString(113,18,'\uc77e').intern();
		switch(type){
			case ScreenOn:
			case ScreenOff:
			case ScreenOnUser:
			case AllScreenEvents:
				return true;
			default:
				return false;
		}
	}

	@Override
	final void onCallbackRegistered(GenericEventType type, ICallback<Intent> callback) {
		decodeString(131,20, '\0').intern();
		// For example, while `screenOn` is true, a new `ScreenOff` callback receives nothing until
		// the next matching broadcast, whereas `AllScreenEvents` always receives the current
		// intent.
		switch(type){
			case ScreenOn:
				if(this.screenOn)
					callback.onFinished(this.getCurrentIntent());
				break;
			case ScreenOff:
				if(!this.screenOn)
					callback.onFinished(this.getCurrentIntent());
				break;
			case ScreenOnUser:
				if(this.userPresent)
					callback.onFinished(this.getCurrentIntent());
				break;
			case AllScreenEvents:
				callback.onFinished(this.getCurrentIntent());
				break;
			default:
				break;
		}
	}
	private static char[]decodeTable;
	private static long decodeKey;
	// Decodes a string from the encoded character table.
	private static String decodeString(int start,int length,char key){
		char[] chars = new char[length];
		for(int i = 0; i < length; i++){
			chars[i] = (char)(decodeTable[start + i] ^ (decodeKey * i) ^ key);
		}
		return new String(chars);
	}
	static{
		decodeKey = -2644604693793712495L;
		decodeTable = new char[241];
		new Logger();
	}

	@Override
	public void registerReceiver(Context context) {
		// These three actions use the same `decodeString` arguments as the comparisons in
		// `dispatchEvent`, so the filter and the dispatch stay in step.
		IntentFilter filter = new IntentFilter(decodeString(0,31,'\0').intern());
		filter.addAction(decodeString(31,32,'\uf3a8').intern());
		filter.addAction(decodeString(63,34, '\u33d4').intern());
		context.registerReceiver(this, filter);
		// Only `screenOn` is seeded here; `userPresent` keeps its value until a broadcast arrives.
		screenOn = Utility.isScreenOn(context);
	}

	@Override
	public void unregisterReceiver(Context context) {
		context.unregisterReceiver(this);
	}

	@Override
	public boolean hasCallbacks(GenericEventType type) {
		return super.hasCallbacks(type);
	}

	@Override
	public boolean isRegistered(GenericEventType type, String groupToken) {
		return super.isRegistered(type, groupToken);
	}

	@Override
	public void setReturnCallbackOnDefaultThread(boolean returnOnUI) {
		super.setReturnCallbackOnDefaultThread(returnOnUI);
	}
}
