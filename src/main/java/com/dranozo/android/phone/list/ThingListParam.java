/*
 * Describes which list of things to show as a list type plus a factor string whose meaning depends
 * on that type, such as a thing id, tag id, date range, search text or tag expression. Like the
 * sort setting, it serializes to "type=X;factor=Y;" and parses that back, and equality and hashing
 * use both values. getName turns the pair into a display title: it loads tags or things through
 * TagSys and ThingSys, and it passes expression titles to getExpressName, which labels each tag
 * through getExpName.
 */
package com.dranozo.android.phone.list;

import android.content.Context;

import com.dranozo.android.phone.thing.ThingHelper;
import com.dranozo.android.phone487.R;
import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;
import com.dranozo.sys.TagSys;
import com.dranozo.sys.ThingSys;
import com.dranozo.utils.DateTime;

import java.io.Serializable;
import java.util.Calendar;
import java.util.regex.Matcher;

import app.service.TagExpressionParser;
import app.tag.ui.TagDialogHelper;

public class ThingListParam implements Serializable, Cloneable {
    private String mFactor = "0";
    private ThingListType mType = ThingListType.Folder;

    /**
     * Expects the type part first and the factor second. Each key prefix is cut off by its length
     * and is not checked. On failure the exception is printed and the fields keep what was set
     * before it, starting from a Folder list with factor "0".
     */
    public ThingListParam(String info) {
        if (info == null || info.isEmpty()) {
            return;
        }
        try {
            String[] partArray = info.split(";");
            mType = ThingListType.valueOf(partArray[0].substring("type=".length()));
            mFactor = partArray[1].substring("factor=".length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ThingListParam(ThingListType type, String factor) {
        mFactor = factor;
        mType = type;
    }

    public ThingListParam() {
    }

    /**
     * Walks the expression from left to right. Each pass drops leading parentheses, appends a
     * label for a matched tag value, then appends a matched operator padded with spaces. The loop
     * stops when a pass matches neither a tag nor an operator, or when the text runs out, so
     * parentheses never appear in the resulting name.
     */
    private String getExpressName(Context context) {
        String expression = getFactor();
        boolean isGoOn = true;
        StringBuilder expName = new StringBuilder();
        while (isGoOn) {
            isGoOn = false;
            while (expression.startsWith("(") || expression.startsWith(")")) {
                expression = expression.substring(1).trim();
            }
            if (expression.length() < 1) {
                break;
            }
            //检查出一个标签即可继续
            Matcher m = TagExpressionParser.TagExpressionPatterns.TAG_VALUE_PATTERN.matcher(expression);
            if (m.find()) {
                isGoOn = true;
                String tagId = m.group();
                expName.append(this.getExpName(context, tagId));
                // Removes as many leading characters as the matched tag text has.
                expression = expression.substring(tagId.length()).trim();
            }
            while (expression.startsWith("(") || expression.startsWith(")")) {
                expression = expression.substring(1).trim();
            }
            //检查一个运算符
            m = TagExpressionParser.TagExpressionPatterns.OPERATOR_PATTERN.matcher(expression);
            if (m.find()) {
                isGoOn = true;
                String op = m.group();
                // Removes the operator the same way, so the next pass starts after it.
                expression = expression.substring(op.length()).trim();
                expName.append(" ").append(op).append(" ");
            }
        }
        return expName.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ThingListParam)) {
            return false;
        }
        ThingListParam listParam = (ThingListParam) obj;
        return listParam.getType().equals(this.getType()) && listParam.getFactor().equals(this.getFactor());
    }

    /**
     * Builds "type label:formatted value" for one tag expression using TagExpressionParser and
     * TagDialogHelper. Any exception is printed and yields "", so an unreadable tag adds nothing
     * to the name.
     */
    public String getExpName(Context context, String expression) {
        try {
            Tag.TagType tagType = TagExpressionParser.resolveTagType(expression, true);
            TagDialogHelper tagHelper = new TagDialogHelper();
            String typeStr = tagHelper.getTypeLabel(context, tagType) + ":";
            String value = tagHelper.formatTagExpression(context, tagType, expression);
            return typeStr + value;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public String getFactor() {
        return mFactor;
    }

    /**
     * Most cases return directly. Folder and Tree fall through to name, which stays "" if the
     * thing cannot be loaded. Any exception returns "", for example a Date factor with no "~".
     * isPhone is only passed on for Schedule.
     */
    public CharSequence getName(Context context, boolean isPhone) {
        String name = "";
        try {
            switch (mType) {
                case Tag:
                    Tag tag = TagSys.getById(mFactor);
                    if (tag == null) {
                        return "";
                    }
                    return context.getString(R.string.tag) + ":" + tag.getName();
                case Folder:
                    // A factor of "0" uses the fixed dir string instead of loading a thing.
                    if (mFactor.equals("0")) {
                        name = context.getString(R.string.dir);
                        break;
                    }
                    Thing folder = ThingSys.loadThing(mFactor, "");
                    if (folder == null) {
                        break;
                    }
                    name = folder.getTitle();
                    break;
                case Lately:
                    return context.getString(R.string.lately) + "50";
                case Date:
                    // A Date factor has the form "start~end". If both dates fall on the same day,
                    // one formatted date is shown; otherwise "start ~ end" is shown. If either
                    // date fails to parse, the result is "".
                    String[] dateArray = mFactor.split("~");
                    Calendar dtStart = DateTime.parseDateTime(dateArray[0]);
                    Calendar dtEnd = DateTime.parseDateTime(dateArray[1]);
                    if (dtStart == null || dtEnd == null) {
                        return "";
                    }
                    if (DateTime.isSameDay(dtStart, dtEnd)) {
                        return DateTime.formatDate(dtStart);
                    } else {
                        return DateTime.formatDate(dtStart) + " ~ " + DateTime.formatDate(dtEnd);
                    }
                case Often:
                    return context.getString(R.string.often);
                case Search:
                    return context.getString(R.string.search) + ":" + mFactor;
                case Schedule:
                    return ThingHelper.getScheduleName(context, getFactor(), isPhone);
                case Calendar:
                    return ThingHelper.getCalendarName(context, getFactor());
                case Tree:
                    Thing thing = ThingSys.loadThing(mFactor, "");
                    if (thing == null) {
                        break;
                    }
                    name = thing.getTitle();
                    break;
                case Express:
                    return getExpressName(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return name;
    }

    public ThingListType getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        // Combines the same two values that equals compares, so equal params hash alike.
        return getType().hashCode() ^ getFactor().hashCode();
    }

    public void setFactor(String factor) {
        this.mFactor = factor;
    }

    public void setType(ThingListType type) {
        this.mType = type;
    }

    @Override
    public String toString() {
        return "type=" + getType().name() + ";factor=" + getFactor() + ";";
    }

    @Override
    public ThingListParam clone() {
        ThingListParam o = null;
        try {
            // A shallow copy is enough because the fields are an enum and an immutable String.
            o = (ThingListParam) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    public enum ThingListType {
        Folder,
        //特定日程
        Schedule,
        //日历
        Calendar,
        //标签
        Tag,
        //搜索
        Search,
        //特定日期
        Date,
        //表达式
        Express,
        //最近
        Lately,
        //常规
        Often,
        //树
        Tree
    }
}
