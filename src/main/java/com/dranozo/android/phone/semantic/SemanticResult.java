/*
 * Plain data holder for one parse outcome: the text and its parts, parse and command kinds
 * defaulting to none, optional start and end times with their text, an all-day flag and a repeat
 * count starting at 1.
 */
package com.dranozo.android.phone.semantic;

import java.util.Calendar;

public class SemanticResult {
    public String text = "";
    public String name = "";
    public String memo = "";

    public boolean allDay = false;

    public SemanticParse.SemanticParseType parseType = SemanticParse.SemanticParseType.none;
    public SemanticParse.SemanticCommandType commandType = SemanticParse.SemanticCommandType.none;

    public Calendar startTime = null;
    public String startTimeText = null;
    public Calendar endTime = null;
    public String endTimeText = null;

    public int repeatCount = 1;
}
