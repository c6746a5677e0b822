/*
 * Plain data holder for one parse outcome: the text left when the time or alarm words are
 * taken out, the text as spoken (reply), parse and command kinds defaulting to none, the level of
 * a level command, optional start and end times with their text, whether a time was found, the
 * rule (a recurrence rule or an alarm trigger) in value, an all-day flag and a repeat count
 * starting at 1.
 */
package com.dranozo.android.phone.semantic;

import java.util.Calendar;

public class SemanticResult {
    public String text = "";
    public String reply = "";
    public String name = "";
    public String memo = "";

    public boolean allDay = false;

    public SemanticParse.SemanticParseType type = SemanticParse.SemanticParseType.none;
    public SemanticParse.SemanticCommandType command = SemanticParse.SemanticCommandType.none;
    public int level = 1;

    public Calendar startTime = null;
    public String startTimeText = null;
    public Calendar endTime = null;
    public String endTimeText = null;
    public boolean hasTime = false;
    public String value = null;

    public int repeatCount = 1;
}
