/*
 * Service connection to the remote scanner. When bound, it wraps the binder as an
 * IBarcodeDeviceExt, marks itself connected and starts scanning about two seconds later on a new
 * thread. Start, stop and license calls go through the wrapped interface only while connected;
 * otherwise they do nothing or return 0. On disconnect it drops the interface and asks
 * ScannerSession to open a session again for the last service name. The inner proxy turns each
 * call into a Parcel transaction on the raw binder.
 */
package com.seldaren.servicebridge;

import android.content.ComponentName;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;

public class ScannerServiceConnection implements ScannerConnection {
    /**
     * Set by the connect and disconnect callbacks and read by the delayed-start thread and by
     * every remote call.
     */
    private boolean connected;
    private IBarcodeDeviceExt remoteDevice;
    private boolean autoStartEnabled = false;
    private boolean licenseCheckEnabled = false;

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Uses the object directly when the binder is in this process and implements the interface,
     * otherwise wraps it in BinderProxy; a null binder gives null.
     */
    private IBarcodeDeviceExt asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.seldaren.barcoding.IRemoteBarcodeDeviceInterfaceExt");
        if (localInterface != null && localInterface instanceof IBarcodeDeviceExt) {
            return (IBarcodeDeviceExt) localInterface;
        }
        return new BinderProxy(binder);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        System.out.println(this + " onServiceConnected begin");
        remoteDevice = asInterface(service);
        // A null binder leaves the connection disconnected, so the delayed start below does
        // nothing.
        connected = (service != null);

        // Starts scanning a short while after the service has connected.
        Runnable delayedStart = new Runnable() {
            @Override
            public void run() {
                // An interrupt only cuts the wait short; the connected check still runs
                // afterwards.
                try { Thread.sleep(2000); } catch (InterruptedException ex) { }

                // Checked again after the pause, so a disconnect during the wait prevents the
                // start.
                if (connected) {
                    try {
                        startScan();
                    } catch (Exception ex) {ex.printStackTrace();}
                }
            }
        };

        new Thread(delayedStart).start();

        System.out.println(this + " onServiceConnected end. _isConnected = " + connected);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void onServiceDisconnected(ComponentName name) {
        connected = false;
        remoteDevice = null;
        // Opens a session for the last name passed to openSession; the returned session object is
        // not kept here.
        ScannerSession.reconnect();
    }

    public void startScan() throws RemoteException {
        if(isConnected())
        {
            // remoteDevice is non-null whenever connected is true, because both are set from the
            // same binder.
            remoteDevice.startScan();
        }
    }

    public void stopScan() throws RemoteException {
        if(isConnected())
        {
            remoteDevice.stopScan();
        }
    }

    public int getLicenseStatus() throws RemoteException {
        if(isConnected())
        {
            return remoteDevice.getLicenseStatus();
        }
        // Callers get 0 when no service is bound, without any remote call.
        return 0;
    }

    /**
     * Client-side proxy that writes the interface token into a request Parcel, sends it with a
     * fixed transaction code and reads back any remote exception.
     */
    public class BinderProxy implements IBarcodeDeviceExt {
        IBinder remote;

        public BinderProxy(IBinder remote) {
            this.remote = remote;
        }

        public IBinder asBinder() {
            return remote;
        }

        public void startScan() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.seldaren.barcoding.IRemoteBarcodeDeviceInterfaceExt");
                // Flags 0 makes this a blocking two-way call, so the thread waits for the reply.
                this.remote.transact(9, data, reply, 0);
                // Rethrows an exception that the service wrote into the reply.
                reply.readException();
            } finally {
                // Both parcels are recycled even when transact or readException throws.
                reply.recycle();
                data.recycle();
            }
        }

        public void stopScan() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.seldaren.barcoding.IRemoteBarcodeDeviceInterfaceExt");
                this.remote.transact(10, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        public int getLicenseStatus() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.seldaren.barcoding.IRemoteBarcodeDeviceInterfaceExt");
                this.remote.transact(39, data, reply, 0);
                reply.readException();
                // The status integer follows the exception header in the reply.
                return reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

}
