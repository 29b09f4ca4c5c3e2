/*
 * Tests two custom list controls. The category adapter marks the selected row with the theme
 * colour and a visible marker, and recycling a row clears that mark. The auto grid view measures
 * to the full height of all its rows even when the parent limits it.
 */
package com.prirorel.tech2real.ui.view.control;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirorel.tech2real.AppTestBase;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import prirorel.tech2real.R;

import static org.junit.Assert.assertEquals;

public class ControlsTest extends AppTestBase {

    @Test
    public void categoryAdapterMarksTheSelectedRow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CategoryAdapter adapter = new CategoryAdapter(activity);
        // Each category is a JSON object whose "name" becomes the row label.
        adapter.setCategories(new JSONArray("[{\"name\":\"资讯\"},{\"name\":\"产品\"}]"));
        adapter.setInflater(activity.getLayoutInflater());
        adapter.setSelectedPosition(1);
        // A null convertView makes the adapter build a new row for each position.
        View plain = adapter.getView(0, null, null);
        View selected = adapter.getView(1, null, null);
        assertEquals("资讯", ((TextView) plain.findViewById(R.id.Category)).getText().toString());
        // An unselected row has black text and an invisible marker.
        assertEquals(Color.BLACK, ((TextView) plain.findViewById(R.id.Category)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.selected).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.theme_color),
                ((TextView) selected.findViewById(R.id.Category)).getCurrentTextColor());
        assertEquals(View.VISIBLE, selected.findViewById(R.id.selected).getVisibility());
        // a recycled row loses the mark
        adapter.setSelectedPosition(0);
        // Reusing the selected row's view for position 1 after the selection moved to 0 must reset
        // the marker.
        assertEquals(View.INVISIBLE, adapter.getView(1, selected, null).findViewById(R.id.selected).getVisibility());
    }

    @Test
    public void autoGridViewTakesItsFullHeightUnderWrapContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < 20; i++) {
            items.add("item " + i);
        }
        AutoGridView grid = new AutoGridView(activity);
        grid.setNumColumns(2);
        // Each cell is a TextView 50 pixels high, so row height is predictable.
        grid.setAdapter(new ArrayAdapter<String>(activity, 0, items) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                TextView text = new TextView(getContext());
                text.setHeight(50);
                text.setText(getItem(position));
                return text;
            }
        });
        grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Twenty items in 2 columns make 10 rows of 50 pixels, so 500 pixels. That is above the
        // 200-pixel AT_MOST limit, and the grid must still report all 500.
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        assertEquals(10 * 50, grid.getMeasuredHeight());
    }
}
