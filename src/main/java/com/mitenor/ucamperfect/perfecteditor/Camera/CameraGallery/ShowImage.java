/*
 * Shows one picture full screen and lets the user save it as a PNG or send it to share targets.
 * onCreate reads the "activity" extra. For the two editor callers it shows the static bitmap,
 * which another screen must have set, and shows the save button. For "gallery" it loads the file
 * at selected_image_path and decodes it into bitmap. The five action buttons all call saveImage.
 * While the save button is visible, saveImage first writes bitmap to a new PNG on a worker thread
 * and runs the share step once the progress dialog is dismissed; otherwise it shares the existing
 * file at once. Saving overwrites selected_image_path with the new file's path, which later share
 * steps read.
 */
package com.mitenor.ucamperfect.perfecteditor.Camera.CameraGallery;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.jsibbold.zoomage.ZoomageView;
import com.mitenor.ucamperfect.perfecteditor.R;
import com.mitenor.ucamperfect.perfecteditor.ads.LoadAds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.wysaid.myUtils.ImageUtil;

public class ShowImage extends Activity {

    /**
     * Picture that is shown, saved and shared. It is static, so editor screens can set it before
     * this screen starts, directly or through setpictures; gallery mode replaces it with the
     * decoded file.
     */
    public static Bitmap bitmap;
    /**
     * In gallery mode, the path of the file to show. After a successful save, the path of the new
     * PNG, which storedCopy and the Instagram step read.
     */
    public static String selected_image_path;
    LinearLayout share;
    int height, width;
    private ZoomageView show_image;
    private ImageView back;
    private Bitmap bit;
    private MediaController mediaController;
    private int position = 0;
    private String activity;
    /**
     * Shown while the PNG is written; its dismiss listener carries the share step that follows a
     * save.
     */
    private ProgressDialog progress;
    /**
     * Radius for blur; ScriptIntrinsicBlur accepts radii above 0 up to 25, so this is the
     * strongest blur it allows.
     */
    private static final float BLUR_RADIUS = 25f;

    /**
     * Visibility of ll_save also acts as a flag: VISIBLE means the current bitmap has not yet been
     * written to disk, and saveImage branches on it.
     */
    private LinearLayout ll_save, ll_whatsapp, ll_facebook, ll_insta;

    private LoadAds loadAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);

        // Hides the status bar so the picture can use the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        loadAds = LoadAds.getInstance(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
        Log.e("ads", "limitTime: " + loadAds.getLimitTime());

        share = findViewById(R.id.share);
        ll_whatsapp = findViewById(R.id.ll_whatsapp);
        ll_save = findViewById(R.id.ll_save);
        show_image = findViewById(R.id.show_image);
        ll_facebook = findViewById(R.id.ll_facebook);
        back = findViewById(R.id.back);
        ll_insta = findViewById(R.id.ll_insta);
        // Without extras, activity stays null: no picture is set, but the buttons are still wired
        // below.
        if (getIntent().getExtras() != null) {
            activity = getIntent().getExtras().getString("activity");
        }

        if (activity != null) {

            // Editor results exist only in memory, so the static bitmap is shown and the save
            // button is offered.
            if (activity.equals("Collageeditor")) {

                show_image.setImageBitmap(bitmap);
                ll_save.setVisibility(View.VISIBLE);


            } else if (activity.equals("Freeeditor")) {
                show_image.setImageBitmap(bitmap);
                ll_save.setVisibility(View.VISIBLE);
            } else if (activity.equals("gallery")) {
                try {
                    show_image.setImageURI(Uri.parse(selected_image_path));

                    Uri uri = Uri.parse(selected_image_path);

                    if (uri != null) {
                        File imgFile = new File(selected_image_path);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decodes at full size with default options. An unreadable file makes
                        // decodeFile return null; bi.getWidth() then throws, the catch below logs
                        // it, and bitmap keeps its previous value.
                        Bitmap bi = BitmapFactory.decodeFile(imgFile.getAbsolutePath(),
                                options);
                        // Width and height are the source's own, so no resizing takes place.
                        bitmap = Bitmap.createScaledBitmap(bi, bi.getWidth(), bi.getHeight(), true);


                    }
                } catch (Exception ex) {
                    Log.e("Error", ex.getMessage());
                    ex.printStackTrace();
                }
                // Runs whether or not loading succeeded, so in gallery mode every tap takes the
                // direct-share branch of saveImage.
                ll_save.setVisibility(View.GONE);
            }

        }


        // Each button passes a tag that picks the share target; the save button passes null,
        // meaning save only.
        ll_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveImage("Facebook");

            }
        });

        ll_insta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveImage("Instagram");


            }
        });

        ll_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveImage(null);


            }
        });

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveImage("Share");
            }
        });

        ll_whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveImage("Whatsapp");
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back always returns RESULT_OK with an empty intent, even if nothing was saved.
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        });


    }

    /**
     * click is null for a plain save, or one of "Share", "Whatsapp", "Facebook" or "Instagram". If
     * ll_save is visible, the picture is written first and the share step runs from the dialog's
     * dismiss listener. Otherwise the same share step runs at once on the existing
     * selected_image_path. An unknown non-null tag does nothing after the save.
     */
    private void saveImage(String click) {

        if (ll_save.getVisibility() == View.VISIBLE) {

            // Indeterminate dialog, shown on the UI thread before the worker starts, so it is
            // visible for the whole write.
            progress = ProgressDialog.show(ShowImage.this, "", getString(R.string.save_image_), true);
            progress.setCanceledOnTouchOutside(false);
            // File writing and PNG compression run off the UI thread; every UI change from here
            // goes through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Target folder comes from ImageUtil.getPath(); it is created on first
                        // use.
                        File dir = new File(ImageUtil.getPath());
                        if (!dir.exists()) {
                            // If the folder cannot be created, the user gets a toast, the dialog
                            // closes without its share step, and nothing is written.
                            if (!dir.mkdirs()) {
                                Log.d("", "Can't create directory to save image.");
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.create_dir_err), Toast.LENGTH_LONG).show();
                                        progress.setOnDismissListener(null);
                                        progress.dismiss();
                                    }
                                });
                                return;
                            }
                        }

                        // Name is built from the current milliseconds, e.g. <dir>/Photo_<ms>.png.
                        // This assignment replaces the shared path before the write succeeds, so a
                        // failed write still leaves it pointing at the new name.
                        selected_image_path = dir.getPath() + File.separator
                                + "Photo_" + System.currentTimeMillis() + ".png";
                        File file = new File(selected_image_path);
                        FileOutputStream fout = null;
                        try {
                            // createNewFile only when absent; if the name already exists, the
                            // stream below truncates and overwrites it.
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            fout = new FileOutputStream(file);
                            // PNG is lossless, so the quality value 100 has no effect. A null
                            // bitmap throws here and ends in the error toast below.
                            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout)) {
                                throw new IOException("PNG not written");
                            }
                            fout.flush();
                            fout.close();
                            // Asks the media scanner to index the new file so gallery apps list
                            // it.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed write leaves the picture unsaved and runs no share step.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.save_image_err), Toast.LENGTH_LONG).show();
                                    progress.setOnDismissListener(null);
                                    progress.dismiss();
                                }
                            });
                            return;
                        }
                        // On success, dismissing the dialog fires the listener set below, which
                        // runs the share step.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (progress != null && progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                } catch (Exception e) {
                                    Log.e("TAG", e.getMessage(), e);
                                }
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            }).start();


            // Set after the thread starts. This still works because the worker's dismiss is posted
            // to the UI thread, which is busy inside this method until it returns, so the listener
            // is in place first. The error paths clear it before dismissing so no share runs.
            progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Marks the picture as saved; later taps go straight to the direct-share
                    // branch and reuse the new file.
                    ll_save.setVisibility(View.GONE);


                    if (click != null) {
                        if (click.equals("Share")) {

                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("*/*");
                            share.putExtra(Intent.EXTRA_STREAM, storedCopy());
                            startActivity(Intent.createChooser(share, "Share image using"));
                        } else if (click.equals("Whatsapp")) {


                            // setType replaces the earlier value, so the intent goes out as
                            // image/jpeg. The read-grant flag lets WhatsApp open the content URI.
                            // If WhatsApp is absent, startActivity throws and a toast is shown
                            // instead.
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.setPackage("com.whatsapp");
                            share.putExtra(Intent.EXTRA_TEXT, "The text you wanted to share");
                            share.putExtra(Intent.EXTRA_STREAM, storedCopy());
                            share.setType("image/jpeg");
                            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try {
                                startActivity(share);
                            } catch (ActivityNotFoundException anf) {
                                Toast.makeText(ShowImage.this, "WhatsApp not installed !!!", Toast.LENGTH_SHORT).show();
                            }
                        } else if (click.equals("Facebook")) {

                            Boolean facebookinstall = false;
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("image/*");
                            PackageManager pm = getPackageManager();
                            List<ResolveInfo> res = pm.queryIntentActivities(sendIntent, 0);
                            if (!res.isEmpty()) {
                                for (ResolveInfo ri : res) {

                                    if (ri.activityInfo.packageName.toLowerCase().contains("com.facebook.katana") || ri.activityInfo.name
                                            .toLowerCase().contains("com.facebook.katana")) {
                                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Help");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, "I am Happy \n" + "http://play.google.com/store/apps/details?id=" + getPackageName() + "");
                                        // Inserts bitmap into MediaStore and shares that content
                                        // URI. Each share adds another gallery entry. With no picture to
                                        // insert, the stream extra is left off.
                                        String storedImage = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "I am Happy", "Share happy !");
                                        if (storedImage != null) {
                                            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(storedImage));
                                        }
                                        sendIntent.setPackage(ri.activityInfo.packageName);
                                        facebookinstall = true;
                                        break;
                                    }


                                }
                                // Activities were found but none belonged to Facebook, so its
                                // store page opens instead.
                                if (!facebookinstall) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse("market://details?id=com.facebook.katana"));
                                    startActivity(i);
                                    Toast.makeText(getApplicationContext(), "Facebook is not installed", Toast.LENGTH_SHORT).show();
                                } else {
                                    try {
                                        startActivity(Intent.createChooser(sendIntent, "Select"));
                                    } catch (ActivityNotFoundException anf) {
                                        Toast.makeText(ShowImage.this, "Instagram not installed !!!", Toast.LENGTH_SHORT).show();
                                    }
                                }


                            }
                        } else if (click.equals("Instagram")) {
                            // Parses the saved path and passes it on as a string, so insertImage
                            // receives the plain file path.
                            Uri uri = Uri.parse(selected_image_path);
                            PackageManager packageManager = getPackageManager();
                            // A null launch intent means Instagram is not installed, so its store
                            // page opens instead of a share.
                            Intent i = packageManager.getLaunchIntentForPackage("com.instagram.android");
                            if (i != null) {

                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.setPackage("com.instagram.android");
                                try {
                                    // Inserts a new MediaStore copy titled with the app name and
                                    // sends that content URI to Instagram.
                                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), String.valueOf(uri),
                                            getResources().getString(R.string.app_name), "Share happy !")));
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                shareIntent.setType("image/jpeg");
                                try {
                                    startActivity(shareIntent);
                                } catch (ActivityNotFoundException anf) {
                                    Toast.makeText(ShowImage.this, "Instagram not installed !!!", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Intent i1 = new Intent(Intent.ACTION_VIEW);
                                i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i1.setData(Uri.parse("market://details?id=com.instagram.android"));
                                startActivity(i1);
                            }

                        }
                    } else if (ll_save.getVisibility() == View.VISIBLE) {
                        ll_save.setVisibility(View.GONE);
                    } else {
                        // For a plain save, ll_save was hidden above, so control lands here. The
                        // screen closes with RESULT_OK and a full-screen ad is requested after
                        // finish().
                        setResult(Activity.RESULT_OK, new Intent());
                        finish();
                        if (loadAds != null) {
                            loadAds.showFullAd();
                        }
                    }
                }

            });


        } else {
            // The picture is already on disk, from the gallery or an earlier save, so each share
            // step runs immediately with no dialog. The targets behave the same as in the dismiss
            // listener.
            if (click != null) {
                if (click.equals("Share")) {

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("*/*");
                    // Each call inserts another MediaStore row, so sharing the same file twice
                    // creates two gallery entries.
                    share.putExtra(Intent.EXTRA_STREAM, storedCopy());
                    startActivity(Intent.createChooser(share, "Share image using"));
                } else if (click.equals("Whatsapp")) {


                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.setPackage("com.whatsapp");
                    share.putExtra(Intent.EXTRA_TEXT, "The text you wanted to share");
                    share.putExtra(Intent.EXTRA_STREAM, storedCopy());
                    share.setType("image/jpeg");
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(share);
                    } catch (ActivityNotFoundException anf) {
                        Toast.makeText(ShowImage.this, "WhatsApp not installed !!!", Toast.LENGTH_SHORT).show();
                    }
                } else if (click.equals("Facebook")) {

                    Boolean facebookinstall = false;
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("image/*");
                    PackageManager pm = getPackageManager();
                    List<ResolveInfo> res = pm.queryIntentActivities(sendIntent, 0);
                    // With no image-accepting activity at all, the Facebook tap does nothing.
                    if (!res.isEmpty()) {
                        for (ResolveInfo ri : res) {

                            if (ri.activityInfo.packageName.toLowerCase().contains("com.facebook.katana") || ri.activityInfo.name
                                    .toLowerCase().contains("com.facebook.katana")) {
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Help");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, "I am Happy \n" + "http://play.google.com/store/apps/details?id=" + getPackageName() + "");
                                String storedImage = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "I am Happy", "Share happy !");
                                if (storedImage != null) {
                                    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(storedImage));
                                }
                                sendIntent.setPackage(ri.activityInfo.packageName);
                                facebookinstall = true;
                                break;
                            }


                        }
                        if (!facebookinstall) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("market://details?id=com.facebook.katana"));
                            startActivity(i);
                            Toast.makeText(getApplicationContext(), "Facebook is not installed", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                startActivity(Intent.createChooser(sendIntent, "Select"));
                            } catch (ActivityNotFoundException anf) {
                                Toast.makeText(ShowImage.this, "Instagram not installed !!!", Toast.LENGTH_SHORT).show();
                            }
                        }


                    }
                } else if (click.equals("Instagram")) {
                    // Uses the current selected_image_path, which is either the gallery file or
                    // the last saved PNG.
                    Uri uri = Uri.parse(selected_image_path);
                    PackageManager packageManager = getPackageManager();
                    Intent i = packageManager.getLaunchIntentForPackage("com.instagram.android");
                    if (i != null) {

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setPackage("com.instagram.android");
                        try {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), String.valueOf(uri),
                                    getResources().getString(R.string.app_name), "Share happy !")));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        shareIntent.setType("image/jpeg");
                        try {
                            startActivity(shareIntent);
                        } catch (ActivityNotFoundException anf) {
                            Toast.makeText(ShowImage.this, "Instagram not installed !!!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Intent i1 = new Intent(Intent.ACTION_VIEW);
                        i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i1.setData(Uri.parse("market://details?id=com.instagram.android"));
                        startActivity(i1);
                    }

                }
            } else {
                // Save was requested with no pending picture. Because ll_save is hidden here, the
                // else branch closes the screen.
                if (ll_save.getVisibility() == View.VISIBLE) {

                    ll_save.setVisibility(View.GONE);
                } else {
                    // Same ending as a plain save: RESULT_OK, finish, then a full-screen ad if
                    // LoadAds was obtained.
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                    if (loadAds != null) {
                        loadAds.showFullAd();
                    }
                }
            }
        }


    }

    /**
     * Copies the saved file into MediaStore, as receiving apps cannot open a bare path. A file that
     * is no picture gives null, so the stream extra is left empty.
     */
    private Uri storedCopy() {
        try {
            // insertImage decodes the file at the given path and stores it under the app's name as
            // title; the returned string is a content URI.
            return Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), selected_image_path,
                    getResources().getString(R.string.app_name), "Share happy !"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Returns a blurred copy and leaves the input untouched; null input gives null.
     * ScriptIntrinsicBlur needs API 17. U8_4 means four bytes per pixel, so the input is expected
     * in ARGB_8888.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Bitmap blur(Bitmap image) {
        if (null == image) return null;

        // Mutable copy with the same config, used as the output buffer, so the result has the
        // input's size.
        Bitmap outputBitmap = image.copy(image.getConfig(), true);
        final RenderScript renderScript = RenderScript.create(this);
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);

        //Intrinsic Gaussian blur filter
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsic.setRadius(BLUR_RADIUS);
        theIntrinsic.setInput(tmpIn);
        // Runs the blur over every pixel of tmpIn and writes into tmpOut.
        theIntrinsic.forEach(tmpOut);
        // Results live in the RenderScript allocation until they are copied back into the bitmap.
        tmpOut.copyTo(outputBitmap);
        // The context is released only after the copy, since the allocations belong to it.
        renderScript.destroy();

        return outputBitmap;
    }

    /**
     * Writes the shared static field, so it affects every ShowImage, including one that has not
     * started yet.
     */
    public void setpictures(Bitmap bitmap) {
        ShowImage.bitmap = bitmap;
    }
}
