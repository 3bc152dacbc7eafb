/*
 * Loads every survey row once in onCreate and turns each into a one-line label for a plain
 * ListView. It keeps the row's s_no in a list at the same index. The click listener relies on that
 * match: the tapped position picks the s_no that goes out as the intent extra.
 */
package com.example.geophinex_v5;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Lists every stored survey; tapping one opens backupViewReport with that row's s_no.
 */
public class backup extends AppCompatActivity {
    DataBaseHelper mydb;
    ListView listView;
    /**
     * Filled only in onCreate, one entry per cursor row in cursor order, so index i matches the
     * adapter's i-th label.
     */
    ArrayList<String> s_no = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        mydb = new DataBaseHelper(this);
        listView = findViewById(R.id.listView);

        // Columns by position, as in backupViewReport.viewData: 0 s_no, 1 id, 2 timestamp, 6
        // client_name.
        ArrayList<String> surveys = new ArrayList<>();
        Cursor res = mydb.getAllData();
        while (res.moveToNext()) {
            s_no.add(res.getString(0));
            // With SURVEY's values this gives "S1  Acme Ltd  " followed by its timestamp.
            surveys.add(res.getString(1) + "  " + res.getString(6) + "  " + res.getString(2));
        }
        // The adapter holds the built strings rather than the cursor, so the cursor can be closed
        // here.
        res.close();
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, surveys));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                Intent intent = new Intent(backup.this, backupViewReport.class);
                // Valid because both lists were filled in the same loop, so position and index
                // agree.
                intent.putExtra("s_no", s_no.get(position));
                startActivity(intent);
            }
        });
    }
}
