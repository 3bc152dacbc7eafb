/*
 * Lets the user fire simple HTTP requests and see the outcome: the left button targets the report
 * server's /req on port 1880, while the other three buttons and the download menu item target
 * paths on the device host, both hosts taken from the "settings" preferences. Each tap stores the
 * address in the URL field and starts a new LongOperation. That task shows the progress bar, posts
 * an empty body from a background thread, collects the reply, and on the main thread parses it as
 * JSON. Connection failures and parse failures end in distinct toasts, and the progress bar is
 * hidden after either.
 */
package com.example.geophinex_v5;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a request per button to its endpoint and shows the "status" field of the JSON reply.
 */
public class py_req extends AppCompatActivity implements View.OnClickListener {
    Button btn_left,btn_up,btn_down,btn_right;
    ProgressBar progress;
    /**
     * Overwritten by every tap; each task receives the value as its execute argument, so an
     * earlier task keeps its own address.
     */
    String URL;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.py_req);
        btn_left = findViewById(R.id.btn_left);
        btn_up = findViewById(R.id.btn_up);
        btn_down = findViewById(R.id.btn_down);
        btn_right = findViewById(R.id.btn_right);
        progress=findViewById(R.id.progressBar);
        progress.setVisibility(View.GONE);

        btn_left.setOnClickListener(this);
        btn_up.setOnClickListener(this);
        btn_down.setOnClickListener(this);
        btn_right.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_left:
                Toast.makeText(this, "Left py req", Toast.LENGTH_SHORT).show();

                // Only this button uses the "server" preference and port 1880; the others use the
                // "device" preference on the default port.
                URL = "http://" + getSharedPreferences("settings", MODE_PRIVATE).getString("server", "203.0.113.10") + ":1880/req";
                Toast.makeText(py_req.this, URL, Toast.LENGTH_SHORT).show();
                // An AsyncTask can run only once, so each tap creates a new instance.
                new LongOperation().execute(URL);
                break;

            case R.id.btn_up:
                Toast.makeText(this, "up", Toast.LENGTH_SHORT).show();
                URL = "http://" + getSharedPreferences("settings", MODE_PRIVATE).getString("device", "192.168.4.1") + "/up";
                new LongOperation().execute(URL);
                break;

            case R.id.btn_right:
                Toast.makeText(this, "right", Toast.LENGTH_SHORT).show();
                URL = "http://" + getSharedPreferences("settings", MODE_PRIVATE).getString("device", "192.168.4.1") + "/right";
                new LongOperation().execute(URL);
                break;

            case R.id.btn_down:
                Toast.makeText(this, "down", Toast.LENGTH_SHORT).show();
                URL = "http://" + getSharedPreferences("settings", MODE_PRIVATE).getString("device", "192.168.4.1") + "/down";
                new LongOperation().execute(URL);
                break;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.main_menu,menu);
        return true;
    }
    /**
     * Armed by the first back press and cleared by a delayed runnable.
     */
    private Boolean exit = false;
    @Override
    public void onBackPressed() { // exit only on a second back press within 3 seconds
        if (exit) {
            finish(); // finish activity
        } else {
            Toast.makeText(this, "Press Back again to Exit.",
                    Toast.LENGTH_SHORT).show();
            exit = true;
            // The Handler posts to the looper of the thread that creates it, here the main thread,
            // so the reset runs there 3000 ms later.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);

        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){


        switch (item.getItemId()) {
            case R.id.download:
                // Requests the device's root path; the reply goes through the same JSON status
                // handling as the buttons.
                URL = "http://" + getSharedPreferences("settings", MODE_PRIVATE).getString("device", "192.168.4.1") + "/";
                new LongOperation().execute(URL);
                break;
            case R.id.location:
                Toast.makeText(py_req.this, "Location Activity", Toast.LENGTH_SHORT).show();
                break;

            case R.id.backup:
                startActivity( new Intent(py_req.this,backup.class));
                break;
            case R.id.control:
                Toast.makeText(py_req.this, "Control Activity", Toast.LENGTH_SHORT).show();
                break;
            case R.id.report:
                startActivity( new Intent(py_req.this,report.class));
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Error and Content are written in doInBackground and read in onPostExecute, which AsyncTask
     * runs after it; a non-null Error means Content was never set.
     */
    private class LongOperation extends AsyncTask<String, Void, Void> {
        private String Error = null;
        private String Content;
        /**
         * Always empty, so every request is sent with an empty body.
         */
        String data = "";
        @Override
        protected void onPreExecute() {
            // NOTE: You can call UI Element here.

            // Show progress bar
            progress.setVisibility(View.VISIBLE);

        }

        // Call after onPreExecute method
        @Override
        protected Void doInBackground(String... urls) {
            /************ Make Post Call To Web Server ***********/
            BufferedReader reader=null;

            // Send data
            try
            {

                // Defined URL  where to send data
                URL url = new URL(urls[0]);
                // Toasts must be shown on the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(py_req.this, "do in background", Toast.LENGTH_SHORT).show();
                    }
                });
                // Send POST data request

                URLConnection conn = url.openConnection();
                // For an http address the connection is an HttpURLConnection, and enabling output
                // turns the request into a POST.
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                // Closing the writer ends the request body before the response is read.
                wr.close();

                // Get the server response

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Each line gets a trailing newline, so a one-line reply {"status":"Connected"}
                // becomes that text plus "\n", which JSONObject still parses.
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while((line = reader.readLine()) != null)
                {
                    // Append server response in string
                    sb.append(line + "\n");
                }


                // Append Server Response To Content String
                Content = sb.toString();
            }
            catch(Exception ex)
            {
                // Any failure, from a bad URL to no connection, lands here, and Content then stays
                // null; the message may be null, so the exception itself marks the error.
                Error = String.valueOf(ex);
            }
            finally
            {
                try
                {

                    // reader is still null when the failure came before the response stream was
                    // opened; the empty catch absorbs that as well as any close error.
                    reader.close();
                }

                catch(Exception ex) {}
            }
            /****************************************************/
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // NOTE: You can call UI Element here.

            if (Error != null) {
                // Every exception in the background step gives this same message.
                Toast.makeText(getApplicationContext(),"Not Connected!!!", Toast.LENGTH_SHORT).show();
            } else {

                /****************** Start Parse Response JSON Data *************/
                JSONObject jsonResponse;

                // Content is set whenever Error is null; a reply that is not a JSON object throws
                // JSONException.
                try {

                    /****** Creates a new JSONObject with name/value mappings from the JSON string. ********/
                    jsonResponse = new JSONObject(Content);

                    /* Returns the string associated with the given name  */
                    String status = jsonResponse.optString("status");
                    // optString yields "" when the key is missing, so the toast is empty in that
                    // case.
                    Toast.makeText(py_req.this, status, Toast.LENGTH_SHORT).show();
                    // Only the exact text "Connected" adds the success message; any other status
                    // is shown alone.
                    if(status.equals("Connected"))
                    {
                        Toast.makeText(getApplicationContext(),"Successfully Connected with GeoPhinex", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(),"Incorrect JSON", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }
            // Reached after both the error path and the parse path, so the bar is hidden after
            // either outcome.
            progress.setVisibility(View.GONE);
        }
    }
}
