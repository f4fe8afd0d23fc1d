/*
 * Robolectric tests of the app's network jobs against a StubServer: each test starts a fresh
 * server on a free loopback port and points http.proxyPort at it, so the server records each
 * request it gets in a queue along with the host it was meant for. Stats keeps its state in static
 * fields, so resetStats rewrites them by reflection before each test. next waits up to ten seconds
 * for each request, skips icon downloads and returns requests in arrival order, so the assertions
 * follow the order in which the app sends them.
 */
package com.lt.solarbatterychargersimulator;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that reach the app's servers, here the stand-in in stubs/server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServersTest {

    private StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        // Each test gets a new port, so the property is rewritten every time.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        resetStats(false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stats keeps its state in static fields, which live on between tests. */
    private static void resetStats(boolean routeCheckCompleted) throws Exception {
        // Each row is a field name and the value written into it; the fields are static, hence the
        // null target in set.
        Object[][] values = {{"statistic", null}, {"CURRENT_ROUTE", "0.0.0.0"}, {"routeCheckCompleted", routeCheckCompleted}};
        for (Object[] value : values) {
            Field field = Stats.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(null, value[1]);
        }
    }

    /** The next request other than an icon's: icons load whenever the launch screen learns the route. */
    private StubServer.Request next() throws InterruptedException {
        StubServer.Request request;
        // poll gives null after ten seconds without a request, which ends the loop and fails the
        // assertion below; paths under /ic/ are dropped and the next request taken.
        do request = server.requests.poll(10, TimeUnit.SECONDS);
        while (request != null && request.path.startsWith("/ic/"));
        assertTrue("a request reached the server", request != null);
        return request;
    }

    @Test
    public void statisticsFetchRoutesAndPostTheCode() throws Exception {
        Robolectric.setupActivity(Framework.class);

        // The launch first fetches the route list from the route server, then posts the statistics
        // code to one of the listed hosts, and stores the route count of 3.
        StubServer.Request routes = next();
        assertEquals("203.0.113.10", routes.host);
        assertEquals("/routes.txt", routes.path);
        StubServer.Request post = next();
        assertEquals("/u/YOUR_STATS_KEY.php", post.path);
        assertEquals("YOUR_STATS_ID", post.form.get("code"));
        assertTrue(Arrays.asList("192.0.2.10", "192.0.2.20").contains(post.host));
        assertEquals(3, context.getSharedPreferences(context.getPackageName(), 0).getInt("stats_routes_amount", 0));

        // A second report reuses the stored route instead of fetching the list again, and sends
        // the code followed by a counter, here " 1".
        Stats.reEx(context, "YOUR_STATS_ID", "YOUR_STATS_KEY");
        StubServer.Request again = next();
        assertEquals("the routes are not fetched again within a week", "/u/YOUR_STATS_KEY.php", again.path);
        assertEquals(post.host, again.host);
        assertEquals("YOUR_STATS_ID 1", again.form.get("code"));
    }

    @Test
    public void routePickSkipsWeightZeroAndFallsBackToTheRouteServer() throws Exception {
        // With routeCheckCompleted true and no stored routes, the pick falls back to the route
        // server's own address.
        resetStats(true);
        assertEquals("203.0.113.10", Stats.getRoutingIp(context));

        resetStats(true);
        context.getSharedPreferences(context.getPackageName(), 0).edit()
                .putString("stats_available_routes_0", "192.0.2.30 0")
                .putString("stats_available_routes_1", "192.0.2.40 1")
                .putInt("stats_routes_amount", 2).commit();
        assertEquals("192.0.2.40", Stats.getRoutingIp(context));
    }

    @Test
    public void promoButtonsShowTheServedIcons() throws Exception {
        Framework activity = Robolectric.setupActivity(Framework.class);
        ImageButton[] buttons = {activity.ib_app1, activity.ib_app2, activity.ib_app3, activity.ib_app4};
        int[] colours = {Color.rgb(230, 80, 60), Color.rgb(60, 120, 230), Color.rgb(60, 190, 90), Color.rgb(150, 70, 200)};
        for (int i = 0; i < buttons.length; i++) {
            Drawable icon = buttons[i].getDrawable();
            // The icons arrive asynchronously, so the loop sleeps and idles the looper until the
            // drawable is a bitmap, giving up after 200 tries, at least 10 s of wall time.
            for (int tries = 0; tries < 200 && !(icon instanceof BitmapDrawable); tries++) {
                Thread.sleep(50);
                shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
                icon = buttons[i].getDrawable();
            }
            // Pixel (24, 24) of each served icon must have the colour listed for that button, in
            // button order.
            assertEquals(colours[i], ((BitmapDrawable) icon).getBitmap().getPixel(24, 24));
        }
    }

    private Dialog rate(int star) {
        // Cleared so that reviewb shows the rating dialog and not the info message.
        CustomDialog.choosen = false;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // reviewb is called directly with a null view rather than through a button click.
        activity.reviewb(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(star).performClick();
        return dialog;
    }

    @Test
    public void sendPostsTheStarsAndTheMessage() throws Exception {
        Dialog dialog = rate(R.id.star2);
        ((EditText) dialog.findViewById(R.id.edittext)).setText(" Too dark ");
        dialog.findViewById(R.id.btn_send_msg).performClick();
        assertFalse(dialog.isShowing());

        StubServer.Request review = next();
        assertEquals("reviews.example", review.host);
        assertEquals("/u/scripts/send_review.php", review.path);
        // The review carries a fixed app id of 95, and the star count as text.
        assertEquals("95", review.form.get("app_id"));
        assertEquals("2", review.form.get("chosen_stars"));
        assertEquals("Too dark", review.form.get("msg"));
    }

    @Test
    public void ratePostsTheStarsWithoutMessage() throws Exception {
        rate(R.id.star4).findViewById(R.id.btn_send_msg1).performClick();

        StubServer.Request review = next();
        assertEquals("4", review.form.get("chosen_stars"));
        // Rating through the store button posts no msg field at all, not an empty one.
        assertFalse(review.form.containsKey("msg"));
    }
}
