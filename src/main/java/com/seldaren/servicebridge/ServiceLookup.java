/*
 * Builds a static map from service class name to owning package, shared with ServiceBinder.
 * resolveService asks the package manager for services that answer an action. When none answer, it
 * scans all installed packages for a service whose class name equals that string. ServiceBinder
 * keeps a pending list for names that have not yet resolved.
 */
package com.seldaren.servicebridge;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ServiceLookup {

    /**
     * The first package found for a name wins; later lookups never overwrite or remove entries.
     */
    protected static HashMap<String, String> serviceToPackage = new HashMap<String, String>();
    /**
     * Names that connectService could not resolve yet; filled and emptied only by ServiceBinder.
     */
    protected static List<String> pendingServices = new ArrayList<String>();

    public static boolean resolveService(String serviceAction) {
        boolean found = false;
        PackageManager packageManager = AppContext.getContext().getPackageManager();
        Intent intent = new Intent(serviceAction);
        List<ResolveInfo> installedServices = packageManager.queryIntentServices(intent, 0);
        if (installedServices.size() > 0) {
            for (ResolveInfo resolveInfo: installedServices) {
                found = true;
                ServiceInfo si = resolveInfo.serviceInfo;
                if (!serviceToPackage.containsKey(si.name))
                    serviceToPackage.put(si.name, si.applicationInfo.packageName);
            }
        } else {
            // In this fallback the action string is compared against class names.
            found = findInstalledService(serviceAction);
        }

        return found;
    }

    // Falls back to scanning the services of every installed package for the given class name.
    private static boolean findInstalledService(String serviceAction)
    {
        boolean res = false;
        PackageManager packageManager = AppContext.getContext().getPackageManager();
        // GET_SERVICES is needed for pi.services to be filled in.
        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_SERVICES);
        for (PackageInfo pi: packages) {
            // Packages that declare no services report null here.
            if (pi.services == null) continue;

            for (ServiceInfo si: pi.services) {
                if (si.name.equals(serviceAction)) {
                    if (!serviceToPackage.containsKey(si.name))
                        serviceToPackage.put(si.name, si.applicationInfo.packageName);
                    // Set for every match, even when the name was already mapped.
                    res = true;
                }
            }
        }

        return res;
    }
}
