package fr.bralarel.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start example: launches MainActivity (Android's part), grants exact alarms (the user's part),
 * then runs each web-page call of the file named by -Dcalls through MainActivity's bridge.
 * Run: mvn -q test -Dtest=StartApp -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    static MainActivity launch() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs one line, "Plugin.method {json data}", as the web page calls it. */
    static PluginCall run(MainActivity main, String line) throws JSONException {
        String[] parts = line.trim().split("\\s+", 2);
        String[] name = parts[0].split("\\.", 2);
        return main.call(name[0], name[1], new JSObject(parts.length > 1 ? parts[1] : "{}"));
    }

    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            PluginCall c = run(main, line);
            System.out.println(line.trim().split("\\s+")[0] + " → "
                + (c.getError() != null ? "rejected " + c.getError() : "resolved " + c.getResult()));
        }
    }
}
