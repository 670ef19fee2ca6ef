/*
 * Drives the calculator screen under Robolectric by clicking its buttons and menu items, then
 * reads back the expression and result fields, the background image and the stored preferences.
 * Each test gets a fresh MainActivity from start(). press() clicks ids in the order given, so the
 * order of ids in a call is the order of key presses. The tests pin down how an operator replaces
 * a trailing one, how a result or an error feeds the next operator, and the result text sizes.
 * They also check how the menu's text colour is saved under TEXTCOLOR in MyPrefsFile and read back
 * on start and on resume.
 */
package llc.com.eastwestideation.calx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every key the layout must hold, checked for presence at start: ten digits plus ten other
     * keys.
     */
    private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.decimalpoint, R.id.percentage, R.id.inverse,
            R.id.square, R.id.AC, R.id.divide, R.id.multiply, R.id.subtract, R.id.add, R.id.equals};

    /**
     * Kept so a test can drive later lifecycle steps, such as pause and resume, on the same
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String error;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so views and saved
        // preferences are in place before any click.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The error text is read from resources, so the asserts follow whatever that string holds.
        error = activity.getString(R.string.error);
    }

    private void press(int... ids) {
        // performClick runs the listener attached to each view, one id after another.
        for (int id : ids) activity.findViewById(id).performClick();
    }

    private String expression() {
        return ((EditText) activity.findViewById(R.id.edtExpression)).getText().toString();
    }

    private EditText result() {
        return (EditText) activity.findViewById(R.id.edtResult);
    }

    private SharedPreferences prefs() {
        // The TEXTCOLOR asserts only pass if the activity writes to a file of this same name.
        return activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsEveryButtonZeroAndTheBuiltInBackground() {
        for (int id : KEYS) assertNotNull(activity.findViewById(id));
        assertEquals("", expression());
        assertEquals("0", result().getText().toString());
        ImageView background = (ImageView) activity.findViewById(R.id.imageView);
        // getCreatedFromResId tells which drawable resource the image came from, here the built-in
        // background.
        assertEquals(R.drawable.defaultback1, shadowOf(background.getDrawable()).getCreatedFromResId());
        assertNotNull(activity.findViewById(R.id.adView));
    }

    @Test
    public void digitsAndPointAppend() {
        press(R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight,
                R.id.nine, R.id.zero, R.id.decimalpoint);
        assertEquals("1234567890.", expression());
    }

    @Test
    public void operatorsAppendAndASecondOneReplacesTheFirst() {
        press(R.id.five, R.id.add);
        assertEquals("5+", expression());
        press(R.id.multiply);
        assertEquals("5*", expression());
        press(R.id.divide);
        assertEquals("5/", expression());
        // Subtract also replaces the trailing /, but after a digit the next * appends instead of
        // replacing.
        press(R.id.subtract, R.id.two, R.id.multiply);
        assertEquals("5-2*", expression());
    }

    @Test
    public void equalsEvaluatesAndClearsTheExpression() {
        // 7 * 6 = gives 42 at text size 32, and the expression empties so the next key starts
        // afresh.
        press(R.id.seven, R.id.multiply, R.id.six, R.id.equals);
        assertEquals("42", result().getText().toString());
        assertEquals(32f, result().getTextSize(), 0);
        assertEquals("", expression());
    }

    @Test
    public void resultsFromTheBoundUpAreInToStringFormAt20sp() {
        // A 1 followed by eight zeros is 100000000, whose result is expected as 1E+8 at the
        // smaller size 20.
        press(R.id.one, R.id.zero, R.id.zero, R.id.zero, R.id.zero, R.id.zero, R.id.zero, R.id.zero,
                R.id.zero, R.id.equals);
        assertEquals("1E+8", result().getText().toString());
        assertEquals(20f, result().getTextSize(), 0);
        // AC between the runs makes 200000000 a fresh entry rather than something added to the
        // first result.
        press(R.id.AC, R.id.two, R.id.zero, R.id.zero, R.id.zero, R.id.zero, R.id.zero, R.id.zero,
                R.id.zero, R.id.zero, R.id.equals);
        assertEquals("2E+8", result().getText().toString());
        assertEquals(20f, result().getTextSize(), 0);
    }

    @Test
    public void badExpressionsShowErrorAndClearTheState() {
        // 12 = stores 12 as the result, then 1 / 0 = divides by zero and shows the error text.
        press(R.id.one, R.id.two, R.id.equals, R.id.one, R.id.divide, R.id.zero, R.id.equals);
        assertEquals(error, result().getText().toString());
        // The state is cleared: the next operator chains from "0", not from 12.
        press(R.id.add, R.id.three, R.id.equals);
        assertEquals("3", result().getText().toString());
        // A lone decimal point is not a number, so evaluating it gives the error and leaves the
        // expression empty.
        press(R.id.decimalpoint, R.id.equals);
        assertEquals(error, result().getText().toString());
        assertEquals("", expression());
    }

    @Test
    public void anOperatorOnAnEmptyExpressionChainsFromTheLastResult() {
        // Traced: 12 = stores 12, then + with nothing typed starts from 12, so 12+3 gives 15.
        press(R.id.one, R.id.two, R.id.equals, R.id.add, R.id.three, R.id.equals);
        assertEquals("15", result().getText().toString());
    }

    @Test
    public void acClearsEverything() {
        // The typed 4 and the stored 12 are both dropped and the result returns to "0" at size 30,
        // so the later + 3 = gives 3, not 15.
        press(R.id.one, R.id.two, R.id.equals, R.id.four, R.id.AC);
        assertEquals("", expression());
        assertEquals("0", result().getText().toString());
        assertEquals(30f, result().getTextSize(), 0);
        press(R.id.add, R.id.three, R.id.equals);
        assertEquals("3", result().getText().toString());
    }

    @Test
    public void percentDividesTheShownResultBy100() {
        // 50 = then % gives 50 / 100 = 0.5.
        press(R.id.five, R.id.zero, R.id.equals, R.id.percentage);
        assertEquals("0.5", result().getText().toString());
        // With something typed, % only drops the pending operator state.
        press(R.id.two, R.id.percentage);
        assertEquals("2", expression());
        assertEquals("0.5", result().getText().toString());
    }

    @Test
    public void percentOnTheErrorTextShowsErrorAgain() {
        press(R.id.one, R.id.divide, R.id.zero, R.id.equals, R.id.percentage);
        assertEquals(error, result().getText().toString());
    }

    @Test
    public void inverseAndSquareActOnTheLastResult() {
        // 4 = then inverse gives 1/4 = 0.25. 3 = then square gives 9, and each replaces the shown
        // result.
        press(R.id.four, R.id.equals, R.id.inverse);
        assertEquals("0.25", result().getText().toString());
        press(R.id.three, R.id.equals, R.id.square);
        assertEquals("9", result().getText().toString());
        assertEquals("", expression());
        // The new result is what the next operator chains from.
        press(R.id.add, R.id.one, R.id.equals);
        assertEquals("10", result().getText().toString());
    }

    @Test
    public void inverseAndSquareWithNoResultShowError() {
        // Squaring the shown "0" would give 0, so the error shows that the start-up "0", and the
        // "0" after AC, are not taken as a result.
        press(R.id.inverse);
        assertEquals(error, result().getText().toString());
        press(R.id.AC, R.id.square);
        assertEquals(error, result().getText().toString());
    }

    @Test
    public void textColourIsStoredAndComesBackOnResumeAndNextStart() {
        // Choosing white colours the keys at once and saves 1 under TEXTCOLOR.
        shadowOf(activity).clickMenuItem(R.id.action_white);
        assertEquals(Color.WHITE, ((Button) activity.findViewById(R.id.seven)).getCurrentTextColor());
        assertEquals(1, prefs().getInt("TEXTCOLOR", -1));
        // A second activity in the same app reads the saved colour on start, checked here on zero,
        // the point and the three function keys.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[] {R.id.zero, R.id.decimalpoint, R.id.percentage, R.id.inverse, R.id.square})
            assertEquals(Color.WHITE, ((Button) next.findViewById(id)).getCurrentTextColor());
        shadowOf(activity).clickMenuItem(R.id.action_black);
        assertEquals(0, prefs().getInt("TEXTCOLOR", -1));
        // After choosing black, 1 is written straight into the preferences. Pausing and resuming
        // then shows that resume rereads TEXTCOLOR instead of keeping the colour the menu set.
        prefs().edit().putInt("TEXTCOLOR", 1).commit();
        controller.pause().resume();
        assertEquals(Color.WHITE, ((Button) activity.findViewById(R.id.nine)).getCurrentTextColor());
    }

    @Test
    public void settingsMenuOpensTheSettingsScreen() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The menu starts an intent with action "Settings"; resolving it through the package
        // manager shows that the manifest maps this action to Settings.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("Settings", started.getAction());
        ResolveInfo info = activity.getPackageManager().resolveActivity(started, 0);
        assertEquals(Settings.class.getName(), info.activityInfo.name);
    }
}
