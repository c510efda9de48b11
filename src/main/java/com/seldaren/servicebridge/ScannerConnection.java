/*
 * A service connection that also reports whether it currently holds a bound service.
 */
package com.seldaren.servicebridge;

import android.content.ServiceConnection;

public interface ScannerConnection extends ServiceConnection {
    boolean isConnected();
}
