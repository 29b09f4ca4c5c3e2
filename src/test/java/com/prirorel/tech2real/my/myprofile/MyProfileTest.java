/*
 * Checks the profile screen and its gender picker. The profile passes the current gender as an int
 * extra (1 for the user shown as 男); the picker saves a new choice on the server and finishes, and
 * the profile shows the new value after a pause and resume. The second test stops the server
 * before the choice, so the save fails and the picker stays open with a toast.
 */
package com.prirorel.tech2real.my.myprofile;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.prirorel.tech2real.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.Callable;

import prirorel.tech2real.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyProfileTest extends AppTestBase {

    @Test
    public void profileShowsTheUserAndTheChosenGenderIsSavedOnTheServer() throws Exception {
        logIn("13800000000", "abc123");
        ActivityController<MyInformationActivity> controller = Robolectric.buildActivity(MyInformationActivity.class).setup();
        MyInformationActivity info = controller.get();
        assertTrue(texts(info).containsAll(Arrays.asList("小创", "未设置", "13800000000", "男")));

        info.findViewById(R.id.info_gender_layout).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("gender", 0));
        // The picker is built from the profile's own intent, so it receives the gender extra and
        // marks the current choice.
        final SettingGenderActivity gender = Robolectric.buildActivity(SettingGenderActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, gender.findViewById(R.id.malebeselected).getVisibility());
        gender.findViewById(R.id.gender_selected_female).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return gender.isFinishing();
            }
        });
        assertEquals("女", server.user("13800000000").getString("genderName"));

        // The same profile instance is paused and resumed, not rebuilt, and then shows the saved
        // gender.
        controller.pause().resume();
        assertEquals("女", ((TextView) info.findViewById(R.id.info_gender)).getText().toString());
    }

    @Test
    public void aFailedGenderSaveKeepsTheScreenOpenWithAToast() throws Exception {
        logIn("13800000000", "abc123");
        // Built without an intent, so no gender extra is given.
        SettingGenderActivity gender = Robolectric.buildActivity(SettingGenderActivity.class).setup().get();
        server.stop();
        gender.findViewById(R.id.gender_selected_female).performClick();
        waitForToast("设置个人信息失败");
        assertFalse(gender.isFinishing());
    }
}
