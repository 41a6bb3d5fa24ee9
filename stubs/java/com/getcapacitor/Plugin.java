// Stand-in for Capacitor's bridge (not served by Maven Central): the base of the app's plugins.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    /** Handed in by BridgeActivity when it creates the plugin. */
    Context context;

    public Context getContext() {
        return context;
    }
}
