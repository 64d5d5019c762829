/*
 * Checks the ShowImage screen under Robolectric through the launcher's helpers. Each test sets up
 * installed apps with device or install, puts a picture in ShowImage's static bitmap or path, and
 * starts the screen for a caller. It then clicks a view and inspects started intents, toasts,
 * dialogs, saved files and the activity result. Test and screen share the static fields, so a test
 * writes them before each start and clears bitmap to null wherever it must see whether the screen
 * set it. Clicks go through click(), which waits for any save before reading the next started
 * activity.
 */
package com.mitenor.ucamperfect.perfecteditor.Camera.CameraGallery;

import static com.mitenor.ucamperfect.perfecteditor.Camera.CameraGallery.ShowImageLauncher.device;
import static com.mitenor.ucamperfect.perfecteditor.Camera.CameraGallery.ShowImageLauncher.finishSave;
import static com.mitenor.ucamperfect.perfecteditor.Camera.CameraGallery.ShowImageLauncher.install;
import static com.mitenor.ucamperfect.perfecteditor.Camera.CameraGallery.ShowImageLauncher.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.mitenor.ucamperfect.perfecteditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.wysaid.myUtils.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowImageTest {

    /**
     * A 40×30 blue picture with one red pixel at (3, 4). Its size and that pixel show whether a
     * saved or decoded copy kept the picture.
     */
    private static Bitmap picture() {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        picture.setPixel(3, 4, Color.RED);
        return picture;
    }

    /** Starts an editor's unsaved picture on a phone with the given apps. */
    private static ShowImage editor(String... installed) {
        device(installed);
        ShowImage.bitmap = picture();
        // With the caller name "Freeeditor", the tests below expect the screen to treat the
        // picture as unsaved and show the save bar.
        return start("Freeeditor");
    }

    private static Intent click(ShowImage screen, int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        finishSave();
        // Returns null when the click started no activity, e.g. after a failed share or when the
        // target app is missing.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static boolean saveShows(ShowImage screen) {
        return screen.findViewById(R.id.ll_save).getVisibility() == View.VISIBLE;
    }

    @Test
    public void editorPictureShowsUnsaved() {
        ShowImage screen = editor();

        ImageView shown = screen.findViewById(R.id.show_image);
        // assertSame proves the view holds the very bitmap put in the static field, not a decoded
        // or scaled copy.
        assertSame(ShowImage.bitmap, ((BitmapDrawable) shown.getDrawable()).getBitmap());
        assertTrue(saveShows(screen));
        // On opening, the screen's first log under the "ads" tag is expected to report the ad time
        // limit.
        assertTrue(ShadowLog.getLogsForTag("ads").get(0).msg.startsWith("limitTime: "));
    }

    @Test
    public void galleryPictureShowsSavedAndBadFileLeavesScreenUp() throws Exception {
        device();
        // The picture is written as a PNG to the app's cache, so the gallery path reads a real
        // file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShowImage.selected_image_path = file.getPath();
        ShowImage screen = start("gallery");

        // The size and the red pixel show that the screen decoded the file into the static bitmap.
        // The hidden save bar marks that picture as already saved.
        assertEquals(40, ShowImage.bitmap.getWidth());
        assertEquals(30, ShowImage.bitmap.getHeight());
        assertEquals(Color.RED, ShowImage.bitmap.getPixel(3, 4));
        assertFalse(saveShows(screen));

        // Overwriting the file with text makes decoding fail. The bitmap is cleared first, so the
        // null check proves the screen produced none, and the screen must stay open and log under
        // "Error".
        Files.write(file.toPath(), "no picture".getBytes());
        ShowImage.bitmap = null;
        screen = start("gallery");
        assertNull(ShowImage.bitmap);
        assertFalse(screen.isFinishing());
        assertFalse(ShadowLog.getLogsForTag("Error").isEmpty());
    }

    @Test
    public void saveWritesPngAndCloses() throws Exception {
        ShowImage screen = editor();
        click(screen, R.id.ll_save);

        // Exactly one file must appear in the save folder, named Photo_ plus digits with a .png
        // suffix. Its path becomes the static path that later shares use.
        File[] saved = new File(ImageUtil.getPath()).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Photo_\\d+\\.png"));
        assertEquals(saved[0].getPath(), ShowImage.selected_image_path);
        Bitmap read = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(40, read.getWidth());
        assertEquals(30, read.getHeight());
        // The saved file's Uri is announced to the media scanner. The screen then hides the save
        // bar and closes with RESULT_OK.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        assertFalse(saveShows(screen));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        assertFalse(ShadowLog.getLogsForTag("ads").isEmpty());
    }

    /** Without a folder, or without a picture to write, the dialog closes and the picture stays unsaved. */
    @Test
    public void failedSaveToastsAndKeepsPictureUnsaved() throws Exception {
        File pictures = new File(ImageUtil.getPath()).getParentFile();
        // A plain file where the Pictures folder should be keeps the save sub-folder from being
        // created, so the save ends with the folder error toast and writes nothing.
        assertTrue(pictures.createNewFile());
        ShowImage screen = editor();
        click(screen, R.id.ll_save);

        assertEquals(screen.getString(R.string.create_dir_err), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(ImageUtil.getPath()).exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(saveShows(screen));
        assertFalse(screen.isFinishing());

        // Removing the blocking file and clearing toasts and the bitmap leaves a folder that can
        // be made but nothing to write. This is the second failure: share starts nothing and the
        // save error toast shows.
        assertTrue(pictures.delete());
        ShadowToast.reset();
        ShowImage.bitmap = null;
        screen = start("Freeeditor");
        assertNull(click(screen, R.id.share));
        assertEquals(screen.getString(R.string.save_image_err), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(saveShows(screen));
    }

    /** A first click saves the unsaved picture, a second one shares the saved file at once. */
    @Test
    public void shareOffersSavedFileInChooser() throws Exception {
        ShowImage screen = editor();
        for (int i = 0; i < 2; i++) {
            Intent chooser = click(screen, R.id.share);
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Share image using", chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("*/*", send.getType());
            // Other apps are handed a content Uri, not a file one, and the file behind it must
            // exist.
            assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
            assertTrue(new File(ShowImage.selected_image_path).isFile());
            assertFalse(screen.isFinishing());
        }
    }

    /** The first click saves the unsaved picture with the app missing; the second, once installed, shares the saved file. */
    @Test
    public void whatsAppGetsFileOrToastWhenMissing() throws Exception {
        ShowImage screen = editor();
        // With the app not installed, no activity starts and a toast names the missing app.
        assertNull(click(screen, R.id.ll_whatsapp));
        assertEquals("WhatsApp not installed !!!", ShadowToast.getTextOfLatestToast());

        // install adds the package's send and launcher filters, so the next click resolves.
        install("com.whatsapp");
        Intent send = click(screen, R.id.ll_whatsapp);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("image/jpeg", send.getType());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // The read-permission flag lets the receiving app open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void facebookGetsStoredPictureOrStorePage() throws Exception {
        // Another app is installed here, so the test shows that having some other app does not
        // stand in for the target package.
        ShowImage screen = editor("com.whatsapp");
        Intent store = click(screen, R.id.ll_facebook);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.facebook.katana"), store.getData());
        assertEquals("Facebook is not installed", ShadowToast.getTextOfLatestToast());

        install("com.facebook.katana");
        // Once the package is installed, the send is wrapped in a chooser titled "Select" and
        // aimed at that package.
        Intent chooser = click(screen, R.id.ll_facebook);
        assertEquals("Select", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", send.getPackage());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // A gallery file that is not a picture still yields a chooser, but its send has no stream
        // extra attached.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "not.png");
        Files.write(file.toPath(), "no picture".getBytes());
        ShowImage.selected_image_path = file.getPath();
        ShowImage.bitmap = null;
        send = click(start("gallery"), R.id.ll_facebook).getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void instagramGetsStoredFileOrStorePage() throws Exception {
        ShowImage screen = editor();
        Intent store = click(screen, R.id.ll_insta);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.instagram.android"), store.getData());
        // Unlike the other store link, this one is expected to start in a new task.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        install("com.instagram.android");
        Intent send = click(screen, R.id.ll_insta);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals("image/jpeg", send.getType());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void backClosesWithOk() throws Exception {
        ShowImage screen = editor();
        // Back starts nothing and closes with RESULT_OK and a result intent that carries no
        // extras.
        assertNull(click(screen, R.id.back));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertNull(shadowOf(screen).getResultIntent().getExtras());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void blurGivesCopyAndLeavesInput() {
        ShowImage screen = editor();
        Bitmap input = picture();
        // blur must return a new bitmap of the same size, leave the input's pixels untouched, and
        // give null for null.
        Bitmap blurred = screen.blur(input);

        assertNotSame(input, blurred);
        assertEquals(input.getWidth(), blurred.getWidth());
        assertEquals(input.getHeight(), blurred.getHeight());
        assertEquals(Color.RED, input.getPixel(3, 4));
        assertNull(screen.blur(null));
    }
}
