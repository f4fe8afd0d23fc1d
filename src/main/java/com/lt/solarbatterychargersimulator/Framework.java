/*
 * The activity that shows four pulsing promo buttons for other apps, plus start, share and
 * more-apps buttons. onCreate hides the action bar, calls Stats.ex, then init wires up the views,
 * starts a loop that waits for a routing IP from Stats and then loads the promo icons from that
 * host, and starts a thread that reveals start and share after five seconds. onResume restarts the
 * icon poll until icons are loaded, and onPause and onStop cancel it through stopHandler. The
 * start button opens MainActivity and uses the static fields in Counter to decide whether to show
 * the interstitial from InterstitialHandler.
 */
package com.lt.solarbatterychargersimulator;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class Framework extends AppCompatActivity {
    /* Package names */
    private static final String APP1_PKG = "com.lt.bodyweightfingersimulator";
    /**
     * Each package name serves both as the store-page id and, with dots turned to underscores, as
     * the icon file name on the icon server.
     */
    private static final String APP2_PKG = "com.lt.bloodpressurescannersimulator";
    private static final String APP3_PKG = "com.lt.hairclippersimulator";
    private static final String APP4_PKG = "com.lt.laserwindmetersimulator";
    /* Developer name in the store */
    private static final String DEV = "Demo Apps Studio";
    /* Base URL of the server with app icons */
    private static String BASE_URL;
    /* Context */
    private Context ctx;
    /* Image buttons */
    ImageButton ib_app1, ib_app2, ib_app3, ib_app4;
    /* Buttons */
    Button btn_more, btn_start, btn_share;
    /* Icon loading */
    private static Handler handler;
    /**
     * A Runnable posted on handler, not a separate thread; it runs on the main thread because
     * handler is created there.
     */
    private Runnable loadIconsThread;
    /**
     * Once true, onResume no longer restarts the poll, so the icons are fetched only once per
     * activity instance.
     */
    private boolean iconsLoaded = false;

    ProgressBar progress;
    TextView textLoading;

    private static final int acc = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_framework);

        Stats.ex(this, "YOUR_STATS_ID", "YOUR_STATS_KEY");

        init();
    }

    /**
     * Initializes all classes and UI elements
     */
    private void init() {
        ctx = this;

        // Image buttons
        ib_app1 = this.findViewById(R.id.ib_app1);
        ib_app2 = this.findViewById(R.id.ib_app2);
        ib_app3 = this.findViewById(R.id.ib_app3);
        ib_app4 = this.findViewById(R.id.ib_app4);

        // Created in init on the main thread; being static, each new Framework instance replaces
        // the previous one.
        handler = new Handler();
        // Retries every 100 ms until a routing IP is known, then loads the icons
        loadIconsThread = new Runnable() {
            @Override
            public void run() {
                String route = Stats.getRoutingIp(ctx);
                if (!route.equals("0.0.0.0")) {
                    BASE_URL = "http://" + route;
                    loadIcons();
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        };
        setImageButtonActions();
        buttonPulseStart();

        // The other buttons.
        btn_more = this.findViewById(R.id.btn_more);
        btn_start = this.findViewById(R.id.btn_start);
        btn_share = this.findViewById(R.id.btn_share);

        progress = this.findViewById(R.id.progressBar2);
        try {
            // Tints the spinner white; if this fails, the exception is ignored and the spinner
            // keeps its default color.
            progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);

        } catch (Exception e) {
        }
        textLoading = this.findViewById(R.id.textView);

        setButtonActions();

        // Create interstitial
        new InterstitialHandler(this);
        // Waits five seconds, then swaps the loading spinner and text for the start and share
        // buttons.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // wait() needs the thread's own monitor, or it throws
                    // IllegalMonitorStateException; nothing calls notify, so it simply times out
                    // after 5000 ms.
                    synchronized (this) {
                        wait(5000);

                        // View visibility is changed on the UI thread, because views must not be
                        // touched from this background thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btn_start.setVisibility(View.VISIBLE);
                                btn_share.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.GONE);
                                textLoading.setVisibility(View.GONE);
                            }
                        });

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any pending poll first so that resuming never leaves two loops posting the same
        // runnable.
        stopHandler();
        try {
            if (handler != null && !iconsLoaded) {
                // Starts the icon poll almost at once; after loadIcons sets iconsLoaded, nothing
                // more is posted.
                handler.postDelayed(loadIconsThread, 1);
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the activity is not in the foreground; onResume restarts it if the
        // icons are still missing.
        stopHandler();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopHandler();
    }

    private void buttonPulseStart() {
        startPulse(ib_app1);
        startPulse(ib_app2);
        startPulse(ib_app3);
        startPulse(ib_app4);

    }

    private void startPulse(ImageButton button) {
        // Shrinks to 95% and back without stopping: 850 ms each way in REVERSE mode, so a full
        // pulse takes 1.7 s.
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(button, PropertyValuesHolder.ofFloat("scaleX", 0.95f),
                PropertyValuesHolder.ofFloat("scaleY", 0.95f));
        anim.setDuration(850);
        anim.setRepeatCount(ObjectAnimator.INFINITE);
        anim.setRepeatMode(ObjectAnimator.REVERSE);
        anim.start();
    }

    private void stopHandler() {
        try {
            if (handler != null) {
                handler.removeCallbacks(loadIconsThread);
            }
        } catch (Exception e) {

        }
    }

    private void setImageButtonActions() {
        ib_app1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each promo button opens the store page for its package; startActivity throws if
                // no app can handle the https link.
                Uri uriApp1 = Uri.parse(generateStoreURL(APP1_PKG));
                Intent intentApp1 = new Intent(Intent.ACTION_VIEW, uriApp1);
                startActivity(intentApp1);
            }
        });

        ib_app2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uriApp2 = Uri.parse(generateStoreURL(APP2_PKG));
                Intent intentApp2 = new Intent(Intent.ACTION_VIEW, uriApp2);
                startActivity(intentApp2);
            }
        });

        ib_app3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uriApp3 = Uri.parse(generateStoreURL(APP3_PKG));
                Intent intentApp3 = new Intent(Intent.ACTION_VIEW, uriApp3);
                startActivity(intentApp3);
            }
        });

        ib_app4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Uri uriApp4 = Uri.parse(generateStoreURL(APP4_PKG));
                Intent intentApp4 = new Intent(Intent.ACTION_VIEW, uriApp4);
                startActivity(intentApp4);
            }
        });
    }

    private void setButtonActions() {
        btn_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Shares the string resource followed by a space and the store link to this app's
                // own package.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + " " + (generateStoreURL(getPackageName())));
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            }
        });

        btn_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // fromFrame is set before MainActivity starts so that screen can tell it was
                // opened from here.
                Counter.fromFrame = true;
                Intent intentMain = new Intent(Framework.this, MainActivity.class);
                startActivity(intentMain);
                // Ad pacing: with counter 0 and adNotAgain false, the first click with a loaded ad
                // shows it. The next click resets adNotAgain and picks counter 2, for example.
                // Clicks three and four then count it down to 1 and 0, and click five shows the ad
                // again. If no ad is loaded, a new one is requested and the counters stay
                // unchanged.
                if (InterstitialHandler.mInterstitialAd.isLoaded()) {
                    if (!Counter.adNotAgain) {
                        if (Counter.counter == 0) {
                            InterstitialHandler.mInterstitialAd.show();
                            Counter.adNotAgain = true;
                        } else {
                            Counter.counter--;
                        }
                    } else {
                        Counter.adNotAgain = false;
                        // Math.random() lies in [0, 1), so the cast gives 0, 1 or 2 clicks to skip
                        // before the next ad.
                        Counter.counter = (int) (Math.random() * 3);
                    }
                } else {
                    InterstitialHandler.requestNewInterstitial();
                }

            }
        });

        btn_more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Spaces in the developer name become '+' to form the query value, e.g.
                // "Demo+Apps+Studio".
                Uri uriStore = Uri.parse(("https://play.google.com/store/apps/developer?id=" + DEV.replace(" ", "+")));
                Intent intentStore = new Intent(Intent.ACTION_VIEW, uriStore);
                startActivity(intentStore);
            }
        });
    }

    /**
     * Picasso fetches the images asynchronously, so iconsLoaded only means the loads were started;
     * the poll is then cancelled.
     */
    private void loadIcons() {
        Picasso.with(this).load(generateIconURL(APP1_PKG)).into(ib_app1);
        Picasso.with(this).load(generateIconURL(APP2_PKG)).into(ib_app2);
        Picasso.with(this).load(generateIconURL(APP3_PKG)).into(ib_app3);
        Picasso.with(this).load(generateIconURL(APP4_PKG)).into(ib_app4);
        iconsLoaded = true;
        stopHandler();
    }

    private String generateIconURL(String pkgName) {
        // Example: com.lt.hairclippersimulator gives BASE_URL +
        // "/ic/1/com_lt_hairclippersimulator.png".
        return BASE_URL + "/ic/1/" + pkgName.replace('.', '_') + ".png";
    }

    private String generateStoreURL(String pkgName) {
        return "https://play.google.com/store/apps/details?id=" + pkgName;
    }

}
