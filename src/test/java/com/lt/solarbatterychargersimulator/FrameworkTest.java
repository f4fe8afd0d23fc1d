/*
 * Robolectric tests of the Framework launch activity: each test gets a freshly set-up activity,
 * clicks its buttons and checks either the Intent that was started or which views are visible.
 * Every button test goes through click, which performs the click and then takes the next started
 * activity from the shadow. The start test also reads static ad and Counter state, which can carry
 * over between tests, so it sets Counter.adNotAgain itself.
 */
package com.lt.solarbatterychargersimulator;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    private Framework activity;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(Framework.class);
    }

    /**
     * Returns null when the click started nothing; getNextStartedActivity also removes that
     * Intent, so a later call only sees activities started after it.
     */
    private Intent click(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchShowsStartAndShareAfterLoading() throws InterruptedException {
        // Right after setup the action bar is hidden, the progress bar shows and the start button
        // is still gone.
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_start).getVisibility());

        // The test sleeps 5.5 s of wall time and then runs whatever the main looper has queued, so
        // it relies on the loading switch having happened within that span.
        Thread.sleep(5500);
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_start).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_share).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textView).getVisibility());
    }

    @Test
    public void promoButtonsOpenTheirStorePages() {
        // The two arrays line up by index: ib_app1 must open the first package, and so on, each as
        // ACTION_VIEW on a store details URL ending in com.lt. plus that name.
        int[] ids = {R.id.ib_app1, R.id.ib_app2, R.id.ib_app3, R.id.ib_app4};
        String[] packages = {"bodyweightfingersimulator", "bloodpressurescannersimulator", "hairclippersimulator", "laserwindmetersimulator"};
        for (int i = 0; i < ids.length; i++) {
            Intent intent = click(ids[i]);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.lt." + packages[i], intent.getDataString());
        }
    }

    @Test
    public void moreOpensTheDeveloperPage() {
        Intent intent = click(R.id.btn_more);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=Demo+Apps+Studio", intent.getDataString());
    }

    @Test
    public void shareSendsTheStoreAddress() {
        Intent intent = click(R.id.btn_share);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // The shared text is the share_text string, a space, then this app's own store details
        // URL.
        assertEquals(activity.getString(R.string.share_text)
                        + " https://play.google.com/store/apps/details?id=com.lt.solarbatterychargersimulator",
                intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void startOpensTheSimulatorAndShowsTheInterstitial() {
        // Cleared first because Counter.adNotAgain is static, and the first start click is
        // expected to show the ad.
        Counter.adNotAgain = false;
        assertTrue(InterstitialHandler.mInterstitialAd.isLoaded());

        Intent intent = click(R.id.btn_start);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The InterstitialAd in use turns isLoaded false on show, so false here proves the first
        // click showed the ad, and the flag now blocks another showing.
        assertFalse("the loaded ad was shown", InterstitialHandler.mInterstitialAd.isLoaded());
        assertTrue(Counter.adNotAgain);

        // On the second click the ad must be loaded again, which the message reads as a new ad
        // having been requested.
        click(R.id.btn_start);
        assertTrue("a new ad was requested", InterstitialHandler.mInterstitialAd.isLoaded());
    }
}
