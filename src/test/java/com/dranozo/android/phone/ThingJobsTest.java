package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.list.MainListActivity;
import com.dranozo.android.phone.thing.ThingActivity;
import com.dranozo.android.phone.webedit.WebEditView;
import com.dranozo.entity.Thing;
import com.dranozo.sys.ThingSys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.List;

import com.dranozo.android.phone487.R;

/**
 * Capture, edit, copy and merge, through the main list and the thing screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ThingJobsTest {

    /**
     * Robolectric's WebView runs no script, so the editor page never reports ready: the test marks it
     * ready and gives the body through WebEditView.setHtml, the path ThingActivity itself uses.
     */
    static ThingActivity open(Intent intent, String title, String body) throws Exception {
        ThingActivity a = Robolectric.buildActivity(ThingActivity.class, intent).setup().get();
        WebEditView web = a.findViewById(R.id.web_wiew);
        if (body != null) {
            web.setHtml(body);
        }
        Field ready = WebEditView.class.getDeclaredField("mIsReady");
        ready.setAccessible(true);
        ready.set(web, true);
        if (title != null) {
            ((EditText) a.findViewById(R.id.edit_title)).setText(title);
        }
        return a;
    }

    @Test
    public void addFromTheMainListFab() throws Exception {
        Activity main = Robolectric.buildActivity(MainListActivity.class).setup().get();
        main.findViewById(R.id.fab_input).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ThingActivity.class.getName(), intent.getComponent().getClassName());

        ThingActivity a = open(intent, "Buy milk", "<p>two litres</p>");
        a.findViewById(R.id.fab_save).performClick();
        assertTrue(a.isFinishing());
        List<Thing> list = ThingSys.getChildren(ConfigCenter.getDefaultFolderId(), Thing.ThingStatus.All);
        assertEquals(1, list.size());
        Thing t = new ThingSys().loadThingDetail(list.get(0).getThingId(), "");
        assertEquals("Buy milk", t.getTitle());
        assertEquals("<p>two litres</p>", t.getRemark());
    }
}
