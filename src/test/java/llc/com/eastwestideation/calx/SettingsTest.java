/*
 * Tests the background chooser: picking from the gallery or the camera, cancelling, and failing
 * picks, plus how MainActivity shows or drops the stored choice. A gallery pick is answered by the
 * Media provider, registered under MediaStore's authority, and its static path decides whether the
 * picked Uri resolves to a file. picture() writes the turned JPEG that this path points to.
 * Results of started activities are fed back with receiveResult. The outcome is read from
 * BACKGROUND and FILEPATH in MyPrefsFile, from whether Settings is finishing, from toasts, and
 * from the bitmap MainActivity shows.
 */
package llc.com.eastwestideation.calx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Plays the phone's media provider: answers the DATA column of any picked Uri with path, or no row. */
    public static class Media extends ContentProvider {
        /**
         * Static, so a test can set it without holding the provider instance and every query sees
         * it. It must be set before the pick result arrives; null means no row.
         */
        static String path;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // addRow throws unless the projection has exactly one column, so the caller is
            // expected to ask for a single column.
            if (path != null) cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The application context shares its preferences and directories with the activities built in
     * each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    private Settings open() {
        // The "Settings" action matches the intent MainActivity's menu starts.
        return Robolectric.buildActivity(Settings.class, new Intent("Settings")).setup().get();
    }

    private ImageView background(MainActivity main) {
        return (ImageView) main.findViewById(R.id.imageView);
    }

    /** A 1280x640 JPEG whose EXIF orientation tag says 6 (turn 90 degrees). */
    private File picture() throws Exception {
        File file = new File(context.getCacheDir(), "picked.jpg");
        Bitmap bitmap = Bitmap.createBitmap(1280, 640, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // saveAttributes rewrites the file with the orientation tag, which the expected turn of
        // the shown bitmap depends on.
        exif.saveAttributes();
        return file;
    }

    @Test
    public void galleryPickIsStoredAndTheCalculatorShowsItDownscaledAndTurned() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registering under MediaStore.AUTHORITY sends the query for the picked content Uri to
        // Media.
        Robolectric.buildContentProvider(Media.class).create(info);
        Media.path = picture().getAbsolutePath();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        Settings settings = Robolectric.buildActivity(Settings.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // Pausing MainActivity, as switching to Settings would, lets the later resume reload the
        // background from the new preferences.
        main.pause();
        settings.findViewById(R.id.lytFromGallery).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The id appended to the pick Uri does not matter, because Media answers any Uri with the
        // same path.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(pick.getData(), "7")));

        assertEquals(1, prefs().getInt("BACKGROUND", 0));
        assertEquals(Media.path, prefs().getString("FILEPATH", null));
        assertTrue(settings.isFinishing());

        main.resume();
        Bitmap shown = ((BitmapDrawable) background(main.get()).getDrawable()).getBitmap();
        // 1280 wide on a screen 320 wide decodes at a quarter, 320x160, then turns to 160x320.
        assertEquals(160, shown.getWidth());
        assertEquals(320, shown.getHeight());
    }

    @Test
    public void cameraPictureIsSavedAsCalcJpeg() {
        Settings settings = open();
        settings.findViewById(R.id.lytFromCamera).performClick();
        Intent capture = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The camera result carries its thumbnail in the "data" extra, here a 40x30 bitmap.
        shadowOf(settings).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        // The thumbnail is written to Calc.JPEG in the files directory, and that path becomes
        // FILEPATH.
        File saved = new File(context.getFilesDir(), "Calc.JPEG");
        assertTrue(saved.length() > 0);
        assertEquals(1, prefs().getInt("BACKGROUND", 0));
        assertEquals(saved.getAbsolutePath(), prefs().getString("FILEPATH", null));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void cancelClosesWithoutChangingThePreferences() {
        Settings settings = open();
        shadowOf(settings).clickMenuItem(R.id.action_cancel);
        assertTrue(settings.isFinishing());
        assertFalse(prefs().contains("BACKGROUND"));
        assertNull(prefs().getString("FILEPATH", null));
    }

    @Test
    public void aCancelledOrUnreadablePickShowsItsToastAndStaysOpen() {
        Settings settings = open();
        settings.findViewById(R.id.lytFromGallery).performClick();
        // A cancelled pick comes back with no data intent at all.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("Error loading selected image.  Restoring default.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertFalse(prefs().contains("BACKGROUND"));

        // The media provider has no row for the picked picture.
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(Media.class).create(info);
        // null makes Media return an empty cursor, so the picked Uri yields no file path.
        Media.path = null;
        // Reset, so the next assert cannot pass on the toast left by the first case.
        ShadowToast.reset();
        settings.findViewById(R.id.lytFromGallery).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(pick.getData(), "7")));
        assertEquals("Error loading selected image.  Restoring default.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertFalse(prefs().contains("BACKGROUND"));
    }

    @Test
    public void withNoGalleryOrCameraAppAToastIsShownInstead() {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when nothing
        // resolves a started intent, as on a phone with no gallery or camera app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Settings settings = open();
        settings.findViewById(R.id.lytFromGallery).performClick();
        assertEquals("The image failed to load.", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.lytFromCamera).performClick();
        assertEquals("Your phone doesn't support capturing images.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void aPictureThatFailsToLoadFallsBackToTheBuiltInOne() throws Exception {
        File broken = new File(context.getCacheDir(), "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        // Preset as if a picture had been chosen, so MainActivity tries to decode the unreadable
        // file when it starts.
        prefs().edit().putInt("BACKGROUND", 1).putString("FILEPATH", broken.getAbsolutePath()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("The image is to big to load.", ShadowToast.getTextOfLatestToast());
        // The failed load resets BACKGROUND to 0 and falls back to the built-in drawable.
        assertEquals(0, prefs().getInt("BACKGROUND", 1));
        assertEquals(R.drawable.defaultback1, shadowOf(background(main).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bothAdsLoadWithoutAnException() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Settings settings = open();
        // The test needs only that building both activities, with their ads, does not throw; the
        // interstitial is expected not to be loaded.
        assertFalse(settings.mInterstitialAd.isLoaded());
    }
}
