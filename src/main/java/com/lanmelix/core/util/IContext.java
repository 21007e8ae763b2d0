/*
 * Gives access to an Android context wrapper together with its activity manager and package
 * manager.
 */
package com.lanmelix.core.util;

import android.app.ActivityManager;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

public interface IContext {
    ActivityManager getActivityManager();

    ContextWrapper getContext();

    PackageManager getPackageManager();
}
