/*
 * Tests the provider behind SearcherContent through the Robolectric application's ContentResolver.
 * Rows are inserted, read, updated and deleted by table URI and by row URI, and bulk inserts fill
 * in absent columns. Types follow the table and the URI kind, and unknown URIs are refused. The
 * rows helper turns a query into one string per row, so a whole table is checked with one
 * assertEquals. The assertions count on both tables starting empty.
 */
package com.selrovel.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.rensavex.dbcontrol.data.provider.SearcherContent;
import com.rensavex.dbcontrol.data.provider.SearcherContent.tblFollowerDetails;
import com.rensavex.dbcontrol.data.provider.SearcherContent.tblFollowerDetails_History;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The location store through the ContentResolver, as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class SearcherProviderTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    private static final Uri HISTORY = tblFollowerDetails_History.CONTENT_URI, FOLLOWER = tblFollowerDetails.CONTENT_URI;

    /**
     * Reads the arguments as name, value, name, value and puts every value as a String; an odd
     * count throws ArrayIndexOutOfBoundsException at pairs[i + 1].
     */
    private static ContentValues values(String... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.put(pairs[i], pairs[i + 1]);
        return v;
    }

    /** Each row of the query as "column=value" texts joined by ",", in row order. */
    private List<String> rows(Uri uri, String selection, String... args) {
        List<String> out = new ArrayList<>();
        // Ordering by _id keeps rows in insertion order, which the expected lists rely on.
        try (Cursor c = cr.query(uri, null, selection, args, "_id")) {
            while (c.moveToNext()) {
                StringBuilder b = new StringBuilder();
                // Columns follow the cursor's order, and _id and null cells are dropped. A column
                // never set vanishes, while an empty string still shows as name=, which is how the
                // bulk-insert test tells the two apart.
                for (int i = 0; i < c.getColumnCount(); i++)
                    if (c.getString(i) != null && !c.getColumnName(i).equals("_id"))
                        b.append(b.length() == 0 ? "" : ",").append(c.getColumnName(i)).append('=').append(c.getString(i));
                out.add(b.toString());
            }
        }
        return out;
    }

    @Test
    public void rowsAreInsertedQueriedUpdatedAndDeletedByTableAndById() {
        Uri first = cr.insert(HISTORY, values("subscribeId", "6.9", "Name", "79.8"));
        Uri second = cr.insert(HISTORY, values("subscribeId", "7.1", "Name", "80.0"));
        // Row ids are consecutive: the second row's id is the first's plus one.
        assertEquals(ContentUris.withAppendedId(HISTORY, ContentUris.parseId(first) + 1), second);
        assertEquals(List.of("subscribeId=6.9,Name=79.8", "subscribeId=7.1,Name=80.0"), rows(HISTORY, null));
        assertEquals(List.of("subscribeId=7.1,Name=80.0"), rows(second, null));
        assertEquals(List.of("subscribeId=6.9,Name=79.8"), rows(HISTORY, "Name = ?", "79.8"));

        // An item URI narrows a given selection to its row.
        assertEquals(0, cr.update(second, values("remark1", "12"), "Name = ?", new String[]{"79.8"}));
        // Now the row and the selection both match, so one row changes; with 79.8 the selection
        // named the other row.
        assertEquals(1, cr.update(second, values("remark1", "12"), "Name = ?", new String[]{"80.0"}));
        assertEquals(2, cr.update(HISTORY, values("remark2", "90.0"), null, null));
        // remark1 went only to the second row; on the first it stays null and is left out.
        assertEquals(List.of("subscribeId=6.9,Name=79.8,remark2=90.0", "subscribeId=7.1,Name=80.0,remark1=12,remark2=90.0"),
                rows(HISTORY, null));

        assertEquals(1, cr.delete(first, null, null));
        // The row is gone, so a repeat delete counts zero.
        assertEquals(0, cr.delete(first, null, null));
        assertEquals(List.of("subscribeId=7.1,Name=80.0,remark1=12,remark2=90.0"), rows(HISTORY, null));
        // The tables are apart: the history rows are not in the follower table.
        assertEquals(List.of(), rows(FOLLOWER, null));
        cr.insert(FOLLOWER, values("category", "taxi"));
        assertEquals(1, cr.delete(FOLLOWER, null, null));
        assertEquals(1, rows(HISTORY, null).size());
    }

    @Test
    public void bulkInsertPutsEachValueInItsColumnAndEmptyTextForAbsentOnes() {
        assertEquals(2, cr.bulkInsert(FOLLOWER, new ContentValues[]{
                values("subscribeId", "s1", "category", "taxi", "remark2", "r2"), values("Name", "n2", "lastseen", "today")}));
        // Unlike insert, bulkInsert stores an empty string in each column the values omit, so
        // every column shows. History has time and massage where the follower table has category.
        assertEquals(List.of("subscribeId=s1,Name=,x_value=,y_value=,category=taxi,lastseen=,remark1=,remark2=r2",
                "subscribeId=,Name=n2,x_value=,y_value=,category=,lastseen=today,remark1=,remark2="), rows(FOLLOWER, null));
        assertEquals(1, cr.bulkInsert(HISTORY, new ContentValues[]{values("time", "10:00", "massage", "5.0", "remark1", "3")}));
        assertEquals(List.of("subscribeId=,Name=,x_value=,y_value=,lastseen=,time=10:00,massage=5.0,remark1=3,remark2="),
                rows(HISTORY, null));
    }

    @Test
    public void typesNameTheTableAndWhetherOneRowOrAllAndBadUrisAreRefused() {
        assertEquals("vnd.android.cursor.dir/searcher-tblfollowerdetails", cr.getType(FOLLOWER));
        assertEquals("vnd.android.cursor.item/searcher-tblfollowerdetails", cr.getType(ContentUris.withAppendedId(FOLLOWER, 3)));
        assertEquals("vnd.android.cursor.dir/searcher-tblfollowerdetails_history", cr.getType(HISTORY));
        assertEquals("vnd.android.cursor.item/searcher-tblfollowerdetails_history", cr.getType(ContentUris.withAppendedId(HISTORY, 3)));
        // Each call must throw IllegalArgumentException. fail() throws AssertionError, which the
        // catch does not take, so an accepted URI fails the test.
        for (Runnable call : new Runnable[]{
                () -> cr.insert(ContentUris.withAppendedId(HISTORY, 1), values("Name", "x")),
                () -> cr.query(Uri.withAppendedPath(SearcherContent.CONTENT_URI, "other"), null, null, null, null)}) {
            try {
                call.run();
                fail("accepted a bad URI");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
