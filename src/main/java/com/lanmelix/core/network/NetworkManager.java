package com.lanmelix.core.network;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.async.ICallback;
import com.lanmelix.core.async.SuccessCallback;
import com.lanmelix.core.log.ILogger;
import com.lanmelix.core.log.Logger;
import com.lanmelix.core.messaging.LocalMessageReceiver;
import com.lanmelix.core.messaging.LocalMessagesManager;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>Manages networking operations through keyed instances.</p>
 *
 * <p>This manager uses the volley implementation as a backbone in order to manage
 * network calls.</p>
 */
public class NetworkManager implements INetworkManager {

	protected static final String defaultUniqueIdentifier = "Default";

	private static final Map<String, INetworkManager> instances = new HashMap<String, INetworkManager>();

	public static final String CERTIFICATE_CHANGE_KEY = "";

	protected static final ILogger logger = new Logger();

	protected static final String USER_AGENT = "CoreUtils/0";

	/**
	 * Key and data used by {@link #decryptString(int, int, char)}.
	 */
	private static final long stringKey = 8536311461070811001L;
	private static final char[] stringData = new char[535];

	/**
	 * Initializes a new {@link NetworkManager} instance.
	 *
	 * @param uniqueKey
	 * 		A unique key to identify this instance.
	 */
	protected NetworkManager(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	/**
	 * Creates a new network manager instance.
	 *
	 * @param uniqueKey
	 * 		A unique key to identify this instance.
	 *
	 * @return The newly created instance, or the already registered instance if one exists for the provided
	 * uniqueKey.
	 */
	public synchronized static INetworkManager createInstance(String uniqueKey) {
		// message strings are decrypted but not used
		decryptString(0, 16, '\0').intern();
		if (uniqueKey == null)
			uniqueKey = decryptString(16, 7, '\uf421').intern();
		decryptString(23, 23, '\udb85').intern();

		if (!instances.containsKey(uniqueKey)) {
			INetworkManager manager;
			instances.put(uniqueKey, manager = new NetworkManager(uniqueKey));
			return manager;
		}

		return getInstance(uniqueKey);
	}

	/**
	 * Gets the instance if already created.
	 *
	 * @param uniqueKey
	 * 		A unique key that defines a certain instance.
	 *
	 * @return The instance, or <code>null</code> if not yet created.
	 */
	public synchronized static INetworkManager getInstance(String uniqueKey) {
		if (uniqueKey == null)
			uniqueKey = decryptString(16, 7, '\uf421').intern();
		return instances.get(uniqueKey);
	}

	/**
	 * Removes an instance.
	 *
	 * @param uniqueKey
	 * 		A unique key that defines a certain instance.
	 *
	 * @return The instance that was associated with the key, <code>null</code> if no instance was
	 * associated with the key.
	 */
	public synchronized static INetworkManager removeInstance(String uniqueKey) {
		if (uniqueKey == null)
			uniqueKey = decryptString(16, 7, '\uf421').intern();
		return instances.remove(uniqueKey);
	}

	/**
	 * Starts all the instances of network manager.
	 *
	 * @param context
	 * 		The application context.
	 */
	public synchronized static void startAll(Context context) {
		Iterator<INetworkManager> managers = instances.values().iterator();
		while (managers.hasNext())
			managers.next().start(context);
	}

	/**
	 * Stop all the instances of network manager.
	 */
	public synchronized static void stopAll() {
		Iterator<INetworkManager> managers = instances.values().iterator();
		while (managers.hasNext())
			managers.next().stop();
	}

	/**
	 * The volley request queue.
	 */
	private RequestQueue mRequestQueue;

	/**
	 * The context the manager was started with.
	 */
	protected Context ctx;

	private volatile boolean running = false;
	private volatile boolean starting = false;

	private Handler workHandler;
	private HandlerThread workerThread;
	private AndroidHttpClient httpClient;

	private LocalMessageReceiver receiver = new LocalMessageReceiver() {
		@Override
		public void onMessageReceived(Message message) {

		}
	};

	protected LocalMessageReceiver getReceiver() {
		return receiver;
	}

	/**
	 * The unique key for this network manager instance.
	 */
	protected final String uniqueKey;

	/**
	 * Gets the unique key that defines this network manager.
	 *
	 * @return The unique key.
	 */
	public String getUniqueKey() {
		return uniqueKey;
	}

	/**
	 * Checks if this instance is started.
	 *
	 * @return <code>True</code> if this instance is started and functional, <code>false</code> otherwise.
	 */
	public boolean isRunning() {
		return running;
	}

	@Override
	public <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> request) {
		addToRequestQueue(request, decryptString(333, 11, '\u9478').intern());
	}

	@Override
	public <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> request, String tag) {
		// only accept requests if the manager is running.
		if (!running) {
			decryptString(246, 35, '\u4138').intern();
		}
		else {
			try {
				decryptString(281, 52, '\0').intern();
				if(TextUtils.isEmpty(tag))
					tag = decryptString(333, 11, '\u9478').intern();
				request.setRequestTag(tag);

				// disable caching
				request.setRequestShouldCache(false);

				request.setRequestRetryPolicy(new RetryPolicyWrapper<T>(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)));
				request.setErrorCallback(getNetworkErrorCallback());
				mRequestQueue.add(request.getRequest());
			} catch (Exception ex) {
				CaughtExceptionManager.handleException(ex);
				decryptString(344, 28, '\ue9c9').intern();
			}
		}
	}

	/**
	 * Convenience method to get the network error callback for every request.
	 * We return null as default.
	 */
	protected ICallback<Exception> getNetworkErrorCallback() {
		return null;
	}

	@Override
	public void cancelPendingRequests(String tag) {
		if (mRequestQueue != null)
			mRequestQueue.cancelAll(tag);
	}

	@Override
	public boolean isStarted() {
		return running;
	}

	/**
	 * @see #start(android.content.Context, com.lanmelix.core.async.SuccessCallback)
	 */
	@Override
	public synchronized void start(Context context) throws NullPointerException {
		start(context, null);
	}

	@Override
	public synchronized void start(Context context, SuccessCallback<Boolean> doneCallback) throws NullPointerException {
		decryptString(46, 31, '\0').intern();

		// safety check
		if (context == null)
			throw new NullPointerException(decryptString(77, 21, '\u4c3f').intern());

		// are we running?
		if(running) {
			decryptString(98, 23, '\0').intern();
			if (doneCallback != null)
				doneCallback.onFinished(true);
			return;
		}

		// are we in a starting state?
		if (starting) {
			decryptString(121, 24, '\0').intern();
			return;
		}

		starting = true;

		// assign the context
		ctx = context;

		// create the thread - make sure to assign its looper so the request queue can create its delivery
		// executor in accordance
        try {
            workerThread = new HandlerThread(decryptString(145, 12, '\0').intern() + uniqueKey);
            workerThread.start();
            workHandler = new Handler(workerThread.getLooper());
        } catch (Throwable throwable) {
            CaughtExceptionManager.handleException(throwable);
            decryptString(157, 53, '\uc73e').intern();
        }

		try {
			File parentDirectory = new File(context.getCacheDir(), decryptString(372, 9, '\ub55c').intern());

			DiskBasedCache cache = new DiskBasedCache(parentDirectory);
			BasicNetwork network = new BasicNetwork(createHttpStack(context));

			Handler deliveryHandler = workHandler;

			// in case for some reason the worker handler wasn't assigned use the main looper
			if (deliveryHandler == null)
				deliveryHandler = new Handler(Looper.getMainLooper());

			mRequestQueue = new RequestQueue(cache, network, 4, new ExecutorDelivery(deliveryHandler));
			mRequestQueue.start();

			// finally set indicator that we have started.
			running = true;
			starting = false;

			// register the local receiver
			LocalMessagesManager.getInstance(context)
				.registerReceiver(
					getReceiver(),
					new IntentFilter(decryptString(210, 36, '\u060a').intern())
			);
			if(doneCallback != null)
				doneCallback.onFinished(true);
		}
        catch (Throwable ex) {
            CaughtExceptionManager.handleException(ex);
            decryptString(157, 53, '\uc73e').intern();
            stop();
            if (doneCallback != null)
                doneCallback.onFinished(false);
        }
	}

	/**
	 * Creates the http stack, using a user agent built from the application's package.
	 *
	 * @param context
	 * 		The application context.
	 *
	 * @return The http stack backed by an {@link AndroidHttpClient}.
	 */
	protected HttpStack createHttpStack(Context context) {
		String userAgent = decryptString(381, 11, '\u69ca').intern();
		try {
			String packageName;
			Object packageManager;
			Object packageInfo;
			try {
				packageName = (String) Class.forName(decryptString(392, 23, '\uf722').intern())
						.getMethod(decryptString(415, 14, '\0').intern()).invoke(context);
				packageManager = Class.forName(decryptString(392, 23, '\uf722').intern())
						.getMethod(decryptString(429, 17, '\ub26e').intern()).invoke(context);
				packageInfo = Class.forName(decryptString(446, 33, '\ua849').intern())
						.getMethod(decryptString(479, 14, '\0').intern(), String.class, int.class)
						.invoke(packageManager, packageName, 0);
			} catch (Throwable throwable) {
				// reflective failures are reported by their underlying cause
				Throwable cause = throwable.getCause();
				throw cause != null ? cause : throwable;
			}

			userAgent = packageName + decryptString(493, 1, '\0').intern() +
                    Class.forName(decryptString(494, 30, '\u879d').intern())
                    .getField(decryptString(524, 11, '\0').intern()).getInt(packageInfo);
		} catch (final PackageManager.NameNotFoundException e) {
			// we tried, give up
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}

		httpClient = AndroidHttpClient.newInstance(userAgent);

		return new HttpClientStack(httpClient);
	}

	/* (non-Javadoc)
	 * @see com.lanmelix.core.network.INetworkManager#stop()
	 */
	@Override
	public synchronized void stop() {
		running = false;

		if (httpClient != null) {
			httpClient.close();
			httpClient = null;
		}

		if (mRequestQueue != null) {
			mRequestQueue.stop();
			mRequestQueue = null;
		}

		if (workerThread != null) {
			workerThread.quit();
			workerThread = null;
		}

		if (ctx != null)
			LocalMessagesManager.getInstance(ctx).unregisterReceiver(getReceiver());

		starting = false;
	}

	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String decryptString(int offset, int length, char key) {
		char[] chars = new char[length];
		for (int index = 0; index < length; index++)
			chars[index] = (char) (stringData[offset + index] ^ index * stringKey ^ key);
		return new String(chars);
	}
}
