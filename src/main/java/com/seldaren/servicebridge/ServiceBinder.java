/*
 * Starts and binds remote services by class name and caches one connection per name in a static
 * map shared by all subclasses. connectService first refreshes the name-to-package table through
 * ServiceLookup; unknown names are queued as pending and yield null. A known name reuses its
 * cached connection. Otherwise the service is started as a foreground service, retried for up to
 * 20 seconds, with a fallback to an intent built from the action, and is then bound with a
 * connection from createConnection. disconnect unbinds, stops and forgets the cached connection.
 */
package com.seldaren.servicebridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

abstract class ServiceBinder<T extends ScannerConnection> extends ServiceLookup {

    /**
     * Keyed by service class name; an entry is added only after a successful bind and removed only
     * by disconnect.
     */
    protected static HashMap<String, ScannerConnection> activeConnections = new HashMap<String, ScannerConnection>();

    @RequiresApi(api = Build.VERSION_CODES.O)
    protected T connectService(final String serviceName, final String notLicensedServiceAction) {
        // Refreshes serviceToPackage on each call; entries are only added, so earlier lookups
        // stay.
        resolveService(notLicensedServiceAction);
        if (serviceToPackage.containsKey(serviceName)) {
            // A name that now resolves is taken off the pending list.
            if (pendingServices.contains(serviceName))
                pendingServices.remove(serviceName);
        } else {
            if (!pendingServices.contains(serviceName))
                pendingServices.add(serviceName);
            return null;
        }
        if (activeConnections.containsKey(serviceName))
            return (T) activeConnections.get(serviceName);

        Intent intent = buildIntent(serviceName);
        ComponentName componentName = startServiceCompat(intent);
        // A null result means startForegroundService kept returning null for 20 seconds, so the
        // action intent is tried next.
        if (componentName == null)
        {
            try {
                intent = new Intent(notLicensedServiceAction);
                componentName = startServiceCompat(intent);
            } catch (Exception ex) {
                Log.d("SCANNER_SERVICE", "Ошибка запуска сервиса (возможно, предыдущий вызов startForegroundService был неуспешен и была предпринята попытка запустить сервис через нявный интент.");
                return null;
            }
        }

        // A new connection for each bind; the caller gets it before onServiceConnected fires, so
        // isConnected starts out false.
        final T connection = createConnection();
        // BIND_AUTO_CREATE creates the service if it is not already running while the binding
        // exists.
        if (bindServiceCompat(intent, connection, Context.BIND_AUTO_CREATE))
        {
            activeConnections.put(serviceName, connection);
            onConnected(connection);
            return connection;
        } else {
            // On a failed bind, the connection is unbound and the started service is stopped
            // before null is returned.
            unbindServiceCompat(connection);
            stopServiceCompat(intent);
            return null;
        }
    }

    protected static Intent buildIntent(String serviceName) {
        // Callers must have checked serviceToPackage first; an unmapped name gives a null package
        // here.
        ComponentName force = new ComponentName(serviceToPackage.get(serviceName), serviceName);
        Intent intent = new Intent();
        intent.setComponent(force);
        return intent;
    }

    public static void disconnect(String serviceName) {
        // Unknown or already removed names are ignored, so repeated close calls do nothing more.
        if (!activeConnections.containsKey(serviceName)) return;
        ScannerConnection connection = activeConnections.get(serviceName);
        unbindServiceCompat(connection);
        stopServiceByName(serviceName);
        activeConnections.remove(serviceName);
    }

    private static void stopServiceByName(String serviceName)
    {
        if (!serviceToPackage.containsKey(serviceName)) return;

        ComponentName force = new ComponentName(serviceToPackage.get(serviceName), serviceName);
        Intent intent = new Intent();
        intent.setComponent(force);
        stopServiceCompat(intent);
    }

    // Retries startForegroundService every 500 ms for up to 20 seconds.
    @RequiresApi(api = Build.VERSION_CODES.O)
    protected static ComponentName startServiceCompat(Intent serviceIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Example: if the first attempt at 0 ms returns null, attempts repeat every 500 ms
            // until more than 20000 ms have passed, which is about 40 attempts.
            Date startTime = Calendar.getInstance().getTime();
            boolean shouldOutput = true;
            while (true) {
                ComponentName componentName = AppContext.getContext().startForegroundService(serviceIntent);
                if (componentName != null) return componentName;
                Date nowTime = Calendar.getInstance().getTime();
                if (nowTime.getTime() - startTime.getTime() > 20000) return null;
                if (shouldOutput) {
                    // Logged only once per call, not on every retry.
                    Log.d("WaitForStartForeground", "Waiting for start foreground service ...");
                    shouldOutput = false;
                }
                SystemClock.sleep(500);
            }
        } else {
            // Devices before O use plain startService, with no retry.
            return AppContext.getContext().startService(serviceIntent);
        }
    }

    protected static boolean bindServiceCompat(Intent serviceIntent, ServiceConnection serviceConnection, int flags) {
        return AppContext.getContext().bindService(serviceIntent, serviceConnection, flags);	}
    private static void unbindServiceCompat(ServiceConnection serviceConnection) {
        AppContext.getContext().unbindService(serviceConnection);
    }

    private static void stopServiceCompat(Intent serviceIntent) {
        AppContext.getContext().stopService(serviceIntent);
    }

    protected abstract T createConnection();

    /**
     * Hook that runs after a successful bind; it does nothing by default.
     */
    protected void onConnected(ScannerConnection connection) {}
}
