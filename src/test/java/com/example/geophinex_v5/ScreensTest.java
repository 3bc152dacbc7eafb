/*
 * Robolectric tests of the screens that need no network. Rows go in through store, and
 * backupViewReport is opened through view with an s_no extra. Each test then checks toasts,
 * started intents, list contents or dialogs. NetworkTest reuses SURVEY, store and view.
 */
package com.example.geophinex_v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * In insertData's parameter order: id, timestamp, min depth, max depth, tbhd, client name,
     * location, notes, h_range. Location is "lat,lon", and the empty h_range makes NetworkTest's
     * upload use /req.
     */
    static final String[] SURVEY = {"S1", "2026-12-16 10:00", "1", "40", "3", "Acme Ltd", "12.5,77.1", "Site A", ""};

    /**
     * Expects nine fields, matching insertData's arguments; fewer throw
     * ArrayIndexOutOfBoundsException, and the insert result is not checked.
     */
    static void store(String... fields) {
        new DataBaseHelper(RuntimeEnvironment.getApplication()).insertData(fields[0], fields[1],
                fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], fields[8]);
    }

    /**
     * The tests rely on the first stored row getting s_no "1" and the next "2".
     */
    static backupViewReport view(String sNo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), backupViewReport.class).putExtra("s_no", sNo);
        // setup takes the activity through create, start and resume, so the row is already shown
        // when it returns.
        return Robolectric.buildActivity(backupViewReport.class, intent).setup().get();
    }

    static String started(Activity activity) {
        // Each call takes the next intent off the shadow's queue, so successive calls return
        // successive starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void reportSavesSurvey() {
        report form = Robolectric.buildActivity(report.class).setup().get();
        int[] fields = {R.id.id, R.id.timeStamp, R.id.min_depth, R.id.max_depth, R.id.tbhd, R.id.name,
                R.id.geolocation, R.id.notes, R.id.h_range};
        for (int i = 0; i < fields.length; i++) ((EditText) form.findViewById(fields[i])).setText(SURVEY[i]);
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("Data Inserted", ShadowToast.getTextOfLatestToast());
        Cursor res = new DataBaseHelper(form).getAllData();
        assertTrue(res.moveToFirst());
        // Column 0 is s_no, so input field i lands in column i + 1, and the status in column 10
        // starts at "0".
        for (int i = 0; i < SURVEY.length; i++) assertEquals(SURVEY[i], res.getString(i + 1));
        assertEquals("0", res.getString(10));
        res.close();
    }

    @Test
    public void backupListsSurveysAndOpensTheTappedOne() {
        store(SURVEY);
        store("S2", "t2", "2", "50", "4", "Beta", "1,2", "Site B", "10");
        backup list = Robolectric.buildActivity(backup.class).setup().get();
        ListView listView = list.findViewById(R.id.listView);
        assertEquals(2, listView.getAdapter().getCount());
        assertTrue(listView.getAdapter().getItem(1).toString().contains("Beta"));
        // Position 1 is the second row, so its s_no "2" must travel as the extra.
        shadowOf(listView).performItemClick(1);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(backupViewReport.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("s_no"));
    }

    @Test
    public void viewShowsStoredFieldsAndLocationOpensMap() {
        store(SURVEY);
        backupViewReport screen = view("1");
        int[] fields = {R.id.id1, R.id.timeStamp1, R.id.min_depth1, R.id.max_depth1, R.id.tbhd1, R.id.name1,
                R.id.geolocation1, R.id.notes1, R.id.h_range_m};
        // Each stored field comes back unchanged in the view whose id matches its input id, and
        // h_range_m shows the empty h_range.
        for (int i = 0; i < fields.length; i++)
            assertEquals(SURVEY[i], ((TextView) screen.findViewById(fields[i])).getText().toString());
        screen.findViewById(R.id.geolocation1).performClick();
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The location text becomes the query of a maps search URL.
        assertEquals(Uri.parse("https://www.google.com/maps/search/?api=1&query=12.5,77.1"), map.getData());
        store("S2", "t2", "2", "50", "4", "Beta", "12.5 77.1", "Site B", "");
        // A location with no comma is still shown as stored.
        assertEquals("12.5 77.1", ((TextView) view("2").findViewById(R.id.geolocation1)).getText().toString());
    }

    @Test
    public void unknownSurveyShowsNothingFound() {
        // No row has s_no "99", so the screen shows an error dialog instead of fields.
        view("99");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Nothing found", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void menusOpenTheScreens() {
        py_req control = Robolectric.buildActivity(py_req.class).setup().get();
        shadowOf(control).clickMenuItem(R.id.backup);
        assertEquals(backup.class.getName(), started(control));
        shadowOf(control).clickMenuItem(R.id.report);
        assertEquals(report.class.getName(), started(control));
        shadowOf(control).clickMenuItem(R.id.location);
        // The location and control items on py_req are checked only for their toasts.
        assertEquals("Location Activity", ShadowToast.getTextOfLatestToast());
        shadowOf(control).clickMenuItem(R.id.control);
        assertEquals("Control Activity", ShadowToast.getTextOfLatestToast());
        store(SURVEY);
        backupViewReport screen = view("1");
        shadowOf(screen).clickMenuItem(R.id.control);
        assertEquals(py_req.class.getName(), started(screen));
        shadowOf(screen).clickMenuItem(R.id.backup);
        assertEquals(backup.class.getName(), started(screen));
        shadowOf(screen).clickMenuItem(R.id.report);
        assertEquals(report.class.getName(), started(screen));
    }

    @Test
    public void backPressedTwiceWithinThreeSecondsCloses() {
        py_req control = Robolectric.buildActivity(py_req.class).setup().get();
        control.onBackPressed();
        assertEquals("Press Back again to Exit.", ShadowToast.getTextOfLatestToast());
        // Three seconds pass, so the next press counts as a first press again and only shows the
        // toast. The press after it, within the window, finishes the activity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        control.onBackPressed();
        assertFalse(control.isFinishing());
        control.onBackPressed();
        assertTrue(control.isFinishing());
    }
}
