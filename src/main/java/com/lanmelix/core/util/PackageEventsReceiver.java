package com.lanmelix.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.lanmelix.core.async.ICallback;
import com.lanmelix.core.log.Logger;

/**
 * Custom broadcast receiver that receives all packages related events and
 * forwards them to the registered callbacks.
 * <p/>
 * The following packages events are handled:
 * <p/>
 * <ul>
 * <li>PackageInstalled : This event is fired when a new application is
 *      installed</li>
 * <li>PackageUpdated : This event is fired when an existing application is
 *      updated/reinstalled</li>
 * <li>PackageRemoved : This event is fired when an existing application is
 *      deleted</li>
 * </ul>
 * <p/>
 *
 */

public class PackageEventsReceiver
        extends
        EventBroadcastReceiver
{
    /* Mask combined with each encoded character */

    private static long        sCharMask = 4191558041014051077L ;

    /* Encoded characters of all the strings used by this receiver */

    private static char[]      sEncodedChars = new char[369] ;

    static
    {
        new Logger() ;
    }


    /**
    * Initializes a new instance of the PackageEventsReceiver class.
    */

    public PackageEventsReceiver()
    {

    }

    /**
    * Decodes a string from the encoded characters table.
    *
    * @param offset
    *           The index of the first encoded character
    *
    * @param length
    *           The number of characters to decode
    *
    * @param key
    *           The key combined with each character
    *
    * @return the decoded string
    */

    private static String decodeString(
            final int offset,
            final int length,
            final char key)
    {
        char[] chars = new char[length] ;

        int index = 0 ;

        while (index < length)
        {
            chars[index] = (char) (sEncodedChars[offset + index] ^ index * sCharMask ^ key) ;

            index++ ;
        }

        return new String(chars) ;
    }

    /**
    * Dispatches the current event to the registered callbacks.
    *
    * @param context
    *           The current context
    *
    * @param event_intent
    *           The current event intent
    */

    @Override
    final void dispatchEvent(
            final Context context,
            final Intent event_intent)
    {
        try
        {
            /* The decoded text is not used */

            decodeString(117, 16, '\u0a3a').intern() ;

            /* Retrieve the action type associated with the event */

            String action_type = event_intent.getAction() ;

            Uri data = event_intent.getData() ;

            if (data == null)
            {
                decodeString(133, 32, '\0').intern() ;

                /* Leave as there is nothing to do */

                return ;
            }

            /* Retrieve the package identifier */

            String package_name =
                    data.getEncodedSchemeSpecificPart() ;

            decodeString(165, 22, '\0').intern() ;
            decodeString(187, 1, '\0').intern() ;
            decodeString(188, 25, '\u3aea').intern() ;

            /* Reflective call on the context, its result is not used */

            try
            {
                Class.forName(decodeString(213, 23, '\u9011').intern())
                        .getMethod(decodeString(236, 14, '\0').intern(), null)
                        .invoke(context, null) ;
            }
            catch (Throwable e)
            {
                Throwable cause = e.getCause() ;

                if (cause != null)
                {
                    throw cause ;
                }

                throw e ;
            }

            boolean extra_flag =
                    event_intent.getBooleanExtra(
                            decodeString(250, 30, '\0').intern(),
                            false) ;

            /* Check if the event is an installation type */

            if (action_type.equals(decodeString(0, 35, '\uc5e0').intern()))
            {
                if (extra_flag)
                {
                    decodeString(280, 29, '\u94a9').intern() ;
                }
                else
                {
                    /*
                     * New package installation has succeeded, notify of this event
                     */

                    notifyCallbacks(
                            GenericEventType.PackageInstalled,
                            event_intent) ;
                }
            }

            /* Check if the event is an uninstallation type */

            else if (action_type.equals(decodeString(35, 37, '\u91a0').intern()))
            {
                if (extra_flag)
                {
                    decodeString(309, 31, '\uc82e').intern() ;
                }
                else
                {
                    /*
                     * New package removal has succeeded, notify of this event
                     */

                    notifyCallbacks(
                            GenericEventType.PackageRemoved,
                            event_intent) ;
                }
            }

            /* Check if the event is an update type */

            else if (action_type.equals(decodeString(72, 38, '\u9ded').intern()))
            {
                Object invocation_result ;

                try
                {
                    invocation_result =
                            Class.forName(decodeString(213, 23, '\u9011').intern())
                                    .getMethod(decodeString(236, 14, '\0').intern(), null)
                                    .invoke(context, null) ;
                }
                catch (Throwable e)
                {
                    Throwable cause = e.getCause() ;

                    if (cause != null)
                    {
                        throw cause ;
                    }

                    throw e ;
                }

                if (package_name.equals(invocation_result))
                {
                    decodeString(340, 11, '\u4905').intern() ;
                }

                /*
                 * New package update has succeeded, notify of this event
                 */

                notifyCallbacks(
                        GenericEventType.PackageUpdated,
                        event_intent) ;
            }
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown) ;
        }
    }

    /**
    * Returns whether or not the specified event type is supported by this
    * broadcast receiver.
    *
    * @param event_type
    *           The event type to check
    *
    * @return true if the specified event type is supported, false otherwise
    */

    @Override
    final boolean isTypeSupported(
            final GenericEventType event_type)
    {
        /* The decoded text is not used */

        decodeString(351, 18, '\u339a').intern() ;

        boolean supported = false ;

        /* Check supported event types */

        switch (event_type)
        {
            /*
             * Specific events types relative to the applications packages
             * installation/update/removal just leave the loop
             * as they all have the same associated method
             */

            case PackageInstalled :
            case PackageUpdated :
            case PackageRemoved :

            /* All package events type */

            case AllPackageEvents :

                /* Return supported */

                supported = true ;

                break ;

            default :

                supported = false ;

                break ;
        }

        return supported ;
    }

    /**
    * Called when a new callback is registered for a specified event type.
    *
    * @param event_type
    *           The event type to which the callback has been registered
    *
    * @param callback
    *           The newly registered callback
    */

    @Override
    final void onCallbackRegistered(
         final GenericEventType event_type,
         final ICallback<Intent> callback)
    {

    }

    /**
    * Returns whether or not the broadcast receiver has callbacks registered
    * for the specified event.
    *
    * @param event_type
    *           The event to check for registered callbacks
    *
    * @return the result of the base class check
    */

    @Override
    public boolean hasCallbacks(
            final GenericEventType event_type)
    {
        return super.hasCallbacks(event_type) ;
    }

    /**
    * Returns whether or not a callback is registered for the specified
    * event type.
    *
    * @param event_type
    *           The event to check
    *
    * @param tag
    *           The optional tag which identifies a group of callbacks
    *
    * @return the result of the base class check
    */

    @Override
    public boolean isRegistered(
            final GenericEventType event_type,
            final String tag)
    {
        return super.isRegistered(event_type, tag) ;
    }

    /**
    * Registers the receiver for events dispatch.
    *
    * @param context
    *           The current context
    */

    @Override
    public void registerReceiver(
            final Context context)
    {
        /* Create the intent filter associated with the events we listen to */

        IntentFilter filter = new IntentFilter(
                decodeString(0, 35, '\uc5e0').intern()) ;

        filter.addAction(
                decodeString(35, 37, '\u91a0').intern()) ;

        filter.addAction(
                decodeString(72, 38, '\u9ded').intern()) ;

        filter.addDataScheme(
                decodeString(110, 7, '\u7075').intern()) ;

        /* Register this receiver */

        context.registerReceiver(
                this,
                filter) ;
    }

    /**
    * Sets whether or not callbacks shall be executed on the default thread.
    *
    * @param flag
    *           true to execute the callbacks on the default thread, false otherwise.
    */

    @Override
    public void setReturnCallbackOnDefaultThread(
            final boolean flag)
    {
        super.setReturnCallbackOnDefaultThread(flag) ;
    }

    /**
    * Unregisters this broadcast receiver.
    *
    * @param context
    *           The current context
    */

    @Override
    public void unregisterReceiver(
            final Context context)
    {
        context.unregisterReceiver(this) ;
    }

    /**
    * Throws the specified throwable without declaring it.
    *
    * @param thrown
    *           The throwable to throw
    *
    * @return never returns normally
    */

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(
            final Throwable thrown) throws T
    {
        throw (T) thrown ;
    }
}
