/*
 * Checks that the layout and write callbacks built by ShareBodyActivity forward each call to the
 * given InvocationHandler, which records the method name and its first argument as a string.
 */
package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;

import android.print.PageRange;

import com.dranozo.android.phone.share.ShareBodyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The print-to-PDF callbacks ShareBodyActivity builds hand each call, with its arguments, to the
 * handler.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintCallbackTest {

    @Test
    public void layoutAndWriteCallbacksReachTheHandler() throws Exception {
        final List<String> calls = new ArrayList<>();
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // For example, onLayoutFailed("no room") is recorded as "onLayoutFailed:no room";
                // a call with no arguments records just the name.
                calls.add(method.getName() + (args.length > 0 ? ":" + args[0] : ""));
                return null;
            }
        };
        ShareBodyActivity.createLayoutCallback(handler).onLayoutFailed("no room");
        ShareBodyActivity.createWriteCallback(handler).onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        assertEquals("onLayoutFailed:no room", calls.get(0));
        assertEquals(2, calls.size());
        // An array's toString starts with its JVM type descriptor followed by a hash that varies,
        // so only the prefix is compared.
        assertEquals(true, calls.get(1).startsWith("onWriteFinished:[Landroid.print.PageRange;"));
    }
}
