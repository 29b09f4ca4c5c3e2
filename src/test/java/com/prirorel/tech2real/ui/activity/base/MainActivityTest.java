/*
 * Checks the main screen's tab bar after a full Robolectric setup. It reads the tab indicator
 * labels in order and expects six titles. It then switches to the last tab and expects the
 * new-topic button to appear while project search stays hidden.
 */
package com.prirorel.tech2real.ui.activity.base;

import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.TextView;

import com.prirorel.tech2real.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import prirorel.tech2real.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void showsSixTabsAndTheNewTopicButtonOnTheTopicTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentTabHost host = (FragmentTabHost) main.findViewById(R.id.tab_host);
        // Robolectric's TabHost keeps the tab indicators as children of the host itself.
        List<String> titles = new ArrayList<String>();
        for (View tab : findAll(host, R.id.tab_text)) {
            titles.add(((TextView) tab).getText().toString());
        }
        assertEquals(Arrays.asList("资讯", "产品", "活动", "发现", "我", "话题"), titles);
        // On the first tab, before any switch, the new-topic button starts out hidden.
        assertEquals(View.GONE, main.findViewById(R.id.topic_new).getVisibility());

        // Index 5 is the sixth and last tab. Idling the main looper runs the tab-change work
        // before the visibilities are read.
        host.setCurrentTab(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.topic_new).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.project_search).getVisibility());
    }
}
