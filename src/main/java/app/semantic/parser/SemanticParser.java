/*
 * Turns one short input sentence into a SemanticResult by trying four readings in a fixed order
 * (command, repeat rule, alarm, time) and returning the first that succeeds. Every helper reads
 * the shared text field and writes into the shared result field, so parse must run first to set
 * text and create a fresh result. parseRepeat and parseAlarm call parseTime themselves, which
 * overwrites start, end, type and text in result before they set their own type last. One instance
 * is shared through getInstance, and the nested Patterns class holds the precompiled regexes the
 * helpers use.
 */
package app.semantic.parser;

import parser.BaseSemanticParser;
import com.dranozo.android.phone.semantic.SemanticParse;
import com.dranozo.android.phone.semantic.SemanticResult;
import com.dranozo.android.phone.semantic.zh.cn.TimeNormalizerCn;
import com.dranozo.android.phone.semantic.zh.cn.TimeUnit;
import com.dranozo.entity.RecurRule;
import com.dranozo.utils.DateTime;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 分析语义
 */
public class SemanticParser extends BaseSemanticParser {

    /**
     * Created on the first getInstance call; every later call returns this same object.
     */
    public static SemanticParser instance;
    /**
     * Input of the current parse call; parseCommand, parseTime, parseAlarm, parseRepeat and
     * resolveRelativeDay all read it, so it must be set before any of them runs.
     */
    public String text = null;
    /**
     * Replaced on every parse call; each helper fills in its own fields on it.
     */
    public SemanticResult result;
    /**
     * Time extractor created once, with the base time passed to the first getInstance call.
     */
    public TimeNormalizerCn normalizer;

    /**
     * baseTime is used only when the instance is first created; later calls ignore it and keep the
     * original normalizer.
     */
    public static SemanticParser getInstance(String baseTime) {
        if (instance == null) {
            instance = new SemanticParser();
            instance.normalizer = new TimeNormalizerCn(baseTime);
            // Starts with future preference off; setPreferFuture can change it later for the
            // shared instance.
            instance.normalizer.setPreferFuture(false);
        }
        return instance;
    }

    @Override
    public SemanticResult getResult() {
        return this.result;
    }

    @Override
    public void setPreferFuture(boolean preferFuturn) {
        normalizer.setPreferFuture(preferFuturn);
    }

    /**
     * 分析语义
     */
    @Override
    public SemanticResult parse(String text) {
        // The result is replaced before the empty check, so after an empty input getResult yields
        // a blank result rather than the previous one.
        this.result = new SemanticResult();
        if (text == null || text.isEmpty()) {
            return null;
        }

        this.text = text;
        this.result.reply = text; //原文存档
        this.result.text = text;

        // The order decides ties: a whole-text command wins over everything, and a repeat phrase
        // is tried before the reminder keywords, so text holding both gives a repeat result
        // whenever parseRepeat succeeds.
        if (parseCommand()) return this.result;
        if (parseRepeat()) return this.result;
        if (parseAlarm()) return this.result;
        if (parseTime()) return this.result;

        // Reached when no reading matched; result still holds reply and text from above.
        return null;
    }

    /**
     * 分析指令
     */
    public final boolean parseCommand() {
        // The command pattern is anchored at both ends, so only a whole-text command such as "保存。"
        // matches, not one inside a longer sentence.
        Matcher m = Patterns.getCommandPattern().matcher(this.text);
        if (m.find()) {
            this.result.type = SemanticParse.SemanticParseType.command;

            // Punctuation is stripped so that "OK！" compares equal to "ok" below.
            String commandText = m.group().replaceAll("[，\\,。\\.\\?？！\\!]","");
            // 指令模式不区分大小写
            switch (commandText.toLowerCase(Locale.ROOT)) {
                case "完成":
                case "ok":
                case "保存":
                    this.result.command = SemanticParse.SemanticCommandType.save;
                    break;
                case "关闭":
                case "取消":
                case "退出":
                    this.result.command = SemanticParse.SemanticCommandType.close;
                    break;
                // Any other match is an "N级" level phrase; the trimmed match goes to parseLevel,
                // which strips punctuation again. Example: "三级。" gives level 3.
                default:
                    this.result.command = SemanticParse.SemanticCommandType.level;
                    this.result.level = parseLevel(m.group().trim());
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * 分析时间
     *
     * @return 成功返回true
     */
    public final boolean parseTime() {
        // Time units come from the whole input text, not from a cleaned copy.
        normalizer.parse(text);
        TimeUnit[] tunits = normalizer.getTimeUnit();
        // With no time expression the result is left unchanged and the caller moves on.
        if (tunits == null || tunits.length < 1) {
            return false;
        }
        this.result.type = SemanticParse.SemanticParseType.time;

        // One unit sets only a start; an end is added only for a trailing week or month phrase, or
        // when the unit covers a whole day.
        if (tunits.length == 1) {
            Calendar start = Calendar.getInstance();
            start.setTime(tunits[0].getDate());
            this.result.startTime = start;
            this.result.startTimeText = tunits[0].text;

            // Example: if the text ends in "下周" and the unit's date is a Monday, the end becomes
            // the following Sunday, moved to the end of that day.
            Calendar relativeDate = resolveRelativeDay(tunits[0].getDate());
            if (relativeDate == null) {
                if (tunits[0].isAllDay()) {
                    this.result.endTime = Calendar.getInstance();
                    this.result.endTime.setTime(tunits[0].getDate());
                    DateTime.toEndOfDay(this.result.endTime);
                }
            } else {
                this.result.endTime = relativeDate;
                DateTime.toEndOfDay(this.result.endTime);
            }
        } else if (tunits.length == 2) {
            // Two units with a 日 or 号 followed by "，" (the class also admits "|") count as one
            // moment: the second unit gives the start, both texts are joined, and no end is set.
            Pattern n2dPattern = Pattern.compile("[日|号]，");
            Matcher allDayMatch = n2dPattern.matcher(text);
            if (allDayMatch.find()) {
                Calendar firstTime = Calendar.getInstance();
                firstTime.setTime(tunits[1].getDate());
                this.result.startTime = firstTime;
                this.result.startTimeText = tunits[0].text + "，" + tunits[1].text;
            } else {
                // pos always works out to 0 here, so the first unit is the start and the second
                // the end.
                int pos = tunits.length;
                Calendar start = Calendar.getInstance();
                pos = pos - 2;
                start.setTime(tunits[pos].getDate());
                this.result.startTime = start;
                this.result.startTimeText = tunits[pos].text;
                TimeUnit unit2 = tunits[pos + 1];
                Calendar end = Calendar.getInstance();
                end.setTime(unit2.getDate());
                // An end not after the start becomes start plus two hours. Example: start 15:00,
                // end 14:00 gives an end of 17:00.
                if (end.compareTo(start) <= 0) {
                    end.setTime(start.getTime());
                    end.add(Calendar.HOUR, 2);
                }
                this.result.endTime = end;
                this.result.endTimeText = unit2.text;
                // An all-day end unit is pushed to the end of its day.
                if (unit2.isAllDay()) {
                    DateTime.toEndOfDay(this.result.endTime);
                } else {
                    // When the hour of day equals the default hour at minute 0, the end is taken
                    // as unset and moved to 18:00.
                    int endhour = this.result.endTime.get(Calendar.HOUR_OF_DAY);
                    int endmin = this.result.endTime.get(Calendar.MINUTE);
                    if (endhour == DateTime.defaultHour && endmin == 0) {
                        this.result.endTime.set(Calendar.HOUR_OF_DAY, 18);
                    }
                }
            }
        } else {
            // With three or more units only the last two are used. Example: with three units pos
            // is 1, so units 1 and 2 give start and end and unit 0 is ignored.
            int tunitLength = tunits.length;
            Calendar start = Calendar.getInstance();
            int pos = tunitLength - 2;
            start.setTime(tunits[pos].getDate());
            this.result.startTime = start;
            this.result.startTimeText = tunits[pos].text;

            TimeUnit unit2 = tunits[pos + 1];
            Calendar end = Calendar.getInstance();
            end.setTime(unit2.getDate());
            // Same rule as the two-unit case: an end at or before the start is replaced by start
            // plus two hours.
            if (end.compareTo(start) <= 0) {
                end.setTime(start.getTime());
                end.add(Calendar.HOUR, 2);
            }
            this.result.endTime = end;
            this.result.endTimeText = unit2.text;
            if (unit2.isAllDay()) {
                DateTime.toEndOfDay(this.result.endTime);
            } else {
                int endhour = this.result.endTime.get(Calendar.HOUR_OF_DAY);
                int endmin = this.result.endTime.get(Calendar.MINUTE);
                if (endhour == DateTime.defaultHour && endmin == 0) {
                    this.result.endTime.set(Calendar.HOUR_OF_DAY, 18);
                }
            }
        }

        // type was set to time above, which is the only case in which removeTimeText strips
        // anything; text becomes the input without its time phrase.
        this.result.text = removeTimeText(this.result,  this.text);
        return true;
    }

    /**
     * 判断提前时间
     */
    @Override
    public boolean parseAlarm() {
        // The keyword may appear anywhere in the text; no anchoring is applied.
        Matcher m = Patterns.getAlarmPattern().matcher(text);
        if (m.find()) {
            // Stays false unless an absolute time is found further down.
            this.result.hasTime = false;

            String purifyText = TextCleaner.clean(this.text);

            // The first alternative captures an optional number (group 2) and a unit (group 3)
            // after "提前". The second matches a whole text that is one punctuation mark followed by
            // a reminder word, leaving groups 2 and 3 null.
            Pattern p = Pattern.compile("提前((\\d*)(分钟|分|刻钟|半?小时|天|周|月))|^[，\\,。\\.\\?？！\\!](闹铃|闹钟|通知|叫醒|提醒|准时提醒|到时提醒|到点提醒|叫我|喊我)我?$");
            Matcher m1 = p.matcher(purifyText);

            if (m1.find()) {
                StringBuilder triggerStr = new StringBuilder();
                triggerStr.append("TRIGGER:-P");

                // A null unit means the second alternative matched, so the reminder fires at the
                // event time with zero lead.
                if (m1.group(3) == null) {
                    triggerStr.append("0M");
                } else if (m1.group(3).equals("半小时")) {
                    triggerStr.append("T30M");
                } else {
                    if (m1.group(2) == null) {
                        triggerStr.append("0M");
                    } else {
                        String value = m1.group(2);
                        String unit = m1.group(3);
                        // Units map to ISO 8601 durations: minutes and hours go after "T", while
                        // days, weeks and months do not. Example: "提前10分钟" gives "TRIGGER:-PT10M"
                        // and "提前2天" gives "TRIGGER:-P2D".
                        switch (unit) {
                            case "分":
                            case "分钟":
                                triggerStr.append("T" + value + "M");
                                break;
                            case "小时":
                                triggerStr.append("T" + value + "H");
                                break;
                            case "天":
                                triggerStr.append(value + "D");
                                break;
                            case "周":
                                triggerStr.append(value + "W");
                                break;
                            case "月":
                                triggerStr.append(value + "M");
                                break;
                            case "刻钟":
                                // One 刻钟 is 15 minutes, so "提前2刻钟" gives "TRIGGER:-PT30M".
                                triggerStr.append("T" + Integer.valueOf(value) * 15 + "M");
                                break;
                        }
                    }
                }
                this.result.value = triggerStr.toString();
                // The matched lead phrase is removed first, then any remaining "提醒" or "提醒我".
                purifyText = purifyText.replace(m1.group(0), "");
                this.result.text = purifyText.replaceAll("提醒我?", "");
            } else {
                // Without a lead phrase, a repeat phrase means a reminder at the event start; text
                // is left as it was.
                m = Patterns.getRepeatPattern().matcher(purifyText);
                if (m.find()) {
                    this.result.value = "TRIGGER:-P0M";
                } else {
                    // Holds whatever start the result had before this call, used as a fallback
                    // when the text itself yields no time.
                    Calendar saveTime = this.result.startTime;
                    if (parseTime()) {
                        // A successful parseTime turns the reminder into an absolute date-time
                        // trigger at the parsed start.
                        this.result.value = "TRIGGER;VALUE=DATE-TIME:" + DateTime.formatCompact(this.result.startTime, false);
                        this.result.hasTime = true;
                    } else if (saveTime != null) {
                        this.result.value = "TRIGGER;VALUE=DATE-TIME:" + DateTime.formatCompact(saveTime, false);
                    } else {
                        this.result.value = "TRIGGER:-P0M";
                    }
                    // removeTimeText strips only when parseTime succeeded and set type to time;
                    // otherwise the original text is kept uncleaned.
                    this.result.text = removeTimeText(this.result,  this.text);
                }
            }
            // Set last so that it replaces the time type left by parseTime.
            this.result.type = SemanticParse.SemanticParseType.alarm;
            return true;
        }
        return false;
    }

    /**
     * Returns the end date for a trailing week or month phrase, or null when the text ends with
     * neither. A week phrase gives date plus 6 days. A month phrase gives date plus one month
     * minus one day: for a date on the 1st, that is the last day of the same month.
     */
    public final Calendar resolveRelativeDay(Date date) {
        Calendar result = Calendar.getInstance();
        result.setTime(date);
        // The group matches only the whole words "本周" or "下周".
        Pattern p = Pattern.compile("[，\\,。\\.]?(本周|下周)[，\\,。\\.]?$");
        Matcher m = p.matcher(this.text);
        if (m.find()) {
            result.add(Calendar.DAY_OF_MONTH, 6);
            return result;
        }

        // Checked only when no week phrase matched. Like the week pattern, it must sit at the very
        // end of the text.
        p = Pattern.compile("[，\\,。\\.]?(本月|这个月|下月|下个月)[，\\,。\\.]?$");
        m = p.matcher(this.text);
        if (m.find()) {
            result.add(Calendar.MONTH, 1);
            result.add(Calendar.DAY_OF_MONTH, -1);
            return result;
        }

        return null;
    }

    /**
     * 解析优先级
     *
     * @param text Level字符串
     * @return int
     */
    public final int parseLevel(String text) {
        // Missing input falls back to the lowest level, 1.
        if (text == null || text.isEmpty()) {
            return 1;
        }
        text = text.replaceAll("[，\\,。\\.\\?？！\\!]","");
        // After punctuation is removed a level needs at least two characters, so a bare "3" gives
        // 1 while "3级" gives 3.
        if(text.length() < 2){
            return 1;
        }
        // Only the first character decides. Digits 6–9, 0 and 零 fall to the default, so "9级" gives
        // 1.
        text = text.substring(0,1);
        switch (text) {
            case "5":
            case "五":
                return 5;
            case "4":
            case "四":
                return 4;
            case "3":
            case "三":
                return 3;
            case "2":
            case "二":
                return 2;
            default:
                return 1;
        }
    }

    /**
     * 计算重复规律
     *
     * @return 如果为重复规律为不重复，返回false, 其他true
     */
    public final boolean parseRepeat() {
        // Collects the BYDAY, BYMONTH and BYMONTHDAY parts that are appended after FREQ and
        // INTERVAL.
        StringBuilder rrule = new StringBuilder();
        String purifyText = TextCleaner.clean(this.text); //对表达式进行净化
        Matcher m = Patterns.getRepeatPattern().matcher(purifyText);
        String timeUnit = "";

        if (m.find()) {
            if (m.group(2) == null) {
                return false;
            }

            // Without digits the interval is 1. Example: "每天" gives INTERVAL=1 and "每隔3天" gives
            // INTERVAL=3.
            String interval = "1";
            if (m.group(1) != null && !m.group(1).isEmpty()) {
                interval = m.group(1);
            }

            switch (m.group(2)) {
                case "天":
                case "日":
                    timeUnit = RecurRule.FreqType.DAILY.name();
                    // Time is optional for a daily rule: a failed parseTime leaves hasTime false
                    // but still yields the rule.
                    if (parseTime()) {
                        this.result.hasTime = true;
                    }
                    break;
                case "周":
                    timeUnit = RecurRule.FreqType.WEEKLY.name();
                    //开始时间和结束时间，周一到周日
                    Pattern p2 = Pattern.compile("周(\\d{1,7})到周?(\\d{1,7})");
                    Matcher m2 = p2.matcher(purifyText);
                    if (m2.find() && m2.groupCount() == 2) {
                        // Example: "周1到周3" expands to MO,TU,WE. Numbers outside 1–7 add nothing,
                        // and a start after the end runs no iterations, so weeks stays empty and
                        // the method returns false.
                        int start = Integer.valueOf(m2.group(1));
                        int end = Integer.valueOf(m2.group(2));
                        String weeks = "";
                        for (int i = start; i <= end; i++) {
                            switch (i) {
                                case 1:
                                    weeks += "MO,";
                                    break;
                                case 2:
                                    weeks += "TU,";
                                    break;
                                case 3:
                                    weeks += "WE,";
                                    break;
                                case 4:
                                    weeks += "TH,";
                                    break;
                                case 5:
                                    weeks += "FR,";
                                    break;
                                case 6:
                                    weeks += "SA,";
                                    break;
                                case 7:
                                    weeks += "SU,";
                                    break;
                            }
                        }
                        if (weeks.isEmpty()) {
                            return false;
                        }
                        // The substring drops the trailing comma left by the loop.
                        rrule.append("BYDAY=" + weeks.substring(0, weeks.length() - 1) + ";");

                    } else {
                        // Without a range, every digit after "周" names one day, or "工作日" names
                        // Monday to Friday. Example: "周531" gives BYDAY=MO,WE,FR, always in MO…SU
                        // order whatever order the digits appear in.
                        Pattern p1 = Pattern.compile("周(\\d{1,7}|工作日)");
                        Matcher m1 = p1.matcher(purifyText);
                        if (m1.find()) {
                            String weeks = m1.group(1);
                            if (weeks == null || weeks.isEmpty()) {
                                return false;
                            }

                            if (weeks.equals("工作日")) {
                                rrule.append("BYDAY=MO,TU,WE,TH,FR;");
                            } else {
                                String byDayUnit = "";
                                byDayUnit = byDayUnit.concat("BYDAY=");
                                if (weeks.contains("1")) {
                                    byDayUnit = byDayUnit.concat("MO,");
                                }
                                if (weeks.contains("2")) {
                                    byDayUnit = byDayUnit.concat("TU,");
                                }
                                if (weeks.contains("3")) {
                                    byDayUnit = byDayUnit.concat("WE,");
                                }
                                if (weeks.contains("4")) {
                                    byDayUnit = byDayUnit.concat("TH,");
                                }
                                if (weeks.contains("5")) {
                                    byDayUnit = byDayUnit.concat("FR,");
                                }
                                if (weeks.contains("6")) {
                                    byDayUnit = byDayUnit.concat("SA,");
                                }
                                if (weeks.contains("7")) {
                                    byDayUnit = byDayUnit.concat("SU,");
                                }

                                // "BYDAY=" alone is 6 characters, so a length under 7 means no
                                // digit from 1 to 7 was present, as in "周89".
                                if (byDayUnit.length() < 7) {
                                    return false;
                                }
                                rrule.append(byDayUnit.substring(0, byDayUnit.length() - 1) + ";");
                            }
                        } else {
                            return false;
                        }
                    }

                    // Weekly rules, like daily ones, do not require a time.
                    if (parseTime()) {
                        this.result.hasTime = true;
                    }
                    break;
                case "个月":
                case "月":
                    timeUnit = RecurRule.FreqType.MONTHLY.name();
                    // A monthly rule needs a parsed time, because the day of month of the start
                    // becomes BYMONTHDAY.
                    if (parseTime()) {
                        rrule.append("BYMONTHDAY=" + this.result.startTime.get(Calendar.DAY_OF_MONTH) + ";");
                        this.result.hasTime = true;
                    } else {
                        return false;
                    }
                    break;
                case "年":
                    timeUnit = RecurRule.FreqType.YEARLY.name();
                    if (parseTime()) {
                        // Calendar.MONTH is zero-based, hence the +1 for the one-based BYMONTH
                        // value.
                        rrule.append("BYMONTH=" + (this.result.startTime.get(Calendar.MONTH) + 1) + ";");
                        rrule.append("BYMONTHDAY=" + this.result.startTime.get(Calendar.DAY_OF_MONTH) + ";");
                        this.result.hasTime = true;
                    } else {
                        return false;
                    }
                    break;
                default:
                    //其他情况不支持
                    return false;
            }

            //组合RRule
            String resultText = "FREQ=" + timeUnit + ";";
            // Example: a Monday-to-Wednesday weekly rule gives
            // "FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,TU,WE;" before the count part.
            resultText = resultText + "INTERVAL=" + interval + ";";
            resultText = resultText + rrule.toString();

            // RecurRule.getCountPart derives a suffix from the assembled rule, and it is appended
            // as returned.
            String count = RecurRule.getCountPart(resultText);
            resultText = resultText + count;
            this.result.value = resultText;
            // The text keeps the full text, even though parseTime inside this method replaced it
            // with the time text removed.
            this.result.text = this.text;
            // Set last so that it replaces the time type written by the inner parseTime.
            this.result.type = SemanticParse.SemanticParseType.repeat;
            return true;
        }
        return false;
    }

    /**
     * 删除文本中的时间部分
     * @param result 解析结果
     * @param text 原文
     * @return 删除时间部分后的文本
     */
    public final String removeTimeText(SemanticResult result, String text){
        // Non-time results are returned unchanged, without cleaning.
        if(result.type != SemanticParse.SemanticParseType.time) return text;
        text = TextCleaner.clean(text);
        if(result.endTimeText == null || result.endTimeText.length() <= 0){
            // replaceFirst treats the unit text as a regex and removes only its first occurrence
            // in the cleaned text.
            return text.replaceFirst(result.startTimeText,"");
        } else {
            // Start and end are removed only when joined by 到 or 至. Example: "明天到后天" is removed
            // whole, while any other separator leaves the text unchanged.
            return text.replaceFirst(result.startTimeText + "[到至]" + result.endTimeText,"");
        }
    }

    public static class Patterns {
        /**
         * The whole text must be one command, with at most one punctuation mark on each side.
         * Levels accept the digits 0–9 or 零 to 五 before 级, and matching ignores case, so "OK"
         * matches as well.
         */
        public static final Pattern commandPattern = Pattern.compile("^([，\\,。\\.\\?？！\\!]?(退出|完成|ok|保存|关闭|取消|([0-9]|[零一二三四五])级)[，\\,。\\.\\?？！\\!]?)$", Pattern.CASE_INSENSITIVE);

        public static Pattern getCommandPattern() {
            return commandPattern;
        }

        /**
         * Reminder keywords match anywhere in the text.
         */
        public static final Pattern alarmPattern = Pattern.compile("提醒|通知|叫醒|闹铃|闹钟|叫我|喊我", Pattern.CASE_INSENSITIVE);

        public static Pattern getAlarmPattern() {
            return alarmPattern;
        }

        /**
         * Matches 每 or 每隔, up to five digits (group 1, possibly empty or absent), then a unit
         * (group 2). "个?月" lets group 2 be "月" or "个月", both handled as monthly.
         */
        public static final Pattern repeatPattern = Pattern.compile("每隔?(\\d{0,5})?(天|日|周|个?月|年)", Pattern.CASE_INSENSITIVE);

        public static Pattern getRepeatPattern() {
            return repeatPattern;
        }
    }

}
