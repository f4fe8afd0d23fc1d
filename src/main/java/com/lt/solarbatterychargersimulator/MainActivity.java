/*
 * Simulates charging a battery from the light the front camera sees. onCreate loads the layout and
 * ad banner, then init asks for camera permission, binds the views and registers a battery
 * receiver that seeds the battery percentage from the real level once per resume. onResume resets
 * the dashboard, reopens the camera and posts runnableLight on the shared static handler. The
 * runnable first animates the progress bar, then every TIMER ms averages the TextureView frame's
 * color and adds a lightness-based amount to batteryPower. onPause stops the runnable, unregisters
 * the receiver and releases the camera, so onResume and onPause must stay paired.
 */
package com.lt.solarbatterychargersimulator;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.util.List;

public class MainActivity extends Activity implements TextureView.SurfaceTextureListener {

    private Context ctx;
    private TextureView textureView;

    /**
     * Set by the preview callback to the latest frame once mParameters exists;
     * calculateRGBofCircle only checks it for non-null as a sign that frames are arriving, and
     * takes its pixels from the TextureView instead.
     */
    private byte[] byteArray;
    private SurfaceHolder surfaceHolder;
    private Camera camera;

    /**
     * Static, so it outlives the activity instance; the restart after a permission grant and later
     * camera opens reapply it before the preview size is chosen again.
     */
    private static Camera.Parameters mParameters;
    private Camera.Size mPreviewSize;
    private Bitmap mBitmap;
    private boolean previewOn = false;
    private boolean permission = false;
    /**
     * Must match the code checked in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE = 101;
    private Vibrator vibrator;

    /**
     * Static so the receiver and the runnable can reach them; init reassigns them every time the
     * activity is created.
     */
    private static TextView textP, textE, textB;
    private static ImageView imageE, imageB;
    private static ProgressBar progress;
    /**
     * Set before alertE is shown so that repeated camera failures raise only one dialog.
     */
    public static boolean exceptionOne = false;

    /**
     * Shared by every instance; removeCallbacks in onPause, onStop and onBackPressed is the only
     * thing that stops the self-posting runnable.
     */
    private static final Handler handlerLight = new Handler();
    private final Runnable runnableLight;
    private static int[] startRGB = new int[3];
    /**
     * Milliseconds between measurement ticks; the progress animation uses TIMER / 200 = 5 ms per
     * step, so 0 to 100 takes about half a second.
     */
    private static int TIMER = 1000;
    private static boolean noPrev = false;
    /**
     * Hue in degrees from 0 to 360, computed each tick but not used for display.
     */
    private static float startColor = 0;
    /**
     * HSL lightness of the averaged frame, from 0 to 255.
     */
    private static float startLightness = 0;
    /**
     * Simulated charge in percent, clamped to 100: seeded by the receiver and raised on each tick.
     */
    private static float batteryPower = 0;
    /**
     * Lets the receiver act only on the first broadcast after each onResume, so later battery
     * broadcasts don't overwrite the simulated charge.
     */
    private static boolean first = true;
    private static boolean progressDone = false;

    /**
     * Ensures the preview size is picked only once per camera open; onPause and onStop clear it.
     */
    private boolean cameraConfigured = false;
    private static int prevDegree = 0;
    private static int degrees = 0;
    private BroadcastReceiver batteryWatcher;

    public MainActivity() {
        batteryWatcher = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                /***display battery level in dashboard***/
                if (first) {

                    /****device battery****/
                    first = false;
                    // Converts level and scale to a whole percent, for example level 45 of scale
                    // 100 gives 45; missing extras (-1) leave it at 0.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    int batteryPct = 0;
                    if (scale > 0 && level >= 0) {
                        batteryPct = level * 100 / scale;
                    }

                    /***update battery image***/
                    if (batteryPct > 90) {
                        imageB.setImageResource(R.drawable.perfect);
                    } else if (batteryPct > 50) {
                        imageB.setImageResource(R.drawable.good);
                    } else if (batteryPct > 25) {
                        imageB.setImageResource(R.drawable.middle);
                    } else {
                        imageB.setImageResource(R.drawable.low);
                    }

                    double min = 0;
                    double max = 0.5;
                    // Adds a random 0 to 0.5 and rounds to one decimal, so a level of 45 shows as
                    // something like 45.3, capped at 100.
                    float randomNum = (float) (batteryPct + min + (Math.random() * (max - min)));
                    randomNum = Math.round(randomNum * 10) / 10f;
                    if (randomNum > 100) randomNum = 100;
                    textB.setText(Html.fromHtml("<b>" + getResources().getString(R.string.app_battery) + "</b> : " + randomNum + "%"));
                    batteryPower = randomNum;
                }
            }
        };

        runnableLight = new Runnable() {
            @Override
            public void run() {

                /***update display***/
                if (progressDone) {

                    /***hide progress bar***/
                    progress.setVisibility(View.INVISIBLE);
                    textP.setVisibility(View.INVISIBLE);

                    /***calculate efficiency***/
                    calculateRGBofCircle();
                    // Reposts itself, so the loop runs until removeCallbacks is called.
                    handlerLight.postDelayed(this, TIMER);
                } else {

                    /***check if progress done***/
                    if ((progress.getMax() == progress.getProgress())) {
                        progressDone = true;
                    }
                    /***simulate progress***/
                    progress.setProgress(progress.getProgress() + 1);
                    handlerLight.postDelayed(this, TIMER / 200);
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Full screen without the status bar, over a translucent window format.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        init();
    }

    private void init() {

        // Kept for the review methods, which read SharedPreferences through it.
        ctx = this;
        /***request permission***/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
            } else {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    textureView = findViewById(R.id.surface);
                    textureView.setSurfaceTextureListener(this);
                    permission = true;
                }
            }
        } else {
            textureView = findViewById(R.id.surface);
            textureView.setSurfaceTextureListener(this);
            permission = true;
        }

        // Looked up in every branch so that onResume and onPause can use the view even when the
        // camera isn't allowed.
        textureView = findViewById(R.id.surface);

        textE = findViewById(R.id.textE);
        textB = findViewById(R.id.textB);
        textP = findViewById(R.id.textP);
        textE.setText(Html.fromHtml("<b>" + getResources().getString(R.string.app_efficiency) + "</b> : -"));
        textB.setText(Html.fromHtml("<b>" + getResources().getString(R.string.app_battery) + "</b> : -"));

        /***init images***/
        imageE = findViewById(R.id.imageE);
        imageB = findViewById(R.id.imageB);

        /***setup progress bar***/
        progress = findViewById(R.id.progress);
        progress.setMax(100);
        // mutate() gives this bar its own drawable, so the green tint doesn't change other views
        // that share it.
        Drawable drawable = progress.getProgressDrawable().mutate();
        drawable.setColorFilter(Color.GREEN, android.graphics.PorterDuff.Mode.SRC_IN);
        progress.setProgressDrawable(drawable);

        /***make progress bar thicker***/
        progress.setScaleY(2f);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registering.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryWatcher, filter);
    }

    /**
     * Averages each channel over the non-transparent pixels, for example (255,0,0) and (0,0,255)
     * give (127,0,127), because integer division truncates 127.5.
     */
    public static int[] getAverageColorRGB(Bitmap bmp) {

        /***get bitmap width***/
        int bWidth = bmp.getWidth();

        /***get bitmap height***/
        int bHeight = bmp.getHeight();

        int redB = 0;
        int greenB = 0;
        int blueB = 0;

        /***transparent pixels are not counted***/
        int pixCount = (bWidth) * (bHeight);

        /***loop trough bmp array***/
        for (int i = 0; i < bWidth; i++) {
            for (int j = 0; j < bHeight; j++) {

                int color = bmp.getPixel(i, j);

                if (color == Color.TRANSPARENT) pixCount--;
                else {
                    redB += Color.red(color);
                    greenB += Color.green(color);
                    blueB += Color.blue(color);
                }
            }
        }
        redB /= pixCount;
        greenB /= pixCount;
        blueB /= pixCount;

        /***store values in array [r,g,b]***/
        return new int[]{redB, greenB, blueB};
    }

    /***calculate colors***/
    public void calculateRGBofCircle() {

        // Returns until the camera is open and at least one frame has arrived; any exception
        // during a tick is swallowed, and the runnable still reposts.
        if (camera == null || byteArray == null) return;

        /***start calculation***/
        try {
            if (byteArray != null) {
                Bitmap bitmap = textureView.getBitmap();

                // The copy is scaled to a quarter of the view's width and height, so a 1080×1920
                // view becomes 270×480 and only a sixteenth of the pixels are averaged.
                Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());

                /***downscale to speed up averaging***/
                bmp = Bitmap.createScaledBitmap(bmp, textureView.getWidth() / 4, textureView.getHeight() / 4, true);
                int[] ret = getAverageColorRGB(bmp);
                startRGB[0] = ret[0];
                startRGB[1] = ret[1];
                startRGB[2] = ret[2];

                /***hue***/
                startColor = getHue(startRGB[0], startRGB[1], startRGB[2]);

                /***lightness***/
                startLightness = getLightness(startRGB[0], startRGB[1], startRGB[2]);

                /***set information in text view***/
                long rounded = Math.round((startLightness / 255.0) * 100);
                // Lightness is shown as a percent, for example 191 / 255 × 100 = 74.9, which
                // rounds to 75.
                textE.setText(Html.fromHtml("<b>" + getResources().getString(R.string.app_efficiency) + "</b> : " + rounded + "%"));

                /***set battery capacity***/
                float powerPoint = 0.025f;
                // Each tick adds rounded × 0.025 / 100 points, for example 0.02 at 80%; at 100%
                // and a one-second TIMER, one point takes 40 seconds.
                batteryPower += (rounded * powerPoint) / 100;
                if (batteryPower > 100f) batteryPower = 100f;
                if (batteryPower > 90f) {
                    imageB.setImageResource(R.drawable.perfect);
                } else if (batteryPower > 60f) {
                    imageB.setImageResource(R.drawable.good);
                } else if (batteryPower > 30f) {
                    imageB.setImageResource(R.drawable.middle);
                } else {
                    imageB.setImageResource(R.drawable.low);
                }
                // Rounds to one decimal for display, for example 45.3472 shows as 45.3.
                textB.setText(Html.fromHtml("<b>" + getResources().getString(R.string.app_battery) + "</b> : " + (float) Math.round(batteryPower * 10) / 10 + "%"));

                /***clear resources***/
                if (bmp != null && !bmp.isRecycled()) bmp.recycle();
            }
        } catch (Exception e) {
        }
    }

    /**
     * HSL lightness is the midpoint of the largest and smallest channel: (200,100,50) gives 125.
     */
    public float getLightness(int r, int g, int b) {

        float l;
        float min = Math.min(Math.min(r, g), b);
        float max = Math.max(Math.max(r, g), b);

        l = (max + min) / 2;

        return l;
    }

    /**
     * Hue in degrees, rounded: (200,100,50) has red as the maximum, so (100−50)/150 × 60 = 20.
     * Gray gives 0, and a negative result such as −30.1 for (255,0,128) wraps to 330.
     */
    public int getHue(int r, int g, int b) {

        float h;
        float min = Math.min(Math.min(r, g), b);
        float max = Math.max(Math.max(r, g), b);

        if (min == max) h = 0;
        else if (max == r) {
            // The int difference is divided by a float, so this is float division.
            h = (g - b) / (max - min);
        } else if (max == g) h = 2f + (b - r) / (max - min);
        else h = 4f + (r - g) / (max - min);
        h *= 60;
        if (h < 0) h += 360;
        return Math.round(h);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // On a grant, the activity restarts so init runs again with the permission and attaches
        // the texture listener; on a denial the preview stays off.
        if (requestCode == REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permission = true;
                /***restart***/
                finish();
                startActivity(getIntent());
            }
        }
    }

    @Override
    public void onBackPressed() {
        /***clean memory back button***/
        try {
            // Stops the ticks, sends the task to the back and then ends the process.
            handlerLight.removeCallbacks(runnableLight);
            moveTaskToBack(true);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        /***reset all variables***/
        progress.setVisibility(View.VISIBLE);
        textP.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        textE.setText(Html.fromHtml("<b>" + getResources().getString(R.string.app_efficiency) + "</b> : -"));
        textB.setText(Html.fromHtml("<b>" + getResources().getString(R.string.app_battery) + "</b> : -"));

        // Lets the next battery broadcast re-seed batteryPower from the real level, so simulated
        // gain isn't carried across a pause.
        first = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Pairs with unregisterReceiver in onPause. When the texture survived the pause the view
        // won't call the listener again, so the next step calls it directly.
        registerReceiver(batteryWatcher, filter);

        /***reopen camera released on pause***/
        if (textureView.isAvailable()) onSurfaceTextureAvailable(textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());

        /***start thread***/
        handlerLight.postDelayed(runnableLight, 1);

        /***show info***/
        Toast.makeText(this, getResources().getString(R.string.app_camera_hint), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();

        /***reset camera configuration***/
        cameraConfigured = false;

        /***reset variables and timer***/
        progressDone = false;
        handlerLight.removeCallbacks(runnableLight);
        unregisterReceiver(batteryWatcher);

        /***release camera for other apps***/
        onSurfaceTextureDestroyed(textureView.getSurfaceTexture());
        // Clearing the reference stops calculateRGBofCircle and the size-change handler until the
        // camera is reopened.
        camera = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        /***reset camera configuration***/
        cameraConfigured = false;

        /***reset variables and timer***/
        progressDone = false;
        handlerLight.removeCallbacks(runnableLight);
    }

    /***show alert message***/
    public void alertE() {
        // The dialog can't be dismissed; its button ends the process.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.app_info1title));
        alert.setMessage(getString(R.string.app_info1msg));
        /***what to do on button click***/
        alert.setCancelable(false);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
                exceptionOne = false;
            }
        }).show();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {

        // Does nothing without permission, so no camera is opened.
        if (permission) {
            try {
                // Opens camera id 1; failures such as a busy or absent camera reach the outer
                // catch and show alertE.
                camera = Camera.open(1);
                if (mParameters != null) camera.setParameters(mParameters);

                /***set display orientation for front camera***/
                Display d = getWindowManager().getDefaultDisplay();
                // Maps the display rotation to degrees. In portrait the preview is rotated 90; in
                // landscape a 270 rotation gives 180 and every other case gives 0.
                int rotation = d.getRotation();
                degrees = 0;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;

                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;

                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;

                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                }

                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
                    camera.setDisplayOrientation(90);
                else {
                    if (degrees == 90 && prevDegree == 270)
                        camera.setDisplayOrientation(0);
                    else if (degrees == 270)
                        camera.setDisplayOrientation(180);
                    else
                        camera.setDisplayOrientation(0);
                }
                prevDegree = degrees;

                if (camera != null) {
                    // Frames are stored only after parameters exist, which is what lets
                    // calculateRGBofCircle start working.
                    camera.setPreviewCallback(new Camera.PreviewCallback() {
                        @Override
                        public void onPreviewFrame(byte[] bytes, Camera camera) {
                            if (mParameters != null) {
                                byteArray = bytes;
                            }
                        }
                    });

                    if (previewOn && !noPrev) {
                        camera.stopPreview();
                    }
                    noPrev = false;

                    /***configure preview size once***/
                    if (!cameraConfigured) {
                        // Picks the supported size closest to the view and applies it; if none is
                        // found the camera keeps its default and stays unconfigured.
                        mParameters = camera.getParameters();
                        mPreviewSize = getOptimalPreviewSize(mParameters.getSupportedPreviewSizes(), width, height);
                        if (mPreviewSize != null) {
                            mParameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                            camera.setParameters(mParameters);
                            cameraConfigured = true;
                        }
                    }

                    // A failure to attach the texture shows the alert once, but the preview is
                    // still started.
                    try {
                        camera.setPreviewTexture(surfaceTexture);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (!exceptionOne) {
                            exceptionOne = true;
                            alertE();
                        }
                    }
                    camera.startPreview();
                    previewOn = true;
                }
            } catch (Exception e) {
                if (!exceptionOne) {
                    exceptionOne = true;
                    alertE();
                }
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Recomputes the preview size for the new view size; errors, such as a null mParameters,
        // are ignored and can leave the preview stopped.
        try {
            if (camera != null) {
                camera.stopPreview();
                mPreviewSize = getOptimalPreviewSize(mParameters.getSupportedPreviewSizes(), width, height);
                mParameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                camera.setParameters(mParameters);
                camera.startPreview();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

        try {
            // The callback is cleared before release so that no frame arrives for a released
            // camera; onPause also calls this directly.
            if (permission && camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                previewOn = false;
                camera.release();
            }
        } catch (Exception e) {
            if (!exceptionOne) {
                exceptionOne = true;
                alertE();
            }
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        /***not used***/
    }

    /**
     * Camera sizes are landscape, so size.width/size.height is compared with h/w. Sizes within 0.1
     * of that ratio are kept, and the one whose height is nearest h wins; if none is within range,
     * only the height is compared. A null or empty list gives null.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {

        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) h / w;

        /***if no sizes are supported***/
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        /***try to find an size match aspect ratio and size***/
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        /***Cannot find the one match the aspect ratio, ignore the requirement***/
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    /***show alert message***/
    public void alertF() {
        // Shown instead of the review flow once the Counter.LAUNCHES value is 1; its button only
        // closes it.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.app_info1title));
        alert.setMessage(getString(R.string.app_info3msg));
        /***what to do on button click***/
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Unless the stored Counter.LAUNCHES value is 1, opens the store page through a market URI,
     * and only if some app can handle it.
     */
    public void review(View view) {
        try {
            /***read review state***/
            SharedPreferences sharedPref = ctx.getSharedPreferences(Counter.PREF_NAME_, MODE_PRIVATE);
            int launches = sharedPref.getInt(Counter.LAUNCHES, 0);

            if (launches != 1) {
                /***play store link***/
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName()));
                if (intent.resolveActivity(this.getPackageManager()) != null) startActivity(intent);
            } else alertF();
        } catch (Exception e) {
        }
    }

    /***show review dialog***/
    public void reviewb(View view) {
        // The first call writes 1 to Counter.LAUNCHES synchronously with commit() and shows
        // CustomDialog; later calls show alertF. Errors are ignored.
        try {
            /***read review state***/
            SharedPreferences sharedPref = ctx.getSharedPreferences(Counter.PREF_NAME_, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            /***Check app launches***/
            int launches = sharedPref.getInt(Counter.LAUNCHES, 0);
            if (launches != 1) {
                editor.putInt(Counter.LAUNCHES, 1);
                editor.commit();

                CustomDialog cdd = new CustomDialog(this, ctx);
                cdd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                cdd.setCanceledOnTouchOutside(false);
                cdd.show();
            } else alertF();
        } catch (Exception e) {
        }
    }
}
