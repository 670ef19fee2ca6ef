package llc.com.eastwestideation.calx;

import android.content.Intent;
import android.widget.EditText;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app in Robolectric as a phone runs it. The launcher's intent builds
 * MainActivity, then the buttons named in -Dpress (their ids, space-separated, or their signs
 * + - * / = . %) are clicked and the expression and result fields are printed.
 * mvn -q test -Dtest=Start -Dpress="1 2 + 3 ="
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("llc.com.eastwestideation.calx", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch);
        MainActivity activity = controller.setup().get();
        for (String key : System.getProperty("press", "").trim().split("\\s+")) {
            if (key.isEmpty()) continue;
            String name = key.matches("\\d") ? DIGITS[key.charAt(0) - '0'] : SIGNS.getOrDefault(key, key);
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            if (id == 0) throw new IllegalArgumentException("No button " + key);
            activity.findViewById(id).performClick();
        }
        System.out.println("expression: " + ((EditText) activity.findViewById(R.id.edtExpression)).getText());
        System.out.println("result:     " + ((EditText) activity.findViewById(R.id.edtResult)).getText());
    }

    private static final String[] DIGITS =
            {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine"};
    private static final Map<String, String> SIGNS = Map.of("+", "add", "-", "subtract", "*", "multiply",
            "/", "divide", "=", "equals", ".", "decimalpoint", "%", "percentage");
}
