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

    /** The fields ThingActivity reads after a spoken sentence, with the grammar from the assets. */
    @Test
    public void spokenSentencesGiveTitleTimeRepeatAndAlarm() {
        SemanticParse semantic = new SemanticParse(RuntimeEnvironment.getApplication());
        semantic.setOnlineMode(false);

        semantic.parse("明天下午三点一刻到5点开会");
        SemanticResult res = semantic.getResult();
        assertEquals(SemanticParseType.time, res.type);
        assertEquals("开会", res.text);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), res.startTime.get(Calendar.DAY_OF_YEAR));
        assertEquals(15, res.startTime.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, res.startTime.get(Calendar.MINUTE));
        assertEquals(17, res.endTime.get(Calendar.HOUR_OF_DAY));

        semantic.parse("每周一到五");
        res = semantic.getResult();
        assertEquals(SemanticParseType.repeat, res.type);
        assertTrue(res.value, res.value.startsWith("FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,TU,WE,TH,FR;"));

        semantic.parse("提前一刻钟提醒我");
        res = semantic.getResult();
        assertEquals(SemanticParseType.alarm, res.type);
        assertEquals("TRIGGER:-PT15M", res.value);

        semantic.parse("每天早上8点提醒我吃药");
        assertEquals(SemanticParseType.repeat, semantic.getResult().type);
        assertEquals(8, semantic.getResult().startTime.get(Calendar.HOUR_OF_DAY));
        assertTrue(semantic.hasRepeatAlarm());
        assertEquals("TRIGGER:-P0M", semantic.getResult().value);
    }
}
