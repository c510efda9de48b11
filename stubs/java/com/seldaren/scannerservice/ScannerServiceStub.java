package com.seldaren.scannerservice;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the scanner service app (a separate APK) and its scanning device. It answers the
 * service interface that the driver's BinderProxy parcels, and broadcasts scanned barcodes while
 * scanning is on. The host (the example, the tests) makes Android know it as the service class
 * {@link #SERVICE_CLASS}. Its licence check always refuses: the status is 0, demo mode.
 */
public class ScannerServiceStub extends Binder {
    public static final String SERVICE_CLASS = "seldaren.com.service.barcodeScanner";
    static final String DESCRIPTOR = "com.seldaren.barcoding.IRemoteBarcodeDeviceInterfaceExt";
    static final int START_SCAN = 9;
    static final int STOP_SCAN = 10;
    static final int GET_LICENSE_STATUS = 39;
    static final int LICENSE_NOT_ACTIVATED = 0;

    private final Context context;
    private volatile boolean scanning;
    /** Transaction codes in the order they arrived. */
    public final List<Integer> transactions = new CopyOnWriteArrayList<Integer>();

    public ScannerServiceStub(Context context) {
        this.context = context;
    }

    public boolean isScanning() {
        return scanning;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != START_SCAN && code != STOP_SCAN && code != GET_LICENSE_STATUS)
            return super.onTransact(code, data, reply, flags);
        data.enforceInterface(DESCRIPTOR);
        transactions.add(code);
        if (code != GET_LICENSE_STATUS)
            scanning = code == START_SCAN;
        reply.writeNoException();
        if (code == GET_LICENSE_STATUS)
            reply.writeInt(LICENSE_NOT_ACTIVATED);
        return true;
    }

    /** The device reads a barcode: broadcast only while scanning is on. */
    public boolean scan(String barcode, int symbologyId) {
        if (!scanning) return false;
        Intent intent = new Intent("com.seldaren.scannerservice.barcodescanned");
        intent.putExtra("barcode", barcode);
        intent.putExtra("barcodeType", symbologyId);
        context.sendBroadcast(intent);
        return true;
    }
}
