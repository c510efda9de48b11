/*
 * Client handle for one scanner service. openSession binds through ScannerServiceConnector and
 * records the name for later reconnects, getDispatcher builds the barcode dispatcher lazily, and
 * close disposes the dispatcher, then unbinds and stops the service. Connections are cached in
 * static maps, so sessions for the same name share one connection.
 */
package com.seldaren.servicebridge;

import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;

public class ScannerSession {
    private String serviceName;
    private ScannerServiceConnection service;

    private BarcodeDispatcher dispatcher = null;
    public boolean isConnected() {
        if (service != null) return service.isConnected();
        else return false;
    }

    private ScannerSession(String serviceName, ScannerServiceConnection service) {
        this.serviceName = serviceName;
        this.service = service;
    }

    /**
     * The last name given to openSession, read by reconnect after a service disconnect and shared
     * by all sessions.
     */
    static String lastServiceName;


    @RequiresApi(api = Build.VERSION_CODES.O)
    public static ScannerSession reconnect() {
        // Passes null when openSession has never run.
        return ScannerSession.openSession(lastServiceName);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static ScannerSession openSession(String serviceName) {
        lastServiceName = serviceName;
        ScannerServiceConnector connector = new ScannerServiceConnector();
        ScannerServiceConnection service = connector.connect(serviceName);
        // A null connection means the service was not resolved or failed to start or bind.
        if (service != null)
            return new ScannerSession(serviceName, service);
        else
            return null;
    }

    private void disconnectService() {
        ScannerServiceConnector.disconnect(serviceName);
    }

    public BarcodeDispatcher getDispatcher() {
        if (dispatcher == null) {
            // Created once per session; building it registers the broadcast receiver.
            dispatcher = new BarcodeDispatcher(serviceName, service);
        }

        return dispatcher;
    }

    public int getLicenseStatus() throws RemoteException {
        // A disconnected session reports 0 without a remote call.
        if (isConnected()) {
            int res = service.getLicenseStatus();
            System.out.println(this + " getLicenseStatus. is Connected res = " + res);
            return res;
        } else {
            System.out.println(this + " getLicenseStatus. is NOT Connected return 0");
            return 0;
        }
    }

    public void close() {
        if (dispatcher != null) {
            // Disposing first unregisters the receiver before the service is unbound and stopped.
            dispatcher.dispose(true);
            dispatcher = null;
        }
        disconnectService();
    }

}
