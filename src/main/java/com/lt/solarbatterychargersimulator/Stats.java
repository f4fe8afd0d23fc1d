/*
 * Sends a code string in a background POST to a host chosen by weight from a downloaded route
 * list. ex starts a task only when none is held in the static field, appends " 1" to the code
 * after the first recorded start, adds ".php" to the URL and runs the task from the constructor.
 * doInBackground refreshes the route list from ROUTE_SERVER when more than seven days have passed
 * since the last check, keeping lines whose first field passes validateIP. getRoutingIp then picks
 * a host once per process and the code is posted as form field "code". reEx clears the held task
 * so that a new one runs.
 */
package com.lt.solarbatterychargersimulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

public class Stats extends AsyncTask<String, Void, Void> {

    private final static String ROUTE_SERVER = "203.0.113.10";
    private static final long DAYS_BETWEEN_CHECKS = 7;
    private static String stat_url;
    private static Stats statistic;
    private static String CURRENT_ROUTE = "0.0.0.0";
    private Context ctx;
    /**
     * Keeps getRoutingIp from choosing a route before doInBackground has finished its refresh
     * step.
     */
    private static boolean routeCheckCompleted = false;
    private static String code;

    /**
     * execute() is called right away, so constructing the object starts the network work;
     * AsyncTask requires this to happen on the main thread.
     */
    private Stats(Context ctx, String code_, String url_) {

        this.ctx = ctx;
        code = code_;
        stat_url = url_;
        this.execute(code);
    }

    public static void ex(Context ctx, String code_, String url_) {
        if (statistic == null) {
            SharedPreferences stats_first_start = ctx.getSharedPreferences("StatsFirstStart", Context.MODE_PRIVATE);

            // Only the first run records the flag; every later run adds " 1" to the code, so "abc"
            // becomes "abc 1".
            if (stats_first_start.getBoolean("first_start", true)) {
                stats_first_start.edit().putBoolean("first_start", false).apply();
            } else {
                code_ += " 1";
            }

            url_ = url_ + ".php";
            statistic = new Stats(ctx, code_, url_);
        }
    }

    public static void reEx(Context ctx, String code_, String url_) {
        if (statistic != null) statistic = null;
        ex(ctx, code_, url_);
    }

    @Override
    protected Void doInBackground(String... params) {

        String code = params[0];
        HttpURLConnection conRoute = null;
        HttpURLConnection con = null;

        try {

            SharedPreferences sf = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
            // A missing timestamp reads as 0, so the first run always downloads routes; the
            // interval is 7 × 86,400,000 = 604,800,000 ms.
            long lastCheck = sf.getLong("stats_last_check", 0);
            long currentUnixTimestamp = System.currentTimeMillis();

            // We update the routes once a week.
            if (lastCheck < (currentUnixTimestamp - (DAYS_BETWEEN_CHECKS * DateUtils.DAY_IN_MILLIS))) {
                // We need to update the routes.
                conRoute = (HttpURLConnection) new URL("http://" + ROUTE_SERVER + "/routes.txt").openConnection();
                conRoute.setDoOutput(false);

                // Read the response
                conRoute.setDoInput(true);
                conRoute.connect();
                InputStreamReader isr = new InputStreamReader(conRoute.getInputStream());
                BufferedReader br = new BufferedReader(isr);
                String inputLine;
                SharedPreferences.Editor editor = sf.edit();
                int count = 0;
                while ((inputLine = br.readLine()) != null) {

                    // Each line is expected as "ip weight"; only the IP is checked here, and the
                    // weight is parsed in getRoutingIp.
                    String[] routeParts = inputLine.split(" ");
                    if (validateIP(routeParts[0])) {

                        editor.putString("stats_available_routes_" + count, inputLine).apply();
                        count++;
                    }
                }
                // The count is stored only when at least one line is valid, so an empty download
                // keeps the previous count.
                if (count > 0) {
                    editor.putInt("stats_routes_amount", count).apply();
                }

                isr.close();
                br.close();
                conRoute.disconnect();

                // The timestamp is written only after a complete read; an exception skips it, so
                // the next run tries again.
                editor.putLong("stats_last_check", currentUnixTimestamp).apply();
            }

            routeCheckCompleted = true;
            getRoutingIp(ctx);

            stat_url = "http://" + CURRENT_ROUTE + "/u/" + stat_url;

            con = (HttpURLConnection) new URL(stat_url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);

            OutputStream output_stream = con.getOutputStream();
            BufferedWriter buffered_writer = new BufferedWriter(new OutputStreamWriter(output_stream, "UTF-8"));

            // Builds a URL-encoded form body, for example code "abc 1" becomes "code=abc+1".
            String send_data = URLEncoder.encode("code", "UTF-8") + "=" + URLEncoder.encode(code, "UTF-8");

            buffered_writer.write(send_data);
            buffered_writer.flush();
            buffered_writer.close();
            output_stream.close();
            // Opening the input stream completes the request; the response body is discarded.
            InputStream inputStream = con.getInputStream();
            inputStream.close();
            con.disconnect();
        } catch (Exception e) {
        } finally {
            // Disconnects again in case an exception skipped the earlier disconnects.
            if (conRoute != null) conRoute.disconnect();
            if (con != null) con.disconnect();
        }
        return null;
    }

    // This is kind of "complicated" because we want to randomize the IP, but also respect its weighting.
    // First, we create a distribution (we spread out all the routes based on its weight).
    // After that, we pick a random number, and select the route afterwards based on the distribution.
    public static String getRoutingIp(Context context) {

        // If we already assigned an IP-address to this device, we don't need to check again.
        if (CURRENT_ROUTE.equals("0.0.0.0") && routeCheckCompleted) {

            // Builds cumulative weights from the stored routes. With A weight 3 and B weight 1,
            // the distribution is [3,4] and the range is 4; a random 3 passes index 0 (3 >= 3) and
            // stops at index 1, so B is chosen, while 0 to 2 choose A.
            SharedPreferences sf = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            int savedRoutesAmount = sf.getInt("stats_routes_amount", 0);
            ArrayList<String> routeList = new ArrayList<String>();
            ArrayList<Integer> distribution = new ArrayList<Integer>();
            Integer range = 0;
            String currentIp;
            Integer currentWeighting;
            String routeResponseData;
            for (int i = 0; i < savedRoutesAmount; i++) {

                routeResponseData = sf.getString("stats_available_routes_" + i, "0.0.0.0");

                String[] routeParts = routeResponseData.split(" ");
                currentIp = routeParts[0];
                // parseInt throws on a missing or non-numeric weight, and the exception propagates
                // to the caller.
                currentWeighting = Integer.parseInt(routeParts[1]);

                if (validateIP(currentIp)) {
                    // The IP is valid.
                    routeList.add(routeParts[0]);
                    if (i == 0) distribution.add(currentWeighting);
                    else
                        distribution.add(distribution.get(i - 1) + currentWeighting);

                    // Calculate the range.
                    range += currentWeighting;
                }
            }

            // Pick a random route.
            if (range > 0) {

                Random rand = new Random();
                Integer randomNumber = rand.nextInt(range);
                int i = -1, currentMaxRange = -1;
                while (randomNumber >= currentMaxRange) {
                    ++i;
                    currentMaxRange = distribution.get(i);
                }
                CURRENT_ROUTE = routeList.get(i);
            } else {
                // We had no valid route data.
                CURRENT_ROUTE = ROUTE_SERVER;
            }
        }
        return CURRENT_ROUTE;
    }

    // Validate an IP address.
    private static boolean validateIP(String ip) {

        String PATTERN = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
        return ip.matches(PATTERN);
    }
}
