/*
 * Robolectric tests of MainActivity: they drive its lifecycle through an ActivityController, feed
 * it a sticky battery broadcast and the camera permission, then check the camera preview, the
 * battery display, charging from light, the failure alert and the rating dialog. Two shadows stand
 * in for hardware: TextureView.getBitmap returns a flat 64x48 frame, and a Camera.open that always
 * throws can be swapped in per test. The activity's private camera field is read by reflection.
 * Static flags are cleared before each test, and start ends any earlier activity before building a
 * new one.
 */
package com.lt.solarbatterychargersimulator;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainActivityTest.ShadowCameraPicture.class)
public class MainActivityTest {

    /** Robolectric's TextureView has no camera pixels: the camera picture is a frame of one colour. */
    @Implements(TextureView.class)
    public static class ShadowCameraPicture extends ShadowTextureView {
        @Implementation
        protected Bitmap getBitmap() {
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // Every pixel gets the same opaque colour, so any average taken over the frame is
            // exactly (255, 153, 153) whatever its size.
            frame.eraseColor(Color.rgb(255, 153, 153));
            return frame;
        }
    }

    /** A camera that can't be used. */
    @Implements(Camera.class)
    public static class ShadowBrokenCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Throws for any camera id, so every attempt to open a camera fails and the activity
            // takes its failure path.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * Holds the activity under test, or null; leave uses it to end that activity's lifecycle.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void reset() {
        // Both fields are static, so a value set by one test would reach the next; once
        // CustomDialog.choosen is set, the rating button shows the info message instead of the
        // dialog.
        MainActivity.exceptionOne = false;
        CustomDialog.choosen = false;
    }

    /** Leaves the screen as the app's lifecycle does, which resets its static measuring state. */
    @After
    public void leave() {
        // Pausing is where the activity lets go of the camera and the battery receiver, as the
        // pause test checks, so every activity passes through it before the next one starts.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /**
     * The sticky battery broadcast uses a scale of 200, so level 100 reads as 50 %; being sticky,
     * it reaches the receiver the activity registers during setup. A permission granted here stays
     * granted for the rest of the test.
     */
    private MainActivity start(boolean cameraPermission, int batteryLevel) {
        leave();
        if (cameraPermission) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel).putExtra(BatteryManager.EXTRA_SCALE, 200));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Attaches a SurfaceTexture and calls the activity's own listener as if the preview surface
     * had just become ready, which is when the activity opens its camera, then returns the camera
     * it now holds.
     */
    private static Camera surfaceComes(MainActivity activity) throws Exception {
        TextureView surface = activity.findViewById(R.id.surface);
        surface.setSurfaceTexture(new SurfaceTexture(0));
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(surface.getSurfaceTexture(), surface.getWidth(), surface.getHeight());
        return camera(activity);
    }

    private static Camera camera(MainActivity activity) throws Exception {
        // Renaming the activity's camera field breaks these tests at runtime, not at compile time.
        Field camera = MainActivity.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(activity);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(MainActivity activity) {
        // Gives the resource id the band image was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.imageB)).getDrawable()).getCreatedFromResId();
    }

    private static float battery(MainActivity activity) {
        String text = text(activity, R.id.textB);
        assertTrue(text, text.startsWith("Battery : ") && text.endsWith("%"));
        // The prefix "Battery : " is ten characters long, so substring(10) starts at the number,
        // and the trailing % is cut off before parsing.
        return Float.parseFloat(text.substring(10, text.length() - 1));
    }

    @Test
    public void withoutPermissionAsksForTheCameraAndRestartsOnceGranted() {
        MainActivity activity = start(false, 100);
        // 101 is the request code the activity asks with; the result passed below has to carry the
        // same code.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A grant is expected to finish this instance and start a new MainActivity.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withPermissionTheFrontCameraPreviews() throws Exception {
        MainActivity activity = start(true, 100);
        assertEquals(activity.getString(R.string.app_camera_hint), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());

        Camera camera = surfaceComes(activity);
        // Id 1, not 0: the activity opens the camera with index 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        // Whatever preview size the activity picked must be one the camera reports as supported.
        assertTrue(camera.getParameters().getSupportedPreviewSizes().contains(camera.getParameters().getPreviewSize()));
    }

    @Test
    public void pauseReleasesTheCameraAndBatteryWatchUntilResumed() throws Exception {
        MainActivity activity = start(true, 100);
        Camera camera = surfaceComes(activity);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);

        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        // After pause no receiver for ACTION_BATTERY_CHANGED may remain; resume must register
        // exactly one again and reopen the camera without showing a dialog.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(battery).isEmpty());

        controller.resume();
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(battery).size());
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void batteryShowsLevelAndBand() {
        // On a scale of 200 these levels are 95, 60, 30 and 20 %, and each is expected to pick a
        // different band image, from perfect down to low.
        int[] levels = {190, 120, 60, 40};
        int[] images = {R.drawable.perfect, R.drawable.good, R.drawable.middle, R.drawable.low};
        for (int i = 0; i < levels.length; i++) {
            MainActivity activity = start(false, levels[i]);
            float shown = battery(activity);
            // The shown value may lie between level/2 and half a point above it; level 190 passes
            // with anything from 95.0 to 95.5 %.
            assertTrue(shown + "% for level " + levels[i], shown >= levels[i] / 2 && shown <= levels[i] / 2 + 0.5f);
            assertEquals(images[i], image(activity));
        }
    }

    @Test
    public void lightChargesTheBattery() throws Exception {
        // Level 118 of 200 starts at 59 %, just under 60 %, so charging is expected to move the
        // band from middle to good.
        MainActivity activity = start(true, 118);
        float before = battery(activity);
        // One preview callback with a one-byte buffer starts the activity's measuring run.
        shadowOf(surfaceComes(activity)).invokePreviewCallback(new byte[1]);

        // the progress bar runs to full in 5 ms steps (Robolectric's frames move its clock on too)
        for (int step = 0; step < 1000 && activity.findViewById(R.id.textP).getVisibility() == View.VISIBLE; step++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        ProgressBar progress = activity.findViewById(R.id.progress);
        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textP).getVisibility());
        // With the single-colour test frame the measured efficiency is 80 %, and the charge rate
        // checked below builds on it.
        assertEquals("Efficiency : 80%", text(activity, R.id.textE));
        assertEquals("below 60 % the battery band is middle", R.drawable.middle, image(activity));

        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // Idling 59 s after the bar finished gives about a minute of charging; at 0.02 points per
        // second that is 60 x 0.02 = 1.2, taking 59 % to about 60.2 %, with 0.051 of slack for the
        // part-second at the start.
        assertEquals("60 s at 80 % add 60 x 0.02", before + 1.2f, battery(activity), 0.051f);
        assertEquals(R.drawable.good, image(activity));
    }

    @Test
    public void averageColourLeavesTransparentPixelsOut() {
        Bitmap picture = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        // Pixel (0, 0) stays fully transparent from createBitmap; if it counted, each channel
        // would be halved to 100, 50, 25 instead of the expected 200, 100, 50.
        picture.setPixel(1, 0, Color.rgb(200, 100, 50));
        assertArrayEquals(new int[]{200, 100, 50}, MainActivity.getAverageColorRGB(picture));
    }

    @Test
    @Config(shadows = ShadowBrokenCamera.class)
    public void cameraFailureShowsTheAlertOnce() throws Exception {
        MainActivity activity = start(true, 100);
        // The surface becomes ready twice with a camera that cannot open, yet only one dialog may
        // be shown in total.
        surfaceComes(activity);
        surfaceComes(activity);

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.app_info1msg), message(alert));
        assertEquals(activity.getString(R.string.app_info1title),
                ((TextView) alert.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    private static void addStore(MainActivity activity) {
        // Registers a package with an activity that answers ACTION_VIEW for market: links, so the
        // review Intent resolves; without it the review click starts nothing.
        ComponentName store = new ComponentName("com.android.vending", "Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void reviewOpensTheStoreUntilRated() throws Exception {
        MainActivity activity = start(true, 100);
        activity.findViewById(R.id.btn_review).performClick();
        // With no app able to take the link, the click must start no activity.
        assertNull("no store app", shadowOf(activity).getNextStartedActivity());

        addStore(activity);
        activity.findViewById(R.id.btn_review).performClick();
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        // A stored LAUNCHES value of 1 turns the review button from opening the store into showing
        // the info message.
        activity.getSharedPreferences(Counter.PREF_NAME_, 0).edit().putInt(Counter.LAUNCHES, 1).commit();
        activity.findViewById(R.id.btn_review).performClick();
        assertEquals(activity.getString(R.string.app_info3msg), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void ratingDialogShowsOnceThenTheInfo() {
        MainActivity activity = start(true, 100);
        // The first rating click is expected to store LAUNCHES = 1 and show a CustomDialog with no
        // star lit.
        activity.findViewById(R.id.btn_reviewb).performClick();
        assertEquals(1, activity.getSharedPreferences(Counter.PREF_NAME_, 0).getInt(Counter.LAUNCHES, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialog && dialog.isShowing());
        assertStars(dialog, 0);

        activity.findViewById(R.id.btn_reviewb).performClick();
        // Once the dialog has been shown, a second click brings up the info message instead.
        assertEquals(activity.getString(R.string.app_info3msg), message(ShadowDialog.getLatestDialog()));
    }

    /** Checks the lit stars, and the feedback field with Send/No for 1-2 stars or Rate/No for 3-5. */
    private static void assertStars(Dialog dialog, int lit) {
        int[] stars = {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
        for (int i = 0; i < stars.length; i++) {
            // Stars before index lit use the filled image and the rest the grey one; lit 2 expects
            // star1 and star2 filled and star3 to star5 grey.
            assertEquals(i < lit ? R.drawable.stern : R.drawable.sterngrey,
                    shadowOf(((ImageView) dialog.findViewById(stars[i])).getDrawable()).getCreatedFromResId());
        }
        // The feedback field and the Send/No row show only for 1 or 2 stars; with lit 0 both
        // button rows are gone.
        int feedback = lit == 1 || lit == 2 ? View.VISIBLE : View.GONE;
        assertEquals(feedback, dialog.findViewById(R.id.edittext).getVisibility());
        assertEquals(feedback, dialog.findViewById(R.id.buttons_star1).getVisibility());
        assertEquals(lit > 2 ? View.VISIBLE : View.GONE, dialog.findViewById(R.id.buttons_star5).getVisibility());
    }

    private Dialog pick(int star) {
        // Goes through start, so controller holds this activity afterwards, then opens the rating
        // dialog and taps the given star, leaving the dialog open.
        start(true, 100).findViewById(R.id.btn_reviewb).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(star).performClick();
        return dialog;
    }

    @Test
    public void lowRatingAsksForFeedback() {
        Dialog dialog = pick(R.id.star2);
        assertStars(dialog, 2);

        // No on the low-rating row closes the dialog.
        dialog.findViewById(R.id.btn_no_send_msg).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void highRatingOpensTheStore() {
        Dialog dialog = pick(R.id.star3);
        assertStars(dialog, 3);

        // The store is added only after the star tap, on the same activity that pick started.
        MainActivity activity = controller.get();
        addStore(activity);
        dialog.findViewById(R.id.btn_send_msg1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
