/*
 * Binds nine EditTexts from activity_report in onCreate. When Save is pressed, it hands their
 * current text as strings to insertData and shows a toast for the boolean that call returns.
 */
package com.example.geophinex_v5;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Form for one new survey; Save stores it through DataBaseHelper.insertData.
 */
public class report extends AppCompatActivity {
    DataBaseHelper mydb;
    EditText id;
    EditText time_stamp;
    EditText min;
    EditText max;
    EditText tbhd;
    EditText client_name;
    EditText location;
    EditText notes;
    EditText h_range;
    Button btn_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        mydb = new DataBaseHelper(this);
        // These fields stay null until the lookups run, so AddData works only after onCreate.
        id          = findViewById(R.id.id);
        time_stamp  = findViewById(R.id.timeStamp);
        min         = findViewById(R.id.min_depth);
        max         = findViewById(R.id.max_depth);
        tbhd        = findViewById(R.id.tbhd);
        client_name = findViewById(R.id.name);
        location    = findViewById(R.id.geolocation);
        notes       = findViewById(R.id.notes);
        h_range     = findViewById(R.id.h_range);
        btn_save    = findViewById(R.id.btn_save);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddData();
            }
        });
    }

    /**
     * No field is checked or trimmed, so an empty box goes in as an empty string. The argument
     * order must match insertData's parameters, which ScreensTest.reportSavesSurvey checks against
     * stored columns 1 to 9.
     */
    public void AddData() {
        boolean isInserted = mydb.insertData(id.getText().toString(),
                time_stamp.getText().toString(),
                min.getText().toString(),
                max.getText().toString(),
                tbhd.getText().toString(),
                client_name.getText().toString(),
                location.getText().toString(),
                notes.getText().toString(),
                h_range.getText().toString());
        // The form is left filled in, so pressing Save again calls insertData with the same
        // values.
        if(isInserted == true) {
            Toast.makeText(this,"Data Inserted",Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this,"Data not Inserted",Toast.LENGTH_LONG).show();
        }
    }
}
