package com.dranozo.android.phone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dranozo.android.phone.share.ShareBodyActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Starts each activity of the manifest once (create, start, resume) with its resources: its theme,
 * layout, strings, colours and drawables must all resolve. An activity whose class is not built yet
 * (pom.xml exclude list) is left out until it is.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesLaunchTest {

    @After
    public void dropListeners() {
        ListJobsTest.destroyAll();   // this test's screens stop hearing later tests' changes
    }

    @Before
    public void syncTasks() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // no list load outlives its test
    }

    @Test
    public void eachActivityOfTheManifestResumes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : activities) {
            Class<? extends Activity> cls;
            try {
                cls = Class.forName(info.name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                continue;
            }
            try {
                Intent intent = new Intent(app, cls);
                if (cls == ShareBodyActivity.class) {
                    // ShareHelper always starts the share screen with a title (empty for one note).
                    intent.putExtra("shareTitle", "");
                }
                Robolectric.buildActivity(cls, intent).setup();
            } catch (Throwable t) {
                failed.add(info.name + ": " + t);
            }
        }
        assertEquals("", String.join("\n", failed));
    }
}
