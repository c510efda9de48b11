/*
 * Concrete binder for the scanner service: connect resolves and binds the named service using a
 * fixed discovery action, with a new ScannerServiceConnection for each new binding.
 */
package com.seldaren.servicebridge;

import android.os.Build;
import android.support.annotation.RequiresApi;

class ScannerServiceConnector extends ServiceBinder<ScannerServiceConnection> {

    private static String serviceAction = "com.seldaren.intent.barcodeScannerService";

    @Override
    protected ScannerServiceConnection createConnection() {
        // Delegates to newConnection so that a subclass can supply its own connection type.
        return newConnection();
    }

    protected ScannerServiceConnection newConnection() {
        return new ScannerServiceConnection();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public ScannerServiceConnection connect(String serviceName) {
        return connectService(serviceName, serviceAction);
    }

}
