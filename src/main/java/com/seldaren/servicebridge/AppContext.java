/*
 * Static holder for the Context the service-bridge classes use; setContext must run before any of
 * them.
 */
package com.seldaren.servicebridge;

import android.content.Context;

public class AppContext {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context)
    {
        AppContext.context = context;
    }
}
