package com.mitenor.ucamperfect.perfecteditor.Camera.CameraGallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.mitenor.ucamperfect.perfecteditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command's host: does what Android does for a caller of ShowImage, on a device set up
 * like a phone, and prints what the screen did. Run with -Dactivity= (default Freeeditor),
 * -Dimage=<file>, -Dclick=<control id> and -Dinstalled=<packages, comma-separated>.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowImageLauncher {

    /** A phone: the system chooser, a store app for market:// links, and the given apps. */
    static void device(String... installed) {
        // With checking on, starting an activity that no installed filter resolves throws
        // ActivityNotFoundException, as on a device, so a missing app shows up as a failure rather
        // than as a silently recorded start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The chooser belongs to the "android" package so that a chooser intent resolves to
        // something.
        install("android", new IntentFilter(Intent.ACTION_CHOOSER));
        IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
        store.addDataScheme("market");
        install("com.android.vending", store);
        for (String app : installed) {
            install(app);
        }
    }

    /** Installs an app that can be launched and takes images sent to it. */
    static void install(String app) {
        // Each app gets two filters: an image send, so share lookups find it, and a launcher
        // entry, so a launch lookup by package finds it.
        install(app, IntentFilter.create(Intent.ACTION_SEND, "image/*"));
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install(app, launcher);
    }

    private static void install(String app, IntentFilter filter) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Each app gets one activity named after its package, e.g. "com.x" becomes "com.x.Main".
        // Installing the same app again only adds filters, since addActivityIfNotPresent leaves an
        // existing activity alone.
        ComponentName component = new ComponentName(app, app + ".Main");
        // Lookups for implicit starts only match filters that carry the default category, so
        // without it none of these filters would resolve.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** Lets the save thread finish: runs the main looper until the progress dialog or a toast says so. */
    static void finishSave() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each pass sleeps 10 ms to let the save thread run, then runs the main-thread work it
        // posted. The loop ends when the dialog is gone or hidden, when a toast appears, or after
        // 1000 passes (about 10 s). With no dialog it returns at once, and the dialog is read only
        // once, before the loop.
        for (int i = 0; i < 1000 && dialog != null && dialog.isShowing() && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts ShowImage as a caller does, with the "activity" extra naming the caller. */
    static ShowImage start(String activity) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowImage.class).putExtra("activity", activity);
        // setup() takes the activity through create, start and resume and makes it visible. Idling
        // then runs anything posted to the main looper meanwhile.
        ShowImage screen = Robolectric.buildActivity(ShowImage.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String describe(Intent intent) {
        // A chooser carries the real intent in EXTRA_INTENT. The recursion prints the wrapper,
        // then the wrapped intent, and only the innermost one prints its stream extra, which is
        // null when none was attached.
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.toUri(0) + (inner == null ? " stream=" + intent.getParcelableExtra(Intent.EXTRA_STREAM)
                : " of " + describe(inner));
    }

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to the console so the screen's own logs appear among the
        // printed lines.
        ShadowLog.stream = System.out;
        String activity = System.getProperty("activity", "Freeeditor");
        String image = System.getProperty("image");
        String click = System.getProperty("click", "");
        String installed = System.getProperty("installed", "");
        // An empty property must give no apps. "".split(",") returns one empty string, which would
        // install an app with an empty package name.
        device(installed.isEmpty() ? new String[0] : installed.split(","));

        // A gallery caller is given a file path to read, and any other caller gets an already
        // decoded bitmap. With no -Dimage the static bitmap is left as it was.
        if (activity.equals("gallery")) {
            ShowImage.selected_image_path = image;
        } else if (image != null) {
            ShowImage.bitmap = BitmapFactory.decodeFile(image);
        }
        ShowImage screen = start(activity);

        Drawable shown = ((ImageView) screen.findViewById(R.id.show_image)).getDrawable();
        System.out.println("shown: " + (shown == null ? "nothing" : shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight()));
        System.out.println("ll_save visible: " + (screen.findViewById(R.id.ll_save).getVisibility() == View.VISIBLE));
        View decor = screen.getWindow().getDecorView();
        // Draws the whole window at its laid-out size; the NATIVE graphics mode makes this yield
        // real pixels. The PNG goes under target/ relative to the working directory, and that
        // folder must already exist.
        Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screenshot));
        File png = new File("target/show_image.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen drawn to: " + png);

        if (!click.isEmpty()) {
            System.out.println("click: " + click);
            // The property is a resource id name such as ll_save, looked up in the app's package.
            // It must name a view on this screen.
            screen.findViewById(screen.getResources().getIdentifier(click, "id", screen.getPackageName())).performClick();
            // Waits for any save the click started, so that its toast, broadcast and result are in
            // place before printing.
            finishSave();
        }
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            System.out.println("broadcast: " + sent.toUri(0));
        }
        // getNextStartedActivity removes each intent it returns, so this prints every started
        // activity once, oldest first, and stops at null.
        for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + describe(started));
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        String path = ShowImage.selected_image_path;
        // Marks the stored path when it is null or no file exists there, as with an editor picture
        // that was never saved.
        System.out.println("picture file: " + path + (path != null && new File(path).isFile() ? "" : " (none on disk)"));
        // Printed a second time so the save bar's state before and after the click can be
        // compared.
        System.out.println("ll_save visible: " + (screen.findViewById(R.id.ll_save).getVisibility() == View.VISIBLE));
        System.out.println("result: " + shadowOf(screen).getResultCode() + ", closed: " + screen.isFinishing());
    }
}
