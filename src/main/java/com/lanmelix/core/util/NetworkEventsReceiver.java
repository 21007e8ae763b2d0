/*
 * Tracks whether the device is on Wi-Fi, on mobile data or not connected, and tells registered
 * callbacks when a matching broadcast arrives. The constructor reads the active NetworkInfo
 * through a reflective call on the context and seeds the Wi-Fi and mobile flags. dispatchEvent
 * does the same for each broadcast's extra and then notifies callbacks. Both paths go through
 * updateConnectionState, which sets the two flags together so that at most one is true.
 * isRegistered stops registerReceiver from registering twice until unregisterReceiver clears it.
 */
package com.lanmelix.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.async.ICallback;
import com.lanmelix.core.log.Logger;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The Class NetworkEventsReceiver.
 */
public class NetworkEventsReceiver extends EventBroadcastReceiver{

	/** Key mixed into every encoded string character. */
	private static final long DECODE_KEY = -7437339692062072037L;

	/** Table of encoded string characters. */
	private static char[] encodedChars = new char[]{};

	/** The Constant log. */
	private static final Logger log = new Logger();

	/** The is wi fi connected. */
	private AtomicBoolean isWiFiConnected = new AtomicBoolean(false);

	/** The is mobile connected. */
	private AtomicBoolean isMobileConnected = new AtomicBoolean(false);

	/** The is registered. */
	private AtomicBoolean isRegistered = new AtomicBoolean(false);

	/**
	 * Instantiates a new network events receiver.
	 * 
	 * @param context_p
	 *            the context_p
	 */
	public NetworkEventsReceiver(Context context_p) {
		super();
		try {
			String serviceName = decodeString(23, 12, '\u5d38').intern();
			Object connManager;
			try {
				Object[] args = {serviceName};
				// Invokes a method that takes one String on context_p by reflection; the result is
				// cast to ConnectivityManager, so a result of another type throws
				// ClassCastException into the outer catch.
				connManager = Class.forName(decodeString(35, 23, '\0').intern())
						.getMethod(decodeString(58, 16, '\0').intern(), String.class)
						.invoke(context_p, args);
			} catch (Throwable exc) {
				// Method.invoke wraps exceptions thrown by the target in
				// InvocationTargetException, so rethrowing the cause surfaces the target's own
				// exception, with exc itself as the fallback.
				Throwable cause = exc.getCause();
				if (cause != null) {
					throw cause;
				}
				throw exc;
			}
			// getActiveNetworkInfo returns null when no network is active.
			NetworkInfo netwInfo = ((ConnectivityManager) connManager).getActiveNetworkInfo();
			// no active network: both flags stay false (not connected)
			if (netwInfo != null) {
				// The state is taken from NetworkInfo's text form by substring matching, not from
				// its type fields.
				final String netwInfoState = netwInfo.toString();
				updateConnectionState(netwInfoState);
			}
		} catch (Throwable exc) {
			// The constructor declares no checked exceptions, so sneakyThrow rethrows any
			// throwable unchanged; the throw keyword only satisfies the compiler.
			throw sneakyThrow(exc);
		}
	}

	@Override
	final boolean isTypeSupported(GenericEventType type_p) {
		switch (type_p) {
			case ConnectedByWiFi:
			case ConnectedByMobile:
			case NotConnected:
			case AllNetworkEvents:
				return true;
			default:
				return false;
		}
	}

	@Override
	final void dispatchEvent(Context context_p, Intent intent_p) {
		try {
			// Broadcasts with any other action are ignored; registerReceiver filters on this same
			// decoded action.
			if (intent_p.getAction().equals(decodeString(104, 36, '\u76fa').intern())) {
				// A missing extras bundle or key gives a NullPointerException, which the catch
				// below passes to CaughtExceptionManager.
				final Object extras = intent_p.getExtras().get(decodeString(238, 11, '\u681d').intern());
				final String extrasString = extras.toString();
				if (extrasString == null) {
					return;
				}
				// If the text matches no type, the flags keep their earlier values, so the branch
				// below reports the previous state again.
				updateConnectionState(extrasString);
				// Each branch notifies the type-specific callbacks first and then
				// AllNetworkEvents, so AllNetworkEvents subscribers hear every handled broadcast.
				if (isMobileConnected.get()) {
					isWiFiConnected.set(false);
					isMobileConnected.set(true);
					notifyCallbacks(GenericEventType.ConnectedByMobile, intent_p);
					notifyCallbacks(GenericEventType.AllNetworkEvents, intent_p);
				} else {
					if (isWiFiConnected.get()) {
						isWiFiConnected.set(true);
						isMobileConnected.set(false);
						notifyCallbacks(GenericEventType.ConnectedByWiFi, intent_p);
						notifyCallbacks(GenericEventType.AllNetworkEvents, intent_p);
					} else {
						isWiFiConnected.set(false);
						isMobileConnected.set(false);
						notifyCallbacks(GenericEventType.NotConnected, intent_p);
						notifyCallbacks(GenericEventType.AllNetworkEvents, intent_p);
					}
				}
			}
		} catch (Throwable exc) {
			CaughtExceptionManager.handleException(exc);
		}
	}

	/**
	 * A new subscriber gets an immediate onFinished with getCurrentIntent when the current flags
	 * match its type; for example, registering for NotConnected while isWiFiConnected is true
	 * sends nothing until a broadcast reports no connection.
	 */
	@Override
	final void onCallbackRegistered(GenericEventType typeThatWasRegisteredFor_p, ICallback<Intent> callbackTheJustSubscribedTo_p) {
		switch (typeThatWasRegisteredFor_p) {
			case ConnectedByWiFi: {
				if (isWiFiConnected.get()) {
					callbackTheJustSubscribedTo_p.onFinished(getCurrentIntent());
				}
				break;
			}
			case ConnectedByMobile: {
				if (isMobileConnected.get()) {
					callbackTheJustSubscribedTo_p.onFinished(getCurrentIntent());
				}
				break;
			}
			case NotConnected: {
				if (!isWiFiConnected.get() && !isMobileConnected.get()) {
					callbackTheJustSubscribedTo_p.onFinished(getCurrentIntent());
				}
				break;
			}
			case AllNetworkEvents: {
				callbackTheJustSubscribedTo_p.onFinished(getCurrentIntent());
				break;
			}
			default: {
				break;
			}
		}
	}
	
	/**
	 * These three overrides delegate unchanged to EventBroadcastReceiver.
	 */
	@Override
	public void setReturnCallbackOnDefaultThread(boolean state) {
		super.setReturnCallbackOnDefaultThread(state);
	}
	@Override
	public boolean hasCallbacks(GenericEventType typeOfEvent_p) {
		return super.hasCallbacks(typeOfEvent_p);
	}
	@Override
	public boolean isRegistered(GenericEventType typeOfEvent_p, String identifier_p) {
		return super.isRegistered(typeOfEvent_p, identifier_p);
	}

	/**
	 * Register receiver.
	 * 
	 * @param activityContext_p
	 *            the activity context_p
	 */
	@Override
	public void registerReceiver(Context activityContext_p) {
		if (!isRegistered.get()) {
			try {
				// The flag is set before registering and reset in the catch, so a failed
				// registration can be retried later.
				isRegistered.set(true);
				final IntentFilter iFilter = new IntentFilter(decodeString(104, 36, '\u76fa').intern());
				activityContext_p.registerReceiver(this, iFilter);
			} catch (Throwable exc) {
				CaughtExceptionManager.handleException(exc);
				isRegistered.set(false);
			}
		}
	}

	/**
	 * Unregister receiver.
	 * 
	 * @param context_p
	 *            the context_p
	 */
	@Override
	public void unregisterReceiver(Context context_p) {
		try {
			if (isRegistered.get()) {
				try {
					// A failed unregister is handled here and the flag is still cleared, so a
					// later registerReceiver registers again.
					context_p.unregisterReceiver(this);
				} catch (Throwable exc) {
					CaughtExceptionManager.handleException(exc);
				}
				isRegistered.set(false);
			}
		} catch (Throwable exc) {
			isRegistered.set(false);
			throw exc;
		}

	}

	/**
	 * A null type from parseEventType leaves both flags untouched.
	 */
	private void updateConnectionState(String inputString_p) {
		final GenericEventType type = parseEventType(inputString_p);
		if(type == null){
			return;
		}
		switch (type) {
			case ConnectedByWiFi: {
				isWiFiConnected.set(true);
				isMobileConnected.set(false);
				break;
			}
			case ConnectedByMobile: {
				isWiFiConnected.set(false);
				isMobileConnected.set(true);
				break;
			}
			case NotConnected: {
				isWiFiConnected.set(false);
				isMobileConnected.set(false);
				break;
			}
			// parseEventType never returns AllNetworkEvents, so this case is never reached from
			// it.
			case AllNetworkEvents: { /* Ignore */
				break;
			}
		}
	}

	/**
	 * The first pattern is tested before the not-connected pattern and wins if both appear. Within
	 * it, the second pattern picks Wi-Fi and its absence picks mobile; null means neither pattern
	 * matched.
	 */
	private static GenericEventType parseEventType(String inputString_p){
		// Locale.US makes the lowercasing independent of the device locale, so letters such as 'I'
		// fold the same way everywhere.
		String toLowerCase = inputString_p.toLowerCase(Locale.US);
		if (toLowerCase.contains(decodeString(403, 19, '\0').intern())) {
			if (toLowerCase.contains(decodeString(478, 4, '\u3343').intern())) {
				return GenericEventType.ConnectedByWiFi;
			} else {
				return GenericEventType.ConnectedByMobile;
			}
		}
		if (toLowerCase.contains(decodeString(612, 25, '\u5792').intern())) {
			return GenericEventType.NotConnected;
		}
		return null;

	}

	/**
	 * Decodes a string stored in the encoded character table.
	 */
	private static String decodeString(int offset, int length, char key) {
		// Reads length chars starting at offset; for example, (104, 36) reads encodedChars[104]
		// through encodedChars[139]. The XOR result is a long, and the cast keeps its low 16 bits.
		char[] chars = new char[length];
		for (int index = 0; index < length; index++) {
			chars[index] = (char) (encodedChars[offset + index] ^ index * DECODE_KEY ^ key);
		}
		return new String(chars);
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is erased at runtime, so the cast never fails and the original throwable is thrown.
		// The RuntimeException return type lets callers write throw sneakyThrow(exc).
		throw (T) thrown;
	}

}
