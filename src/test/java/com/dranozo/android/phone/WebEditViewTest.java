/*
 * Tests WebEditView without running any page script. The test takes the object registered as the
 * "Android" JavaScript interface from the WebView shadow and calls its methods by reflection, as
 * the page would. What the view sends to the page is read back as the last evaluated JavaScript.
 * Order matters: a body set before onReady is held and sent when onReady arrives, and the
 * listeners see onChange and onState only after the looper is idled.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranozo.android.phone.webedit.WebEditView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Java side of the note editor (Robolectric's WebView runs no script): a body set before the
 * page is ready reaches it once it is, and what the page reports back is what getHtml and the
 * listeners give.
 */
@RunWith(RobolectricTestRunner.class)
public class WebEditViewTest {

    /**
     * Invokes every declared method with that name, whatever its access, so any overloads all run
     * with the same arguments, and invoke throws IllegalArgumentException when the arguments do
     * not fit. Idling afterwards runs whatever the bridge posted to the main thread.
     */
    private static void page(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bodyWaitsForThePageAndFollowsItsEdits() throws Exception {
        WebEditView view = new WebEditView(RuntimeEnvironment.getApplication(), null);
        final List<Object> seen = new ArrayList<>();
        view.setOnDecorationChangeListener(new WebEditView.TextStateListener() {
            @Override
            public void onStateChangeListener(String selectedText, List<WebEditView.TextType> types) {
                seen.add(selectedText + types);
            }
        });
        view.setOnUndoChangeListener(new WebEditView.UndoChangeListener() {
            @Override
            public void onUndoChange(boolean canUndo, boolean canRedo) {
                seen.add(canUndo + "/" + canRedo);
            }
        });
        view.setHtml("<p>a</p>");
        // The page has not reported ready, so the body is still held on the Java side.
        assertFalse(view.getIsReady());
        Object bridge = shadowOf(view).getJavascriptInterface("Android");

        page(bridge, "onReady");
        assertTrue(view.getIsReady());
        // The held body arrives as a quoted string argument, with the slash of "</p>" escaped as
        // "\/".
        assertEquals("setHtml(\"<p>a<\\/p>\")", shadowOf(view).getLastEvaluatedJavascript());

        view.setBold();
        assertEquals("exec(\"bold\",null)", shadowOf(view).getLastEvaluatedJavascript());
        page(bridge, "onChange", "<p><b>a</b></p>", true, false);
        // The formats arrive as one comma-separated string and come back as TextType values. The
        // size and colour arguments are what getFontSize and getForeColor then return.
        page(bridge, "onState", "a", "bold,strikeThrough", "3", "#ff0000", "");
        assertEquals("<p><b>a</b></p>", view.getHtml());
        // Exactly two entries in call order: onChange's (true, false) reached the undo listener,
        // then onState reached the decoration listener.
        assertEquals(Arrays.asList("true/false", "a[BOLD, STRIKETHROUGH]"), seen);
        assertEquals("3", view.getFontSize());
        assertEquals("#ff0000", view.getForeColor());
    }
}
