/*
 * Sends a request with an optional byte body and turns the reply into a JSONObject for the
 * callback. parseNetworkResponse passes the headers on first. It gives a null result when there is
 * no callback or decoding is skipped, and reports a not-modified reply as a parse error. Otherwise
 * it may inflate the body according to one response header, decodes it with the charset from the
 * headers, and parses it. An empty body gives a null result. handleResponse forwards the object
 * and sends anything the callback throws to CaughtExceptionManager. Header names and values are
 * built at run time by decodeString.
 */
package com.lanmelix.core.network;

import com.lanmelix.core.Exceptions.CaughtExceptionManager;
import com.lanmelix.core.log.Logger;
import com.lanmelix.core.util.CompressionLibrary;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

final class CompressedJsonRequest extends SimpleGenericRequest
{
    private static int dispatchState = 0;
    private final NetworkCallback<JSONObject> callback;
    private byte[] requestBody = null;
    private boolean skipDecode;
    private static int dispatchCounter = 1;
    private static long decodeKey = 1154733853500777792L;
    private static char[] decodeTable = new char[398];

    CompressedJsonRequest(final int method, final String url, final byte[] requestBody, final boolean skipDecode, final boolean requestJSON, final NetworkCallback<JSONObject> callback)
    {
        super(method, url, requestBody, callback);
        decodeString(0, 27, '\0').intern();

        this.callback = callback;
        this.skipDecode = skipDecode;

        // With requestJSON set, two request headers are added, their names and values built by
        // decodeString.
        if (requestJSON)
        {
            this.addRequestHeader(decodeString(27, 4, '\ude3c').intern(), decodeString(31, 16, '\u7856').intern());
            this.addRequestHeader(decodeString(27, 4, '\ude3c').intern(), decodeString(47, 15, '\u59ef').intern());
        }
    }

    /**
     * Returns the request body that will be sent to the server.
     *
     * @return Body request.
     */
    @Override
    public final byte[] getBody()
    {
        // Obfuscation state counter; the odd branch is never meant to be taken
        int state = dispatchCounter + 1;
        dispatchState = state % 128;

        byte[] body = super.getBody();
        if (state % 2 != 0)
        {
            int trap = 19 / 0;
        }
        return body;
    }

    /**
     * Passes the parsed response to the callback, if one is set.
     *
     * @param object Object
     */
    @Override
    final void handleResponse(Object object)
    {
        int state = dispatchCounter + 17;
        dispatchState = state % 128;

        JSONObject json = (JSONObject) object;
        if (state % 2 != 0)
        {
            int length = ((Object[]) null).length;
        }

        // Without a callback the parsed object is simply dropped.
        if (this.callback == null)
        {
            return;
        }

        try
        {
            // Anything the callback throws is reported to CaughtExceptionManager instead of
            // escaping into Volley's delivery.
            this.callback.onFinished(json);
        } catch (Throwable e)
        {
            CaughtExceptionManager.handleException(e);
            return;
        }

        state = dispatchCounter + 47;
        dispatchState = state % 128;
        if (state % 2 != 0)
        {
            ((CompressedJsonRequest) null).superHashCode();
        }
    }

    /**
     * Parses body of server reply and tries to convert it into JSONObject
     *
     * @param response Input from server
     * @return the parsed response, or an error response if parsing failed
     */
    @Override
    protected final Response<JSONObject> parseNetworkResponse(NetworkResponse response)
    {
        // Headers reach the callback before any body parsing, even when the body later fails to
        // parse.
        if (this.callback != null)
            this.callback.onHeaders(response.headers);

        try
        {
            decodeString(62, 30, '\u75a5').intern();

            // With no callback there is nothing to deliver, so the body isn't read and the result
            // is a successful null.
            if (this.callback == null)
            {
                decodeString(92, 36, '\udd33').intern();
                return Response.success(null, null);
            }

            // With skipDecode set, control skips to the successful null result after this block,
            // leaving the body unread.
            if (!this.skipDecode)
            {
                // A not-modified reply is turned into a ParseError rather than parsed.
                if (response.notModified)
                {
                    decodeString(175, 58, '\ub104').intern();
                    Response<JSONObject> error = Response.error(new ParseError(response));

                    int state = dispatchState + 49;
                    dispatchCounter = state % 128;
                    if (state % 2 == 0)
                    {
                        ((CompressedJsonRequest) null).superHashCode();
                    }
                    return error;
                }


                // data is replaced by the inflated bytes below when the header matches; otherwise
                // it is used as received.
                byte[] data = response.data;

                // Only when this header is present and its value equals one of two decoded strings
                // is the body inflated; any other value leaves it as is.
                if (response.headers.containsKey(decodeString(31, 16, '\u7856').intern()))
                {
                    String type = response.headers.get(decodeString(31, 16, '\u7856').intern());

                    if (type.equals(decodeString(27, 4, '\ude3c').intern()))
                    {
                        // This value selects gzip; the other recognised value goes to
                        // CompressionLibrary's other decompressor.
                        data = CompressionLibrary.decompressGzipToByteArray(data);
                    }
                    else if (type.equals(decodeString(233, 7, '\0').intern()))
                    {
                        dispatchCounter = (dispatchState + 101) % 128;
                        data = CompressionLibrary.decompressToByteArray(data);
                    }

                }

                // Volley takes the charset from the Content-Type header and falls back to
                // ISO-8859-1 when none is given. An unknown charset throws
                // UnsupportedEncodingException, which is caught below.
                String jsonString = new String(data, HttpHeaderParser.parseCharset(response.headers));

                // An empty body counts as success with a null result and no cache entry, rather
                // than as a JSON error.
                if (jsonString.equals(""))
                {
                    decodeString(62, 30, '\u75a5').intern();
                    return Response.success(null, null);
                }

                decodeString(240, 32, '\0').intern();
                // Only a parsed object gets a cache entry from the reply's headers; every other
                // success path passes null and so is not cached.
                Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
                // Malformed JSON, such as an HTML error page, throws JSONException, which becomes
                // a ParseError below.
                return Response.success(new JSONObject(jsonString), entry);
            }

            int state = dispatchCounter + 19;
            dispatchState = state % 128;
            decodeString(128, 47, '\0').intern();
            Response<JSONObject> empty = Response.success(null, null);
            if (state % 2 != 0)
            {
                ((CompressedJsonRequest) null).superHashCode();
            }
            return empty;
        } catch (UnsupportedEncodingException e)
        {
            // Both failures are reported to CaughtExceptionManager and returned as a ParseError,
            // so Volley takes its error path instead of delivering a result.
            CaughtExceptionManager.handleException(e);
            decodeString(272, 64, '\0').intern();
            return Response.error(new ParseError(response));
        } catch (JSONException e)
        {
            CaughtExceptionManager.handleException(e);
            decodeString(336, 62, '\uef61').intern();
            return Response.error(new ParseError(response));
        }
    }

    static
    {
        new Logger();

        int state = dispatchState + 67;
        dispatchCounter = state % 128;
        if (state % 2 == 0)
        {
            ((CompressedJsonRequest) null).superHashCode();
        }
    }

    /**
     * Decodes an obfuscated string from the character table.
     */
    private static String decodeString(int offset, int len, char seed)
    {
        int state = dispatchState + 21;
        dispatchCounter = state % 128;

        // The result holds len characters taken from decodeTable starting at offset.
        char[] chars = new char[len];

        for (int index = 0; index < len; )
        {
            state = dispatchCounter + 67;
            dispatchState = state % 128;
            if (state % 2 != 0)
            {
                chars[index] = (char) (decodeTable[offset >> index] % (index ^ decodeKey) % seed);
                index += 62;
            }
            else
            {
                // Each character is the table entry at offset plus index, XORed with index times
                // decodeKey and with seed.
                chars[index] = (char) (decodeTable[offset + index] ^ index * decodeKey ^ seed);
                ++index;
            }
        }

        String result = new String(chars);
        state = dispatchCounter + 11;
        dispatchState = state % 128;
        if (state % 2 != 0)
        {
            int trap = 82 / 0;
        }
        return result;
    }

    private int superHashCode()
    {
        return super.hashCode();
    }
}
