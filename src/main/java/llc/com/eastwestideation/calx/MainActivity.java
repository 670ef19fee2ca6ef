/*
 * A calculator screen whose buttons build an infix expression as text in edtExpression; evaluate()
 * parses that text with the EvalEx Expression class and shows the BigDecimal answer in edtResult.
 * The last answer stays in the result field and feeds the next step: an operator pressed on an
 * empty expression saves it in strV2 so equals can put it in front, and the inverse, square and
 * percent keys build their own expressions from it. chkSharedPref reads the stored background
 * flag, image path and text colour, decodes a down-sampled picture through decodeFile using
 * minScale, rotates it by its EXIF orientation and applies the colour through tglText. It runs in
 * onCreate and again in every onResume, so changes made on the settings screen show up when the
 * user returns.
 */
package llc.com.eastwestideation.calx;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.udojava.evalex.Expression;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * One onClick switch keyed on the view id handles all twenty buttons registered in onCreate, so
 * each key's behaviour lives in one case of that switch.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * Null until initUIcontrols runs, which is why onCreate calls it before setting any listener.
     */
    private Button one, two, three, four, five, six, seven, eight, nine, zero, clear, divide, multiply, subtract,
    add, equals, percentage, inverse, square, decimalPoint;
    private ImageView imgView;

    /**
     * Rebuilt from the current expression text on every evaluate call, so no parse state carries
     * over between calculations.
     */
    private Expression expression = null;
    /**
     * Snapshot of the expression text taken by the operator, percent and equals keys and used for
     * their empty checks; evaluate reads edtExpression itself, not this field.
     */
    private String strExpression = null;
    /**
     * True right after an operator key; a second operator then replaces the first instead of
     * stacking, e.g. "12+" followed by "*" becomes strV1 + "*" = "12*". Digit and decimal keys set
     * it back to false.
     */
    private Boolean operToggle = false;
    /**
     * Set when an operator is pressed on an empty expression, telling equals to put strV2 (the
     * previous answer) in front of the typed text.
     */
    private Boolean operFirst = false;
    private Boolean focusToggle = false;
    /**
     * strV1 holds the expression text as it was before the latest operator, which the replacement
     * case rebuilds from; strV2 holds the previous answer, or "0" when there is none.
     */
    private String strV1 = "", strV2 = "", strOper = "";
    private EditText edtExpression, edtResult;
    /**
     * 0 means black key text and 1 means white; stored under "TEXTCOLOR" and read back in
     * chkSharedPref.
     */
    private int tglTxtOption = 0;
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Last evaluated value, null at start, after AC and after a failed evaluation; inverse and
     * square call methods on it, so with null they land in their catch and show the error text.
     */
    BigDecimal result = null;
    /**
     * Set by chkSharedPref to the larger image-to-screen ratio and rounded in decodeFile to become
     * the sample size.
     */
    public float minScale = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initUIcontrols();
        one.setOnClickListener(this);
        two.setOnClickListener(this);
        three.setOnClickListener(this);
        four.setOnClickListener(this);
        five.setOnClickListener(this);
        six.setOnClickListener(this);
        seven.setOnClickListener(this);
        eight.setOnClickListener(this);
        nine.setOnClickListener(this);
        zero.setOnClickListener(this);
        add.setOnClickListener(this);
        clear.setOnClickListener(this);
        divide.setOnClickListener(this);
        subtract.setOnClickListener(this);
        multiply.setOnClickListener(this);
        percentage.setOnClickListener(this);
        decimalPoint.setOnClickListener(this);
        inverse.setOnClickListener(this);
        square.setOnClickListener(this);
        equals.setOnClickListener(this);
        // Starts the display at "0" so the percent key, which reads this text, has a number before
        // anything is evaluated.
        edtResult.setText("0");
        // Runs after initUIcontrols because it sets the image on imgView and colours the buttons.
        chkSharedPref();

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // The emulator is registered as a test device, so ads requested there are served as test
        // ads.
        AdRequest request = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        mAdView.loadAd(request);

    }

    private void initUIcontrols(){

        edtExpression = (EditText) findViewById(R.id.edtExpression);
        edtResult = (EditText) findViewById(R.id.edtResult);
        equals = (Button) findViewById(R.id.equals);
        clear = (Button) findViewById(R.id.AC);
        one = (Button) findViewById(R.id.one);
        two = (Button) findViewById(R.id.two);
        three = (Button) findViewById(R.id.three);
        four = (Button) findViewById(R.id.four);
        five = (Button) findViewById(R.id.five);
        six = (Button) findViewById(R.id.six);
        seven = (Button) findViewById(R.id.seven);
        eight = (Button) findViewById(R.id.eight);
        nine = (Button) findViewById(R.id.nine);
        zero = (Button) findViewById(R.id.zero);

        divide = (Button) findViewById(R.id.divide);
        multiply = (Button) findViewById(R.id.multiply);
        subtract = (Button) findViewById(R.id.subtract);
        add = (Button) findViewById(R.id.add);
        percentage = (Button) findViewById(R.id.percentage);
        inverse = (Button) findViewById(R.id.inverse);
        square = (Button) findViewById(R.id.square);
        square.setText(Html.fromHtml(getString(R.string.test_string)));

        SpannableStringBuilder cs = new SpannableStringBuilder("X2"); // 'x' and '2' are parent same text size.
        // The span covers index 1 to 2, the "2" only, drawing it raised above the "X"; together
        // with the next span it reads as x squared.
        cs.setSpan(new SuperscriptSpan(), 1, 2, 0);
        cs.setSpan(new RelativeSizeSpan(0.75f), 1, 2, 0); // set size
        square.setText(cs);
        decimalPoint = (Button) findViewById(R.id.decimalpoint);


        // Target of the background picture or default drawable chosen in chkSharedPref.
        imgView=(ImageView)findViewById(R.id.imageView);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_settings:
                // Starts whichever activity declares the action string "Settings"; on return
                // onResume re-reads the preferences it may have changed.
                Intent intent = new Intent("Settings");
                startActivity(intent);
                return true;
            case R.id.action_black:
                // The menu choices only set the option and delegate to tglText, which also stores
                // it.
                tglTxtOption = 0;
                tglText(tglTxtOption);
                return true;
            case R.id.action_white:
                tglTxtOption = 1;
                tglText(tglTxtOption);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Recolours the digit keys plus inverse, percent, square and decimal point; operator, clear
     * and equals keys keep their colours. A value other than 0 or 1 changes nothing on screen but
     * is still stored.
     */
    private void tglText(int tglTxtOption){

        if (tglTxtOption == 1){

            zero.setTextColor(Color.WHITE);
            one.setTextColor(Color.WHITE);
            two.setTextColor(Color.WHITE);
            three.setTextColor(Color.WHITE);
            four.setTextColor(Color.WHITE);
            five.setTextColor(Color.WHITE);
            six.setTextColor(Color.WHITE);
            seven.setTextColor(Color.WHITE);
            eight.setTextColor(Color.WHITE);
            nine.setTextColor(Color.WHITE);
            inverse.setTextColor(Color.WHITE);
            percentage.setTextColor(Color.WHITE);
            square.setTextColor(Color.WHITE);
            decimalPoint.setTextColor(Color.WHITE);

        }
        else if (tglTxtOption == 0){

            zero.setTextColor(Color.BLACK);
            one.setTextColor(Color.BLACK);
            two.setTextColor(Color.BLACK);
            three.setTextColor(Color.BLACK);
            four.setTextColor(Color.BLACK);
            five.setTextColor(Color.BLACK);
            six.setTextColor(Color.BLACK);
            seven.setTextColor(Color.BLACK);
            eight.setTextColor(Color.BLACK);
            nine.setTextColor(Color.BLACK);
            inverse.setTextColor(Color.BLACK);
            percentage.setTextColor(Color.BLACK);
            square.setTextColor(Color.BLACK);
            decimalPoint.setTextColor(Color.BLACK);
        }

        // Stored so chkSharedPref restores the same colour on the next resume or launch; apply
        // writes in the background without blocking the UI thread.
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("TEXTCOLOR", tglTxtOption);
        editor.apply();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.inverse:

                try
                {
                    // Builds "1/" plus the last answer, e.g. result 4 gives "1/4" and shows 0.25;
                    // toPlainString keeps exponent notation out of the text given to the parser.
                    // Any expression typed but not yet evaluated is overwritten.
                    edtExpression.setText("1/" + result.toPlainString());
                    evaluate();
                    // Clearing the text and the operator state means the next operator key finds
                    // an empty expression and continues from the new answer.
                    edtExpression.setText("");
                    operToggle = false;
                    operFirst = false;
                    strV1 = "";
                    strV2 = "";
                }
                catch (Exception e)
                {
                    String err = getResources().getString(R.string.error);
                    edtResult.setText(err);
                    e.printStackTrace();
                }
                break;

            case R.id.square:
                try
                {
                    // Same pattern as inverse, e.g. result 5 becomes "5^2" and shows 25.
                    edtExpression.setText(result.toPlainString() + "^2");
                    evaluate();
                    edtExpression.setText("");
                    operToggle = false;
                    operFirst = false;
                    strV1 = "";
                    strV2 = "";

                }
                catch (Exception e)
                {
                    String err = getResources().getString(R.string.error);
                    edtResult.setText(err);
                    e.printStackTrace();
                }
                break;
            case R.id.percentage:


                strExpression = edtExpression.getText().toString();

                // Acts only when nothing is pending: the shown answer is divided by 100, e.g. "50"
                // becomes "50/100" and shows 0.5. If the display holds the error text, parsing
                // fails and evaluate shows the error again.
                if (strExpression.equals(""))
                {
                    edtExpression.setText(edtResult.getText().toString() + "/100");
                    evaluate();
                    edtExpression.setText("");
                }

                // These resets run even when the expression was not empty, so a pending operator
                // replacement is cancelled.
                operToggle = false;
                operFirst = false;
                strV1 = "";
                strV2 = "";
                break;
            case R.id.AC:

                // Restores every field to its starting value, including the text size that
                // evaluate may have changed.
                operToggle = false;
                operFirst = false;
                result = null;
                edtExpression.setText("");
                edtResult.setText("0");
                strV1 = "";
                strV2 = "";
                edtResult.setTextSize(30);
                break;
            case R.id.seven:

                // Each digit clears operToggle so a following operator is appended after the
                // number rather than replacing the previous operator.
                operToggle = false;
                edtExpression.setText(edtExpression.getText().toString() + getResources().getString(R.string.seven));
                break;
            case R.id.eight:
                operToggle = false;
                edtExpression.setText(edtExpression.getText().toString() + getResources().getString(R.string.eight));
                break;
            case R.id.nine:
                operToggle = false;
                edtExpression.setText(edtExpression.getText().toString() + getResources().getString(R.string.nine));
                break;
            case R.id.divide:
                strExpression = edtExpression.getText().toString();
                // With nothing typed the division starts from the previous answer: result 10, then
                // "/", "2" and "=" gives "10/2" and shows 5. Without a result the left operand is
                // "0".
                if (strExpression.equals(""))
                {
                    operFirst = true;
                    if(result != null)
                    {
                        strV2 = result.toPlainString();
                    }
                    else if (result == null)
                    {
                        strV2 = "0";
                    }
                }
                // Replacement case: after "8-" (strV1 is "8") pressing this key rewrites the text
                // to "8/". strV1 is saved only on the first operator of a run, so it still holds
                // the text before any operator.
                if (operToggle)
                {
                    edtExpression.setText(strV1 + "/");
                }
                else
                {
                    strV1 = edtExpression.getText().toString();
                    edtExpression.setText(edtExpression.getText().toString() + "/");

                }
                operToggle = true;

                break;
            case R.id.four:
                operToggle = false;
                edtExpression.setText(edtExpression.getText().toString() + getResources().getString(R.string.four));
                break;
            case R.id.five:
                operToggle = false;
                edtExpression.setText(edtExpression.getText().toString() + getResources().getString(R.string.five));
                break;
            case R.id.six:
                operToggle = false;
                edtExpression.setText(edtExpression.getText().toString() + getResources().getString(R.string.six));
                break;
            case R.id.multiply:

                strExpression = edtExpression.getText().toString();
                // Same flow as the divide key, with "*" as the operator.
                if (strExpression.equals(""))
                {
                    operFirst = true;
                    if(result != null)
                    {
                        strV2 = result.toPlainString();
                    }
                    else if (result == null)
                    {
                        strV2 = "0";
                    }
                }
                if (operToggle)
                {
                    edtExpression.setText(strV1 + "*");
                }
                else
                {
                    strV1 = edtExpression.getText().toString();
                    edtExpression.setText(edtExpression.getText().toString() + "*");
                }
                operToggle = true;
                break;
            case R.id.one:
                operToggle = false;
                edtExpression.setText(edtExpression.getText().toString() + getResources().getString(R.string.one));
                break;
            case R.id.two:
                operToggle = false;
                edtExpression.setText(edtExpression.getText().toString() + getResources().getString(R.string.two));
                break;
            case R.id.three:
                operToggle = false;
                edtExpression.setText(edtExpression.getText().toString() + getResources().getString(R.string.three));
                break;
            case R.id.subtract:

                strExpression = edtExpression.getText().toString();
                // Same flow as the divide key, with "-" as the operator.
                if (strExpression.equals(""))
                {
                    operFirst = true;
                    if(result != null)
                    {
                        strV2 = result.toPlainString();
                    }
                    else if (result == null)
                    {
                        strV2 = "0";
                    }
                }

                if (operToggle)
                {
                    edtExpression.setText(strV1 + "-");
                }
                else
                {
                    strV1 = edtExpression.getText().toString();
                    edtExpression.setText(edtExpression.getText().toString() + "-");
                }
                operToggle = true;
                break;
            case R.id.zero:
                operToggle = false;
                edtExpression.setText(edtExpression.getText().toString() + getResources().getString(R.string.zero));
                break;
            case R.id.decimalpoint:
                operToggle = false;
                // No check for an existing point, so repeated presses append more; the parser then
                // decides whether the text is valid.
                edtExpression.setText(edtExpression.getText().toString() + ".");
                break;
            case R.id.equals:
                operToggle = false;

                // Puts the stored previous answer in front of text that began with an operator,
                // e.g. strV2 "10" and text "/2" gives "10/2".
                if (operFirst)
                {
                    edtExpression.setText(strV2 + edtExpression.getText().toString());
                    strExpression = edtExpression.getText().toString();
                }
                else
                {
                    strExpression = edtExpression.getText().toString();
                }
                evaluate();
                // Clearing the text afterwards makes the next operator key take the
                // empty-expression path and chain from this answer.
                operFirst = false;
                strV2 = "";
                edtExpression.setText("");
                break;
            case R.id.add:
                strExpression = edtExpression.getText().toString();
                // Same flow as the divide key, with "+" as the operator.
                if (strExpression.equals(""))
                {
                    operFirst = true;
                    if(result != null)
                    {
                        strV2 = result.toPlainString();
                    }
                    else if (result == null)
                    {
                        strV2 = "0";
                    }
                }
                if (operToggle)
                {
                    edtExpression.setText(strV1 + "+");
                }
                else
                {
                    strV1 = edtExpression.getText().toString();
                    edtExpression.setText(edtExpression.getText().toString() + "+");
                }
                operToggle = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Re-reading on every resume picks up background and colour changes made on the settings
        // screen.
        chkSharedPref();
    }

    /**
     * Decodes the chosen picture at a reduced size to limit memory: the second decode uses
     * round(minScale) as inSampleSize, e.g. 2.78 becomes 3. Android treats values below 1 as 1 and
     * may round others down to a power of two.
     */
    private Bitmap decodeFile(File f){
        BitmapFactory.Options o = new BitmapFactory.Options();
        int scale = Math.round(minScale);
        Bitmap b = null;
        FileInputStream fis = null;
        // Decode bitmap with null option to get dimentions of bitmap//
        o.inJustDecodeBounds = true;

        try {
            fis = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BitmapFactory.decodeStream(fis, null, o);
        try {
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        scale = Math.round(minScale);
        //Set Options object's inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize=scale;
        //Decode bitmap with inSampleSize set//
        try {
            fis = new FileInputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // The finally block closes the stream even when decoding throws, such as an
            // out-of-memory error on a large picture.
            b=BitmapFactory.decodeStream(fis, null, o2);
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return b;
    }

    public void chkSharedPref(){
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int defaultValue = 0;
        int defaultTxtValue = 0;
        // 1 means show the user's picture stored under "FILEPATH"; any other value uses the
        // default drawable.
        int BACKGROUND = sharedPref.getInt("BACKGROUND", defaultValue);
        String tmpFilepath=sharedPref.getString("FILEPATH", "");
        tglTxtOption = sharedPref.getInt("TEXTCOLOR", defaultTxtValue);
        int imgHeight;
        int imgWidth;
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;
        int orientationCorrection = 0;
        //Get Image BitmapFactory.Options: outHeight and outWidth
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only decode fills outWidth and outHeight without loading pixels, which is all the
        // ratio below needs.
        BitmapFactory.decodeFile(tmpFilepath, options);
        imgHeight = options.outHeight;
        imgWidth = options.outWidth;

        //Get screen width and height
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        //Get the ratios for both height and width
        float scaleX = 1.0F / ((float)width/(float)imgWidth);
        float scaleY = 1.0F / ((float)height/(float)imgHeight);
        // Taking the larger ratio makes both sides of the decoded picture come out near or below
        // the screen size: a 3000x4000 picture on a 1080x1920 screen gives 2.78 and 2.08, so 2.78
        // is kept.
        minScale = Math.max(scaleX,scaleY);

        try {
            ExifInterface exif = new ExifInterface(tmpFilepath);
            // Only the three rotation tags map to an angle; mirrored or transposed tags leave the
            // correction at 0.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientationCorrection = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientationCorrection = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientationCorrection = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    orientationCorrection = 0;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (BACKGROUND == 1){


            try {
                File tmpFile = new File(tmpFilepath);
                Bitmap b = decodeFile(tmpFile);
                Matrix matrix = new Matrix();
                matrix.postRotate(orientationCorrection);
                // The rotated copy is always made, but shown only when the orientation is not
                // NORMAL; if reading EXIF failed, orientation stays UNDEFINED, so a copy rotated
                // by 0 is shown.
                Bitmap rotateB = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);

                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    imgView.setImageBitmap(b);
                    imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                else{
                    imgView.setImageBitmap(rotateB);
                    imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                BACKGROUND = 0;
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt("BACKGROUND", BACKGROUND);
                editor.apply();
                imgView.setImageResource(R.drawable.defaultback1);
                String errorMessage = "The image is to big to load.";
                int duration = Toast.LENGTH_LONG;

                Toast.makeText(this, errorMessage, duration).show();
            }

        }
        else{
            try {
                imgView.setImageResource(R.drawable.defaultback1);
                imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // Applied last so the colour matches the stored option; tglText also writes the option
        // back.
        tglText(tglTxtOption);
    }

    private void evaluate() {

        // Parses the current expression text directly rather than strExpression.
        expression = new Expression(edtExpression.getText().toString());
        try
        {
            result = expression.eval();
            BigDecimal bg1 = new BigDecimal("100000000");
            // Built from the string form of result, so bg2 has the same value as result.
            BigDecimal bg2 = new BigDecimal(result.toString());
            // Answers at or above 100,000,000 are shown with toString, which may use exponent
            // notation, at size 20; smaller ones, including large negatives such as -200,000,000,
            // are shown in full at 32sp.
            int res = bg2.compareTo(bg1);

            if(res == 0)
            {
                edtResult.setText(result.toString());
                edtResult.setTextSize(20);
            }
            else if (res==1)
            {
                edtResult.setText(result.toString());
                edtResult.setTextSize(20);
            }
            else if(res==-1)
            {
                edtResult.setText(result.toPlainString());
                edtResult.setTextSize(TypedValue.COMPLEX_UNIT_SP,32);
            }

        }
        catch (Exception e)
        {
            // Any parse or evaluation failure shows the error text and clears the pending
            // operands, the expression and result, so inverse and square then have no value to
            // work from.
            e.printStackTrace();
            String err = getResources().getString(R.string.error);
            edtResult.setText(err);
            strV1 = ""; strV2 = "";
            edtExpression.setText("");
            result = null;
        }
    }
}
