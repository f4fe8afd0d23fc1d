/*
 * A five-star rating dialog that sends the rating to a review server and, for high ratings, can
 * open the app's store page. onCreate inflates R.layout.rate and routes every star and button tap
 * to onClick. The first star tap fills that many stars and records chosen_stars. One or two stars
 * show a feedback text box with one pair of send/cancel buttons, while three to five stars hide
 * the box and show the other pair. Either send button hands app id, stars and message to
 * PostReview, which does a form-encoded HTTP POST on a background thread while the dialog
 * dismisses at once.
 */
package com.lt.solarbatterychargersimulator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CustomDialog extends Dialog implements android.view.View.OnClickListener {

    private ImageView star1, star2, star3, star4, star5;
    private EditText edit;
    private LinearLayout buttons_star1, buttons_star5;
    private Button btn_send, btn_no, btn_send1, btn_no1;
    private TextView info1;
    private View seperator;
    /**
     * Stays 0 if a send button is somehow pressed before any star; it is posted as-is.
     */
    private int chosen_stars;
    /**
     * Separate from the owning Activity; it supplies the package name and launches the store
     * intent.
     */
    private Context ctx;
    private String msg;

    /**
     * Static, so it is shared by every CustomDialog in the process; this class never sets it back
     * to false, so once any dialog records a rating, star taps in any later dialog are ignored.
     */
    public static boolean choosen = false;

    /**
     * The Activity passed to super owns the dialog window; ctx is kept only for the store-page
     * intent in onClick.
     */
    public CustomDialog(Activity a, Context ctx) {
        super(a);

        this.ctx = ctx;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or Android throws when
        // the window feature is set too late.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rate);

        // Every id looked up here must exist in R.layout.rate; a missing one leaves a null view
        // and the setOnClickListener calls below throw.
        star1 = findViewById(R.id.star1);
        star2 = findViewById(R.id.star2);
        star3 = findViewById(R.id.star3);
        star4 = findViewById(R.id.star4);
        star5 = findViewById(R.id.star5);
        edit = findViewById(R.id.edittext);
        info1 = findViewById(R.id.info1);
        seperator = findViewById(R.id.seperator);
        btn_send = findViewById(R.id.btn_send_msg);
        btn_no = findViewById(R.id.btn_no_send_msg);
        btn_send1 = findViewById(R.id.btn_send_msg1);
        btn_no1 = findViewById(R.id.btn_no_send_msg1);
        buttons_star1 = findViewById(R.id.buttons_star1);
        buttons_star5 = findViewById(R.id.buttons_star5);

        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        btn_no.setOnClickListener(this);
        btn_send1.setOnClickListener(this);
        btn_no1.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.star1:
                // For example, tapping star2 greys all five, fills star1 and star2, shows the text
                // box and sets chosen_stars to 2; a second tap does nothing because choosen is now
                // true.
                if (!choosen) {
                    greyStars();
                    // Low ratings (one or two stars) hide the high-rating button pair and show the
                    // feedback box with its own buttons.
                    buttons_star5.setVisibility(View.GONE);
                    star1.setImageResource(R.drawable.stern);
                    seperator.setVisibility(View.VISIBLE);
                    info1.setVisibility(View.VISIBLE);
                    edit.setVisibility(View.VISIBLE);
                    buttons_star1.setVisibility(View.VISIBLE);
                    choosen = true;
                    chosen_stars = 1;
                }
                break;
            case R.id.star2:

                if (!choosen) {
                    greyStars();
                    buttons_star5.setVisibility(View.GONE);

                    star1.setImageResource(R.drawable.stern);
                    star2.setImageResource(R.drawable.stern);
                    seperator.setVisibility(View.VISIBLE);
                    info1.setVisibility(View.VISIBLE);
                    edit.setVisibility(View.VISIBLE);
                    buttons_star1.setVisibility(View.VISIBLE);

                    choosen = true;
                    chosen_stars = 2;
                }

                break;
            case R.id.star3:

                if (!choosen) {
                    greyStars();
                    // Ratings of three or more hide the feedback box, so the only send option is
                    // the one that also opens the store page.
                    buttons_star1.setVisibility(View.GONE);
                    edit.setVisibility(View.GONE);

                    star1.setImageResource(R.drawable.stern);
                    star2.setImageResource(R.drawable.stern);
                    star3.setImageResource(R.drawable.stern);
                    seperator.setVisibility(View.VISIBLE);
                    info1.setVisibility(View.VISIBLE);
                    buttons_star5.setVisibility(View.VISIBLE);
                    choosen = true;
                    chosen_stars = 3;
                }

                break;
            case R.id.star4:

                if (!choosen) {

                    greyStars();
                    buttons_star1.setVisibility(View.GONE);
                    edit.setVisibility(View.GONE);


                    star1.setImageResource(R.drawable.stern);
                    star2.setImageResource(R.drawable.stern);
                    star3.setImageResource(R.drawable.stern);
                    star4.setImageResource(R.drawable.stern);

                    seperator.setVisibility(View.VISIBLE);
                    info1.setVisibility(View.VISIBLE);
                    buttons_star5.setVisibility(View.VISIBLE);
                    choosen = true;
                    chosen_stars = 4;
                }

                break;
            case R.id.star5:

                if (!choosen) {

                    greyStars();
                    buttons_star1.setVisibility(View.GONE);
                    edit.setVisibility(View.GONE);

                    star1.setImageResource(R.drawable.stern);
                    star2.setImageResource(R.drawable.stern);
                    star3.setImageResource(R.drawable.stern);
                    star4.setImageResource(R.drawable.stern);
                    star5.setImageResource(R.drawable.stern);
                    seperator.setVisibility(View.VISIBLE);
                    info1.setVisibility(View.VISIBLE);
                    buttons_star5.setVisibility(View.VISIBLE);
                    choosen = true;
                    chosen_stars = 5;
                }
                break;
            case R.id.btn_send_msg:
                // The trimmed text is sent; if it is blank, PostReview leaves the msg field out of
                // the request.
                msg = edit.getText().toString().trim();
                // The post runs as an AsyncTask, so dismiss() runs immediately and does not wait
                // for or react to the server's reply.
                postReview(95, chosen_stars, msg);
                dismiss();
                break;
            case R.id.btn_send_msg1:

                // Any exception from posting or launching the store is swallowed so that dismiss()
                // below still runs.
                try {
                    // An empty message means high ratings are posted with only app_id and
                    // chosen_stars.
                    msg = "";
                    postReview(95, chosen_stars, msg);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
                    // resolveActivity returns null when no installed app handles the market:
                    // scheme, so the launch is skipped instead of throwing
                    // ActivityNotFoundException.
                    if (i.resolveActivity(ctx.getPackageManager()) != null) {
                        ctx.startActivity(i);
                    }

                } catch (Exception e) {

                }
                dismiss();
                break;
            case R.id.btn_no_send_msg1:
                dismiss();
                break;
            case R.id.btn_no_send_msg:

                dismiss();

                break;
            default:
                break;
        }
    }

    /**
     * Resets all five stars so the filled ones set afterward in onClick show exactly the chosen
     * count.
     */
    public void greyStars() {
        star1.setImageResource(R.drawable.sterngrey);
        star2.setImageResource(R.drawable.sterngrey);
        star3.setImageResource(R.drawable.sterngrey);
        star4.setImageResource(R.drawable.sterngrey);
        star5.setImageResource(R.drawable.sterngrey);
    }

    private void postReview(int app_id, int chosen_stars, String msg) {
        new PostReview(app_id, chosen_stars, msg).execute();
    }

    /**
     * Copies the values at construction, so the background request uses the rating and message as
     * they were at the tap.
     */
    private class PostReview extends AsyncTask<Void, Void, Void> {

        int app_id;
        int chosen_stars;
        String msg;

        public PostReview(int app_id, int chosen_stars, String msg) {

            this.app_id = app_id;
            this.chosen_stars = chosen_stars;
            this.msg = msg;

        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpURLConnection con = null;
            try {
                // Plain HTTP POST; the body is written to the connection's output stream, so
                // setDoOutput(true) must precede getOutputStream.
                URL url = new URL("http://reviews.example/u/scripts/send_review.php");
                con = (HttpURLConnection) url.openConnection();

                con.setRequestMethod("POST");
                con.setDoOutput(true);
                OutputStream output_stream = con.getOutputStream();
                BufferedWriter buffered_writer = new BufferedWriter(new OutputStreamWriter(output_stream, "UTF-8"));
                // Builds an application/x-www-form-urlencoded body, e.g. app_id=95&chosen_stars=4
                // for a four-star rating.
                String send_data = URLEncoder.encode("app_id", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(app_id), "UTF-8") + "&" +
                        URLEncoder.encode("chosen_stars", "UTF-8") + "=" + URLEncoder.encode(String.valueOf(chosen_stars), "UTF-8");

                // A message is added only when it is non-null and not blank; e.g. "bad app"
                // becomes &msg=bad+app after URL encoding.
                if (msg != null && !msg.trim().equals("")) {
                    send_data += "&" + URLEncoder.encode("msg", "UTF-8") + "=" + URLEncoder.encode(msg, "UTF-8");
                }

                buffered_writer.write(send_data);
                buffered_writer.flush();
                buffered_writer.close();
                output_stream.close();

                // read the response
                int ch;
                StringBuilder sb = new StringBuilder();

                // Asking for the input stream completes the request and reads the server's reply;
                // a non-2xx status throws IOException here and skips the logging.
                Reader r = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                // Reads one character at a time until read() returns -1 at end of stream.
                while ((ch = r.read()) >= 0) {
                    sb.append((char) ch);
                }
                String received = sb.toString();

                r.close();
                con.disconnect();

                // The reply is only logged; nothing in the dialog depends on it.
                Log.d("STRING", "message: " + received);

            } catch (IOException e) {

            } finally {
                // Disconnects on both success and failure, so the earlier disconnect on the
                // success path runs a second time here.
                if (con != null) con.disconnect();
            }
            // There is no onPostExecute, so the null result is discarded.
            return null;
        }
    }
}
