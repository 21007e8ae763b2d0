/*
 * Enumerates screen, package and network event kinds, each group of three followed by an All
 * value.
 */
package com.lanmelix.core.util;

/**
 * The events that the {@link EventBroadcastReceiver}s deliver to their callbacks.
 */
public enum GenericEventType {
    ScreenOn, ScreenOff, ScreenOnUser, AllScreenEvents,
    PackageInstalled, PackageUpdated, PackageRemoved, AllPackageEvents,
    ConnectedByWiFi, ConnectedByMobile, NotConnected, AllNetworkEvents
}
