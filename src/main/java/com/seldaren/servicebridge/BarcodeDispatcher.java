/*
 * Fans scanned barcodes out to registered listeners and forwards scan start and stop requests to
 * the scanner service connection. The constructor registers a BarcodeReceiver on the shared
 * Context for the scan broadcast action, and the receiver calls dispatchBarcode. dispose
 * unregisters the receiver and cuts its back-reference. Listeners are kept without duplicates.
 */
package com.seldaren.servicebridge;

import android.content.IntentFilter;

import com.BrisaNia.ScannerDriverLib.BarcodeListener;

import java.util.ArrayList;
import java.util.List;

public class BarcodeDispatcher {
    private String serviceName;
    private ScannerServiceConnection service;
    private BarcodeReceiver receiver;
    private List<BarcodeListener> listeners = new ArrayList<BarcodeListener>();

    public BarcodeDispatcher(String serviceName, ScannerServiceConnection scannerService) {
        this.serviceName = serviceName;
        this.service = scannerService;

        receiver = new BarcodeReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.seldaren.scannerservice.barcodescanned");
        // Needs AppContext to be set beforehand, otherwise getContext returns null and this call
        // throws.
        AppContext.getContext().registerReceiver(receiver, filter);
    }

    @Override
    protected void finalize() {
        // Runs dispose when the object is collected without an explicit close; the receiver null
        // check makes a second call a no-op.
        dispose(false);
    }

    public void dispose(boolean bSetScannerIdle) {
        if (receiver != null) {
            AppContext.getContext().unregisterReceiver(receiver);
            // Clearing the receiver's dispatcher means a late onReceive call finds no dispatcher
            // and does nothing.
            receiver.clear();
            receiver = null;
        }
    }

    public void startScan() {
        if (service != null) {
            try {
                // Calls are skipped while the service is disconnected; RemoteException and other
                // failures are printed and swallowed.
                if (service.isConnected()) {
                    service.startScan();
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    public void stopScan() {
        if (service != null) {
            try {
                if (service.isConnected()) {
                    service.stopScan();
                }
            } catch (Exception ex) { ex.printStackTrace(); }
        }
    }

    public void addListener(BarcodeListener scanListener) {
        if (!listeners.contains(scanListener))
            listeners.add(scanListener);
    }

    public void removeListener(BarcodeListener scanListener) {
            if (listeners.contains(scanListener))
                listeners.remove(scanListener);
    }

    public void dispatchBarcode(String barcode, int symbologyId) {
        // Iterates over a copy, so a listener may add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (BarcodeListener listener: new ArrayList<BarcodeListener>(listeners)) {
            listener.barcodeScanned(barcode);
        }
    }
}
