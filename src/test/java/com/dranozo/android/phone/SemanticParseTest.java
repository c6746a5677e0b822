package com.dranozo.android.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranozo.android.phone.semantic.SemanticParse;
import com.dranozo.android.phone.semantic.SemanticParse.SemanticParseType;
import com.dranozo.android.phone.semantic.SemanticResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SemanticParseTest {

    /** A range ends on the start's day and afternoon; repeats expand week-day ranges and may carry a reminder. */
    @Test
    public void rangesRepeatsAndRepeatReminders() {
        SemanticParse semantic = new SemanticParse(RuntimeEnvironment.getApplication());
        semantic.setOnlineMode(false);

        semantic.parse("明天下午三点一刻到5点开会");
        SemanticResult res = semantic.getResult();
        assertEquals(SemanticParseType.time, res.type);
        assertEquals("开会", res.text);
        assertEquals(15, res.startTime.get(Calendar.MINUTE));
        assertEquals(res.startTime.get(Calendar.DAY_OF_YEAR), res.endTime.get(Calendar.DAY_OF_YEAR));
        assertEquals(17, res.endTime.get(Calendar.HOUR_OF_DAY));
        // an end at the default hour in the evening is kept
        semantic.parse("明天上午9点到晚上9点开会");
        assertEquals(21, semantic.getResult().endTime.get(Calendar.HOUR_OF_DAY));

        // a one-day task whose text merely ends in 下 ends on its day
        semantic.parse("明天检查一下");
        res = semantic.getResult();
        assertEquals(res.startTime.get(Calendar.DAY_OF_YEAR), res.endTime.get(Calendar.DAY_OF_YEAR));

        semantic.parse("每周一到五");
        res = semantic.getResult();
        assertEquals(SemanticParseType.repeat, res.type);
        assertTrue(res.value, res.value.startsWith("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,TU,WE,TH,FR;"));

        semantic.parse("每天早上8点提醒我吃药");
        assertEquals(SemanticParseType.repeat, semantic.getResult().type);
        assertEquals(8, semantic.getResult().startTime.get(Calendar.HOUR_OF_DAY));
        assertTrue(semantic.hasRepeatAlarm());
        assertEquals("TRIGGER:-P0M", semantic.getResult().value);
    }
}
