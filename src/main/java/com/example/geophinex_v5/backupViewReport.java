/*
 * Shows one stored survey, chosen by the "s_no" extra, and lets the menu ask a report server to
 * build a report from it and then download the result. onCreate fills the views from the database,
 * then reads them back to build the request url. run_request sends that url with OkHttp and, on a
 * long enough reply, stores file_status 1 and sets download_en. StartDownloading then derives the
 * file path from H_Range and the client name and hands it to DownloadManager. The fields url,
 * H_Range, zip_file_name, file_status and download_en carry state between these steps, so requests
 * and downloads depend on onCreate having loaded a row.
 */
package com.example.geophinex_v5;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class backupViewReport extends AppCompatActivity {
    DataBaseHelper mydb;
    ProgressBar progress;
    TextView   id;
    TextView   time_stamp;
    TextView   min;
    TextView   max;
    TextView   tbhd;
    TextView   location;
    EditText client_name;
    EditText notes;
    EditText h_range;
    String zip_file_name;
    String H_Range;
    /**
     * 0 means no report has been produced for this survey yet, 1 means one is ready on the server;
     * loaded from the row's file_status column.
     */
    int file_status = 0;
    String url = "";

    /**
     * Set only by a successful run_request, letting download proceed even though file_status is
     * reset to 0 in memory.
     */
    public Boolean download_en = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_view_report);
        mydb = new DataBaseHelper(this);
        progress = findViewById(R.id.progressBar2);
        progress.setVisibility(View.GONE);
        id         = findViewById(R.id.id1);
        time_stamp = findViewById(R.id.timeStamp1);
        min        = findViewById(R.id.min_depth1);
        max        = findViewById(R.id.max_depth1);
        tbhd       = findViewById(R.id.tbhd1);
        location   = findViewById(R.id.geolocation1);
        client_name= findViewById(R.id.name1);
        notes      = findViewById(R.id.notes1);
        h_range = findViewById(R.id.h_range_m);


        // The launching intent must carry "s_no", the table's autoincrement key rather than the id
        // column.
        String s_no = getIntent().getStringExtra("s_no").toString();

        // Must run before the field reads below, because the request URL is built from the values
        // viewData fills in; an s_no that is not stored leaves only the "Nothing found" dialog.
        if (!viewData(s_no)) return;

        // Opens a maps search for the displayed location text in whatever app handles ACTION_VIEW
        // for that https link.
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url="https://www.google.com/maps/search/?api=1&query="+ location.getText().toString();
                Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);

            }
        });
        // Client Name
        String C_Name = client_name.getText().toString();
        // Kept raw here; StartDownloading swaps spaces for underscores when it builds the zip
        // name.
        zip_file_name = client_name.getText().toString();
        // H Range
        H_Range = h_range.getText().toString();
        // Site Name
        String S_Name = notes.getText().toString();
        // Location
        String Location = location.getText().toString();
        // Depth
        String Depth = max.getText().toString();
        // Latitude; empty when the location has no comma
        String lat = Location.substring(0,Math.max(Location.indexOf(','),0));
        // Longitude
        String lon = Location.substring(Location.indexOf(',')+1);

        // An empty h_range selects the plain report endpoint, otherwise the 3D endpoint with
        // h_range appended; StartDownloading and DownloadReport use the same test to pick pdf or
        // zip.
        if(H_Range.equals("")) {
            // Host comes from the "server" preference with a fixed fallback, on port 1880. For a
            // location "12.5,77.6" the comma is at index 4, so lat is "12.5" and lon is "77.6";
            // with no comma lat is empty and lon is the whole text. Uri.encode percent-encodes
            // each value.
            url = "http://" + getSharedPreferences("settings", MODE_PRIVATE).getString("server", "203.0.113.10") + ":1880/req?s_name=" + Uri.encode(S_Name) + "&c_name=" + Uri.encode(C_Name) + "&depth=" + Uri.encode(Depth) + "&place=Client&lat=" + Uri.encode(lat) + "&lon=" + Uri.encode(lon);
        }
        else{
            // Same query as the plain endpoint, with h_range added as the last parameter.
            url = "http://" + getSharedPreferences("settings", MODE_PRIVATE).getString("server", "203.0.113.10") + ":1880/WD_3D_MF?s_name=" + Uri.encode(S_Name) + "&c_name=" + Uri.encode(C_Name) + "&depth=" + Uri.encode(Depth) + "&place=Client&lat=" + Uri.encode(lat) + "&lon=" + Uri.encode(lon)+"&h_range="+ Uri.encode(H_Range);
        }
    }

    public void update_file_status(){
        // Writes the in-memory status to every row whose id equals the one shown, which may
        // include rows other than the one opened by s_no.
        mydb.update_file_status(id.getText().toString(),Integer.toString(file_status));
    }
    public boolean viewData(String item) {
        Cursor res = mydb.getData(item);
        // Nothing is filled in for an unknown s_no, and false makes onCreate stop before the url
        // is built.
        if (res.getCount() == 0) {
            showMessage("Error","Nothing found");
            res.close();
            return false;
        }
        res.moveToPosition(0);
        // Positions follow the table's column order, 1 for id through 10 for file_status, with
        // client_name at 6 and location at 7.
        id.setText(res.getString(1).toString());
        time_stamp.setText(res.getString(2).toString());
        min.setText(res.getString(3).toString());
        max.setText(res.getString(4).toString());
        tbhd.setText(res.getString(5).toString());
        location.setText(res.getString(7).toString());
        client_name.setText(res.getString(6).toString());
        notes.setText(res.getString(8).toString());
        h_range.setText(res.getString(9).toString());
        // Integer.parseInt throws on text that is not a whole number; rows made by insertData hold
        // "0".
        file_status = Integer.parseInt(res.getString(10).toString());
        // Writes the just-read status straight back, to the rows found by id.
        update_file_status();
        res.close();
        return true;
    }

    public void AddData() {
        // Inserts the displayed values as a new row, which gets a fresh s_no and status "0"
        // instead of this row's status.
        boolean isInserted = mydb.insertData(id.getText().toString(),
                time_stamp.getText().toString(),
                min.getText().toString(),
                max.getText().toString(),
                tbhd.getText().toString(),
                client_name.getText().toString(),
                location.getText().toString(),
                notes.getText().toString(),
                h_range.getText().toString());
        if(isInserted == true) {
            Toast.makeText(this,"Data Inserted",Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this,"Data not Inserted",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.bkp_report_menu,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.control:
                Toast.makeText(backupViewReport.this, "Control Activity" , Toast.LENGTH_SHORT).show();
                startActivity( new Intent(backupViewReport.this,py_req.class));
                break;
            case R.id.upload:

                try {
                    // A status of 1 means the report already exists, so no new request is sent.
                    if(file_status == 0) {
                        run_request();
                    }
                    else{
                        Toast.makeText(backupViewReport.this, "File Existed", Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                break;
            case R.id.download:
                // Allowed after a successful request in this session or when the stored status was
                // already 1.
                if(download_en || file_status == 1){
                    StartDownloading();
                }
                else{
                    Toast.makeText(backupViewReport.this, "Request Failed", Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.backup:
                startActivity( new Intent(backupViewReport.this,backup.class));
                break;

            case R.id.report:
                startActivity( new Intent(backupViewReport.this,report.class));
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    public void showMessage(String title,String Message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(title);
        builder.setMessage(Message);
        builder.show();
    }
    public void StartDownloading() {
        String tempTitle;
        String url;
        // An empty h_range means a pdf at a fixed path on the server's default port; otherwise a
        // zip named after the client. For client "North Field" the server file is
        // "North_Field.zip", saved locally as "North_Field_profile.zip".
        if(H_Range.equals(""))  {
            tempTitle = "profile.pdf";
            url = "http://" + getSharedPreferences("settings", MODE_PRIVATE).getString("server", "203.0.113.10") + "/GeoPhinex/profile.pdf";
        }
        else{
            // Replacing in the field keeps repeat taps harmless, since a name with no spaces is
            // unchanged.
            zip_file_name = zip_file_name.replace(" ","_");
            tempTitle = zip_file_name + "_profile.zip";
            url = "http://" + getSharedPreferences("settings", MODE_PRIVATE).getString("server", "203.0.113.10") + "/GeoPhinex/wd_3D_MF/"+zip_file_name+".zip";
        }
        DownloadReport(url,tempTitle);

    }
    public void DownloadReport(String url, String tempTitle) {
        DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url));
        request.setTitle(tempTitle);
        // Media scanning and the completion notification are requested here only on API level 11
        // and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        // The title is also the file name in the public Downloads folder.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, tempTitle);
        DownloadManager manager=(DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

        // The same H_Range test as StartDownloading keeps the MIME type matched to the pdf or zip
        // chosen there.
        if(H_Range.equals("")) {
            request.setMimeType("application/pdf");
        }
        else{
            request.setMimeType("application/zip");
        }
        request.allowScanningByMediaScanner();
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // Enqueuing returns at once; the system service performs the transfer.
        manager.enqueue(request);
    }

    void run_request() throws IOException {
        // A new client per request; enqueue runs the call on OkHttp's own threads and reports back
        // through the callback.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Callbacks run off the main thread; toasts must be shown on it
                backupViewReport.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(backupViewReport.this, "Failed to call the URL", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // A non-success status only closes the response, with no message or state change.
                if (response.isSuccessful()) {
                    // The body is read here, off the main thread, and kept final so the UI
                    // runnable can use it.
                    final String res = response.body().string();
                    backupViewReport.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Integer res_len = res.length();
                            Log.d("dbg",res_len.toString());
                            // A reply longer than five characters counts as a ready report; a body
                            // of "error" has length 5 and takes the error branch.
                            if(res_len>5){
                                Toast.makeText(backupViewReport.this, "Report File Ready", Toast.LENGTH_SHORT).show();
                                file_status = 1;

                                // Persists status 1 to the rows with this id, so reopening the
                                // survey enables download without a new request.
                                update_file_status();
                                download_en = true;
                            }
                            else{
                                Toast.makeText(backupViewReport.this, "Error on Request; Some parameter missing", Toast.LENGTH_SHORT).show();
                                file_status = 0;
                                update_file_status();
                                download_en = false;
                            }
                            // Runs after either branch, so the in-memory status is 0 again and a
                            // later upload tap sends another request; download_en and the database
                            // keep the outcome.
                            file_status = 0;

                        }
                    });
                }
                // Releases the connection on both the success and non-success paths.
                response.close();
            }
        });
    }

}
