// Stand-in for Capacitor's bridge (not served by Maven Central). The real one loads the web page in
// a WebView and routes its calls to the plugins; this one keeps the plugins and runs the calls that
// it is given by plugin name, method name and JSON data.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.context = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load plugin " + c.getName(), e);
            }
        }
    }

    /** The web page's side: runs plugin.method(data) and gives back the call with its outcome. */
    public PluginCall call(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(data);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("plugin not found: " + pluginName);
            return call;
        }
        try {
            Method m = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            m.invoke(plugin, call);
        } catch (NoSuchMethodException e) {
            call.reject("method not found: " + pluginName + "." + methodName);
        } catch (ReflectiveOperationException e) {
            call.reject(String.valueOf(e.getCause()));
        }
        return call;
    }
}
