/*
 * Robolectric test that launches MainActivity and makes one call to each registered plugin through
 * its bridge. It checks that each call resolves without error and that an unknown plugin name is
 * rejected.
 */
package fr.bralarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityBridgeReachesEachPlugin() throws Exception {
        MainActivity main = StartApp.launch();
        PluginCall wake = StartApp.run(main, "WakeAlarm.isBatteryExempt {}");
        assertNull(wake.getError());
        // Robolectric's power manager reports no battery exemption unless a test sets one, so
        // false is expected here.
        assertEquals(false, wake.getResult().getBoolean("exempt"));
        PluginCall widget = StartApp.run(main, "Widget.update {\"blocks\": [], \"date\": \"2026-12-17\"}");
        assertNull(widget.getError());
        assertNull(StartApp.run(main, "Live.stop {}").getError());
        assertEquals("plugin not found: Nope", StartApp.run(main, "Nope.x {}").getError());
    }
}
