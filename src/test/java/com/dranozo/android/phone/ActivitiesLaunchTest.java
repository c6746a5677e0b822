package com.dranozo.android.phone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.dranozo.android.phone.app.AThinkThingApp;
import com.dranozo.android.phone.share.ShareBodyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Starts each activity of the manifest once (create, start, resume) with its resources: its theme,
 * layout, strings, colours and drawables must all resolve. The app's own Application sets up the
 * settings they read first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AThinkThingApp.class)
public class ActivitiesLaunchTest {

    @Test
    public void eachActivityOfTheManifestResumes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            try {
                Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
                Intent intent = new Intent(app, cls);
                if (cls == ShareBodyActivity.class) // the extras ShareHelper starts it with
                    intent.putExtra("ThingId", "0").putExtra("RID", "").putExtra("isMany", true).putExtra("shareTitle", "");
                Robolectric.buildActivity(cls, intent).setup();
            } catch (Throwable t) {
                failed.add(info.name + ": " + t);
            }
        }
        assertEquals("", String.join("\n", failed));
    }
}
