/*
 * Adds a remote query that returns an integer license status.
 */
package com.seldaren.servicebridge;

import android.os.RemoteException;

public interface IBarcodeDeviceExt extends IBarcodeDeviceControl
{
    int getLicenseStatus() throws RemoteException;
}
