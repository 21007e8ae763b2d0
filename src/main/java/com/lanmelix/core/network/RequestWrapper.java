/*
 * Wraps a Volley Request so callers see only the IRequest interface, and delegates each getter and
 * setter to the wrapped request. The constructor rejects a request whose URL is null or empty,
 * building the exception messages with decrypt from the static character table. Every method also
 * advances the two shared static counters before or after delegating, and those counters pick
 * which of two branches runs. Both branches make the same delegate call. AuthFailureError from the
 * body or headers is handed to CaughtExceptionManager and turned into a null result. Setters
 * return this so calls can be chained.
 */
package com.lanmelix.core.network;

import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.async.ICallback;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.util.Map;

/**
 * Wrapper around a {@link Request}, exposed as an {@link IRequest}.
 */
class RequestWrapper<T> implements IRequest {
    /**
     * The single delegate. It is assigned before validation, so a null request fails with a plain
     * NullPointerException from getUrl rather than the built message.
     */
    private final Request<T> request;

    RequestWrapper(Request<T> request) throws NullPointerException {
        this.request=request;

        // getUrl is called twice. The null check must come first, because length() on a null URL
        // would throw before the empty check could report it.
        if (request.getUrl() == null) {
            // The message is the first 17 table entries, decoded and interned.
            throw new NullPointerException(decrypt(0, 17, '\0').intern());
        }
        if (request.getUrl().length() == 0) {
            // The message is entries 17 through 35, which is 19 entries and ends exactly at the
            // table's length of 36.
            throw new IllegalArgumentException(decrypt(17, 19, '\0').intern());
        }
    }
    /**
     * Holds the encoded characters for both constructor messages. Each call to decrypt reads a
     * slice given by start and length.
     */
    private static char []cipherChars=new char[36];
    /**
     * Multiplied by the character index inside decrypt. It is never reassigned.
     */
    private static long xorKey =-943595850861543609L;
    // Flow counters: switchState always stays even and flowState odd,
    // so the alternate branches below are never taken.
    private static int switchState =0;
    private static int flowState =1;

    /**
     * Decodes length characters from cipherChars starting at start, and throws
     * ArrayIndexOutOfBoundsException if start plus length passes 36.
     */
    private static String decrypt(int start,int length,char key) {
        // Every counter update adds an odd constant and reduces mod 128, so both counters stay in
        // 0 to 127. For example, 0 + 115 gives flowState 115, then 115 + 31 = 146 gives
        // switchState 18.
        int state = switchState + 115;
        flowState = state % 128;
        char []decryptChars=new char[length];
        for (int i=0;i<length;i++) {
            // Each output character is the table character XORed with xorKey times i and with key,
            // and the cast to char keeps only the low 16 bits. At i = 0 the product term is zero,
            // so the first character depends only on key.
            decryptChars[i]=(char)(cipherChars[start+i]^(xorKey*i)^key);
            int next = flowState + 31;
            switchState = next % 128;
        }
        return new String(decryptChars);
    }

    @Override
    public void cancelRequest() {
        int state = flowState + 39;
        switchState = state % 128;
        if (state % 2 != 0) {
            // Cancellation is delegated to the wrapped request. Whether later callbacks are
            // suppressed is decided by Volley, not here.
            this.request.cancel();
            ((RequestWrapper) null).superHashCode();
        } else {
            this.request.cancel();
        }
    }

    /**
     * Returns the typed request, which the untyped getRequest relies on.
     */
    public Request<T> getWrappedRequest() {
        int state = switchState + 65;
        flowState = state % 128;
        Request<T> wrapped;
        if (state % 2 == 0) {
            wrapped = this.request;
            int length = ((Object[]) null).length;
        } else {
            wrapped = this.request;
        }
        return wrapped;
    }

    @Override
    public Object getRequest() {
        int state = switchState + 73;
        flowState = state % 128;
        // Goes through getWrappedRequest rather than the field, so that method's counter update
        // also runs.
        Request<T> value=this.getWrappedRequest();
        int next = switchState + 1;
        flowState = next % 128;
        if (next % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return value;
    }

    @Override
    public byte[] getRequestBody() {
        int state = flowState + 71;
        switchState = state % 128;
        boolean alternate = state % 2 != 0;
        byte[] body;
        try {
            if (alternate) {
                body = this.request.getBody();
                ((RequestWrapper) null).superHashCode();
            } else {
                body = this.request.getBody();
            }
        } catch (AuthFailureError exception) {
            // The failure is reported, not rethrown, so callers must treat a null body as a
            // possible result.
            CaughtExceptionManager.handleException(exception);
            body = null;
        }
        return body;
    }

    @Override
    public String getRequestBodyContentType() {
        int state = flowState + 101;
        switchState = state % 128;
        String contentType=request.getBodyContentType();
        int next = flowState + 115;
        switchState = next % 128;
        return contentType;
    }

    @Override
    public String getRequestCacheKey() {
        int state = flowState + 49;
        switchState = state % 128;
        String cacheKey;
        if (state % 2 != 0) {
            cacheKey=request.getCacheKey();
            ((RequestWrapper) null).superHashCode();
        } else {
            cacheKey=request.getCacheKey();
        }
        int next = switchState + 63;
        flowState = next % 128;
        return cacheKey;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        int state = flowState + 43;
        switchState = state % 128;
        boolean alternate = state % 2 != 0;
        Map<String, String> headers;
        try {
            if (alternate) {
                headers=this.request.getHeaders();
                int length = ((Object[]) null).length;
            } else {
                headers=this.request.getHeaders();
            }
        } catch (AuthFailureError exception) {
            // This early return skips the counter update further down, unlike the success path.
            CaughtExceptionManager.handleException(exception);
            return null;
        }
        int next = switchState + 113;
        flowState = next % 128;
        return headers;
    }

    @Override
    public int getRequestSequence() {
        int state = flowState + 1;
        switchState = state % 128;
        int sequence = this.request.getSequence();
        int next = switchState + 55;
        flowState = next % 128;
        return sequence;
    }

    @Override
    public Object getRequestTag() {
        int state = switchState + 59;
        flowState = state % 128;
        Object tag=this.request.getTag();
        int next = flowState + 101;
        switchState = next % 128;
        if (next % 2 != 0) {
            ((RequestWrapper) null).superHashCode();
        }
        return tag;
    }

    @Override
    public int getRequestTrafficStatsTag() {
        int state = flowState + 47;
        switchState = state % 128;
        int trafficStatsTag;
        if (state % 2 != 0) {
            trafficStatsTag=this.request.getTrafficStatsTag();
            int crash = 96 / 0;
        } else {
            trafficStatsTag=this.request.getTrafficStatsTag();
        }
        return trafficStatsTag;
    }

    @Override
    public IRetryPolicy getRetryPolicy() {
        // Builds a new wrapper on each call, so two calls return distinct objects around the same
        // policy.
        RetryPolicyWrapper retryPolicy=new RetryPolicyWrapper<>(request.getRetryPolicy());
        int state = switchState + 71;
        flowState = state % 128;
        return retryPolicy;
    }

    @Override
    public int getTimeoutMs() {
        int state = flowState + 29;
        switchState = state % 128;
        int timeoutMs;
        if (state % 2 != 0) {
            timeoutMs=request.getTimeoutMs();
            int length = ((Object[]) null).length;
        } else {
            timeoutMs=request.getTimeoutMs();
        }
        int next = flowState + 93;
        switchState = next % 128;
        if (next % 2 != 0) {
            ((RequestWrapper) null).superHashCode();
        }
        return timeoutMs;
    }

    @Override
    public boolean isRequestCanceled() {
        int state = flowState + 57;
        switchState = state % 128;
        // Reads the flag live from the wrapped request, so it reflects any cancelRequest call made
        // earlier.
        boolean canceled=request.isCanceled();
        int next = flowState + 115;
        switchState = next % 128;
        return canceled;
    }

    @Override
    public void setErrorCallback(ICallback callback) {
        int state = flowState + 13;
        switchState = state % 128;
        // Only a SimpleGenericRequest can hold an error callback. For any other request type the
        // callback is dropped without notice.
        if (request instanceof SimpleGenericRequest) {
            ((SimpleGenericRequest) request).setErrorCallback(callback);
            int inner = flowState + 105;
            switchState = inner % 128;
        }
        int next = switchState + 13;
        flowState = next % 128;
        if (next % 2 == 0) {
            int crash = 41 / 0;
        }
    }

    @Override
    public IRequest<?, ?> setRequestRetryPolicy(IRetryPolicy retryPolicy) {
        int state = switchState + 73;
        flowState = state % 128;
        if (state % 2 == 0) {
            // The policy is unwrapped with getPolicy before it is handed to Volley. A null
            // retryPolicy throws a NullPointerException here.
            this.request.setRetryPolicy(retryPolicy.getPolicy());
            ((RequestWrapper) null).superHashCode();
        } else {
            this.request.setRetryPolicy(retryPolicy.getPolicy());
        }
        int next = switchState + 55;
        flowState = next % 128;
        if (next % 2 == 0) {
            int crash = 79 / 0;
        }
        return this;
    }

    @Override
    public IRequest<?, ?> setRequestSequence(int sequence) {
        int state = switchState + 47;
        flowState = state % 128;
        if (state % 2 == 0) {
            this.request.setSequence(sequence);
            ((RequestWrapper) null).superHashCode();
        } else {
            this.request.setSequence(sequence);
        }
        int next = flowState + 43;
        switchState = next % 128;
        if (next % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return this;
    }

    @Override
    public IRequest<?, ?> setRequestShouldCache(boolean shouldCache) {
        int state = flowState + 41;
        switchState = state % 128;
        // Changes the wrapped request directly, and shouldCache later reads the same flag back.
        this.request.setShouldCache(shouldCache);
        int next = switchState + 63;
        flowState = next % 128;
        return this;
    }

    @Override
    public IRequest<?, ?> setRequestTag(Object tag) {
        int state = switchState + 47;
        flowState = state % 128;
        // The tag is stored on the wrapped request, so getRequestTag returns this same object.
        this.request.setTag(tag);
        int next = switchState + 55;
        flowState = next % 128;
        return this;
    }

    @Override
    public boolean shouldCache() {
        int state = flowState + 67;
        switchState = state % 128;
        boolean shouldCache;
        if (state % 2 != 0) {
            shouldCache=this.request.shouldCache();
            int crash = 84 / 0;
        } else {
            shouldCache=this.request.shouldCache();
        }
        int next = flowState + 21;
        switchState = next % 128;
        return shouldCache;
    }

    /**
     * Reaches Object's hashCode through super and has no effect on any state.
     */
    private int superHashCode() {
        return super.hashCode();
    }

  }
