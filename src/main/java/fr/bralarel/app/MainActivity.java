package fr.bralarel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Launcher activity: the bridge that the web page calls the app's plugins through.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(WakeAlarmPlugin.class);
        registerPlugin(WidgetPlugin.class);
        registerPlugin(LivePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
