/*
 * Lets the user choose a background image, either picked from the device gallery or captured with
 * the camera, and records the choice in the "MyPrefsFile" preferences under BACKGROUND and
 * FILEPATH. A click on one of the two layout rows starts another activity with a request code.
 * onActivityResult branches on that code: for the gallery it stores the picked image's path
 * directly, and for the camera it writes the returned bitmap to private storage through
 * saveClientImage. After a successful result, an interstitial ad is shown if one has loaded, and
 * the activity finishes. The ad is first loaded in onCreate and is reloaded each time it is
 * closed.
 */
package llc.com.eastwestideation.calx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Acts as its own click listener, so onClick dispatches on the id of whichever registered row was
 * tapped.
 */
public class Settings extends ActionBarActivity implements View.OnClickListener {

    private Uri imageUri = null;
    private RelativeLayout from_Gallery, from_Camera,set_textColor,set_language;

    /**
     * Request codes handed to startActivityForResult; they must stay distinct, because
     * onActivityResult tells results apart only by these values.
     */
    private static final int PIC_FROM_GALLERY = 3;
    private static final int PIC_CROP = 2;
    private static final int PICK_FROM_CAMERA = 4;
    private static final int FROM_CAMERA_INTENT = 1;
    /**
     * Static, so the last saved name and absolute path are shared across instances and outlive
     * this activity; saveClientImage sets both.
     */
    private static String fileName, filepath;
    /**
     * Filled from the camera result extras; saveClientImage compresses this field, so it must be
     * set before that call.
     */
    private Bitmap selectedImage;
    public static final String MyPREFERENCES = "MyPrefsFile" ;
    /**
     * Public and static, it holds the result code of the most recent onActivityResult as text;
     * RESULT_OK, which is -1, is stored as "-1".
     */
    public static String lastResultCode;
    InterstitialAd mInterstitialAd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        from_Gallery = (RelativeLayout) findViewById(R.id.lytFromGallery);
        from_Camera = (RelativeLayout) findViewById(R.id.lytFromCamera);
        set_textColor = (RelativeLayout) findViewById(R.id.lytTextColor);
        set_language = (RelativeLayout) findViewById(R.id.lytLanguagePicker);

        // Only these two rows get the listener, so onClick only ever sees their ids.
        from_Camera.setOnClickListener(this);
        from_Gallery.setOnClickListener(this);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Reloading on close keeps a fresh ad ready for the next isLoaded check in
        // onActivityResult.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }

    /**
     * Builds a request that marks the emulator as a test device, then starts an asynchronous load;
     * isLoaded stays false until that load completes.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()){

            // Closes the screen without touching the preferences.
            case R.id.action_cancel:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.lytFromGallery:
                fromGallery();
                break;

            case R.id.lytFromCamera:
                fromCamera();
                break;

        }

    }

    private void fromGallery() {
        // The picked image comes back as a content URI in data.getData(), which the gallery branch
        // of onActivityResult queries.
        Intent i = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Catching Throwable also covers the case where no app can handle the pick, so the user
        // gets a toast instead of a crash.
        try {
            startActivityForResult(i, PIC_FROM_GALLERY);
        } catch (Throwable e) {
            String errorMessage = "The image failed to load.";
            Toast.makeText(Settings.this, errorMessage, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private void fromCamera(){

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // Without EXTRA_OUTPUT, a capture app returns a small bitmap under the "data" extra,
            // which is what the PICK_FROM_CAMERA branch reads.
            cameraIntent.putExtra("return-data", true);
            startActivityForResult(cameraIntent, PICK_FROM_CAMERA);
        }
        catch (Throwable e){
            String errorMessage = "Your phone doesn't support capturing images.";
            Toast.makeText(Settings.this,errorMessage,Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Writes selectedImage as JPEG at quality 100 to the fixed file "Calc.JPEG" in private app
     * storage, replacing any earlier image. The preferences are written only after compress and
     * close succeed; if an IOException is thrown, a toast tells of it and BACKGROUND is set to 0,
     * so the placeholder FILEPATH that the caller stored is not shown.
     */
    private void saveClientImage() {
        // Because the name is fixed, each save overwrites the previous image.
        fileName = "Calc.JPEG";
        FileOutputStream os = null;
        try {
            os = openFileOutput(fileName, Context.MODE_PRIVATE);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            // getFileStreamPath resolves the same file that openFileOutput writes, so the stored
            // FILEPATH points at the image just written.
            filepath = getApplicationContext().getFileStreamPath(fileName).toString();
            this.selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            // Flushing and closing before the preferences are written ensures the file is complete
            // by the time BACKGROUND is set to 1.
            bos.flush();
            bos.close();
            Toast.makeText(getApplicationContext(), "Image saved in: " + filepath, Toast.LENGTH_LONG).show();


            // Save preferences
            SharedPreferences settings = getSharedPreferences(MyPREFERENCES,Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("BACKGROUND",1); //set lytBackground
            editor.putString("FILEPATH",filepath);
            // This commit follows the caller's apply of "test", so the later write wins and
            // FILEPATH ends up as the real path.
            editor.commit();


        } catch (FileNotFoundException e) {
            Log.w("TAG", "Error saving image file: " + e.getMessage());
            Toast.makeText(getApplicationContext(), "Error saving image file: " + e.getMessage(), Toast.LENGTH_LONG).show();
            getSharedPreferences(MyPREFERENCES,Context.MODE_PRIVATE).edit().putInt("BACKGROUND",0).commit();
        } catch (IOException ioe) {
            Toast.makeText(getApplicationContext(),"Clients mobile number already exists.", Toast.LENGTH_LONG).show();
            getSharedPreferences(MyPREFERENCES,Context.MODE_PRIVATE).edit().putInt("BACKGROUND",0).commit();
        }



    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

         // Recorded before the result is checked, so a cancel is stored too.
         lastResultCode = String.valueOf(resultCode);


        // Any result but RESULT_OK, including a cancel, only shows a toast: preferences stay
        // unchanged and the activity stays open.
        if (resultCode != RESULT_OK) {
            Toast.makeText(getApplicationContext(),"Error loading selected image.  Restoring default.", Toast.LENGTH_LONG).show();

        } else {
            // Only RESULT_OK reaches here, so this check always passes. PIC_CROP data is handled
            // the same way as the camera result.
            if (resultCode == RESULT_OK) {
                if (requestCode == PIC_CROP) {
                    // If there are no extras, nothing is stored, but the activity still finishes
                    // below.
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        selectedImage = (Bitmap) extras.getParcelable("data");

                        //Save settings
                        int BACKGROUND = 1; // ON
                        // This value is replaced by saveClientImage when the save succeeds.
                        String FILEPATH = "test";

                        // Save preferences
                        SharedPreferences sharedPref = getSharedPreferences(MyPREFERENCES,Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("BACKGROUND",BACKGROUND); //set lytBackground
                        editor.putString("FILEPATH",FILEPATH);
                        editor.apply();
                        saveClientImage();
                    }
                }

                else if (requestCode == PICK_FROM_CAMERA) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        selectedImage = (Bitmap) extras.getParcelable("data");

                        //Save settings
                        int BACKGROUND = 1; // ON
                        String FILEPATH = "test";

                        // Save preferences
                        SharedPreferences sharedPref = getSharedPreferences(MyPREFERENCES,Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("BACKGROUND",BACKGROUND); //set lytBackground
                        editor.putString("FILEPATH",FILEPATH);
                        editor.apply();

                        saveClientImage();
                    }
                }

                else if (requestCode == PIC_FROM_GALLERY) {
                    // This local Uri hides the Bitmap field of the same name and is used only for
                    // the query.
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    // Asks the media provider for the file-system path of the picked image; the
                    // cursor can be null.
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    String picturePath = null;
                    if (cursor != null) {
                        try {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            // getColumnIndex returns -1 when the column is absent, and moveToFirst
                            // is false on an empty cursor; in both cases picturePath stays null.
                            if (cursor.moveToFirst() && columnIndex >= 0) {
                                picturePath = cursor.getString(columnIndex);
                            }
                        } finally {
                            // The finally block closes the cursor even if getString throws.
                            cursor.close();
                        }
                    }
                    if (picturePath == null) {
                        // No path to read: the preferences stay unchanged and the activity stays open.
                        Toast.makeText(getApplicationContext(),"Error loading selected image.  Restoring default.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Save preferences
                    SharedPreferences sharedPref = getSharedPreferences(MyPREFERENCES,Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("BACKGROUND",1); //set lytBackground
                    editor.putString("FILEPATH",picturePath);
                    editor.apply();

                }
            }

            // Reached after every RESULT_OK result, including request codes that match no branch;
            // the early return for a missing gallery path skips it. finish runs in both arms, so
            // the activity closes whether or not an ad is shown.
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                finish();
            } else {
                finish();
            }


        }

    }
}
