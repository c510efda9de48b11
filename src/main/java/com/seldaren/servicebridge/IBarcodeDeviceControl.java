/*
 * Binder interface for starting and stopping a remote scanner; each call can fail with
 * RemoteException.
 */
package com.seldaren.servicebridge;

import android.os.IInterface;
import android.os.RemoteException;

public interface IBarcodeDeviceControl extends IInterface
{
    void startScan() throws RemoteException;
    void stopScan() throws RemoteException;
}
