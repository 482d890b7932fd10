/*
 * Checks the row adapters under Robolectric by attaching them to a ListView, laying it out at a
 * fixed 480 by 800 pixels and reading the text and image views of each row it creates. The tests
 * cover the example detail list, button rows whose text can be null, when a convertView is reused
 * and when a row is inflated anew, and rows built from items given to add, insert and addAll.
 */
package com.solriro.basicframework.RowAdapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solriro.basicframework.R;
import com.solriro.basicframework.RowAdapters.example.ExampleDetailRowAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RowAdaptersTest {

    private Context mContext;
    private ListView mListView;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mListView = new ListView(mContext);
    }

    /**
     * Two button rows with fixed texts; the second row's text is null, to see how a null text is
     * shown.
     */
    private static class Buttons extends ButtonRowAdapter {
        Buttons(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public String getRowText(Integer position) {
            return position == 0 ? "Sign in" : null;
        }
    }

    /**
     * A ListView creates its child rows only during layout, so without this getChildCount stays 0;
     * 800 pixels is tall enough for every row in these tests.
     */
    private void layOut() {
        mListView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        mListView.layout(0, 0, 480, 800);
    }

    /**
     * Throws if the row has no view with that id, so a missing view fails the test.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static ImageView image(View row, int id) {
        return (ImageView) row.findViewById(id);
    }

    @Test
    public void exampleListShowsOneDetailRowPerItem() {
        ExampleDetailRowAdapter.show(mListView);
        layOut();
        // One row for each of the three example items.
        assertEquals(3, mListView.getChildCount());
        String[] texts = {"Photos", "Downloads", "About"};
        String[] details = {"12 files", "3 files", "Version 1.0"};
        for (int i = 0; i < 3; i++) {
            View row = mListView.getChildAt(i);
            assertEquals(texts[i], text(row, R.id.rowText));
            assertEquals(details[i], text(row, R.id.rowDetail));
        }
        // image: photo_icon, then 0 and null, which both hide the image
        ImageView photo = image(mListView.getChildAt(0), R.id.rowImage);
        // Only the first item has an image id, so only its image is visible with a drawable.
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertNotNull(photo.getDrawable());
        for (int i = 1; i < 3; i++) {
            ImageView none = image(mListView.getChildAt(i), R.id.rowImage);
            assertEquals(View.GONE, none.getVisibility());
            assertNull(none.getDrawable());
        }
        // disclosure: true, true, false
        assertEquals(View.VISIBLE, image(mListView.getChildAt(0), R.id.rowDisclosureIndicator).getVisibility());
        assertEquals(View.VISIBLE, image(mListView.getChildAt(1), R.id.rowDisclosureIndicator).getVisibility());
        assertEquals(View.GONE, image(mListView.getChildAt(2), R.id.rowDisclosureIndicator).getVisibility());
    }

    @Test
    public void buttonRowsShowTheirText() {
        mListView.setAdapter(new Buttons(mContext));
        layOut();
        assertEquals(2, mListView.getChildCount());
        assertEquals("Sign in", text(mListView.getChildAt(0), R.id.rowText));
        // A null row text shows as the empty string, not as "null".
        assertEquals("", text(mListView.getChildAt(1), R.id.rowText));
    }

    @Test
    public void rowFromAnotherAdapterIsInflatedAnew() {
        ExampleDetailRowAdapter details = new ExampleDetailRowAdapter(mContext);
        Buttons buttons = new Buttons(mContext);
        View ownRow = details.getView(0, null, mListView);
        // A row handed back to the adapter that made it is reused as the same view and refilled
        // for the new position.
        assertSame(ownRow, details.getView(1, ownRow, mListView));
        View buttonRow = buttons.getView(0, null, mListView);
        // A row from the button adapter is not reused by the detail adapter: a new view comes
        // back, filled for position 1.
        View detailRow = details.getView(1, buttonRow, mListView);
        assertNotSame(buttonRow, detailRow);
        assertEquals("Downloads", text(detailRow, R.id.rowText));
        assertEquals("3 files", text(detailRow, R.id.rowDetail));
        View again = buttons.getView(0, detailRow, mListView);
        assertNotSame(detailRow, again);
        // Going the other way also inflates anew; the button row layout has no rowDetail view, so
        // the lookup gives null.
        assertNull(again.findViewById(R.id.rowDetail));
        assertEquals("Sign in", text(again, R.id.rowText));
    }

    /** Rows added to the adapter's own list: one per item, in the order given. */
    private static String[] rows(ListView listView) {
        // Reads rowText from every laid-out child, top to bottom.
        String[] texts = new String[listView.getChildCount()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = text(listView.getChildAt(i), R.id.rowText);
        }
        return texts;
    }

    @Test
    public void addedItemsBecomeRows() {
        ButtonRowAdapter buttons = new ButtonRowAdapter(mContext) {
            @Override
            public String getRowText(Integer position) {
                // Row text comes from the adapter's own items, so the rows follow whatever was
                // added.
                return getItem(position);
            }
        };
        buttons.add("Sign in");
        // insert at index 0 puts Help ahead of the already added Sign in, giving the order Help,
        // Sign in.
        buttons.insert("Help", 0);
        mListView.setAdapter(buttons);
        layOut();
        assertArrayEquals(new String[] {"Help", "Sign in"}, rows(mListView));

        // The detail adapter needs all four row methods; detail, disclosure and image are null
        // here because only the row text is checked.
        DetailRowAdapter details = new DetailRowAdapter(mContext) {
            @Override
            public String getRowText(Integer position) {
                return getItem(position);
            }

            @Override
            public String getRowDetailText(Integer position) {
                return null;
            }

            @Override
            public Boolean showRowDisclosureIcon(Integer position) {
                return null;
            }

            @Override
            public Integer getRowImageId(Integer position) {
                return null;
            }
        };
        // addAll keeps the order of its arguments: Photos, then Music.
        details.addAll("Photos", "Music");
        mListView.setAdapter(details);
        layOut();
        assertArrayEquals(new String[] {"Photos", "Music"}, rows(mListView));

        // The right-detail adapter gives one row per item, as the two adapters above do.
        RightDetailRowAdapter rightDetails = new RightDetailRowAdapter(mContext) {
            @Override
            public String getRowText(Integer position) {
                return getItem(position);
            }

            @Override
            public String getRowDetailText(Integer position) {
                return "on";
            }

            @Override
            public Boolean showRowDisclosureIcon(Integer position) {
                return null;
            }

            @Override
            public Integer getRowImageId(Integer position) {
                return null;
            }
        };
        rightDetails.add("File Sharing");
        mListView.setAdapter(rightDetails);
        layOut();
        assertArrayEquals(new String[] {"File Sharing"}, rows(mListView));
    }
}
