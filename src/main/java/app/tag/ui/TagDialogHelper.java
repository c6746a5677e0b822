/*
 * Builds the text users see for tags: a delete confirmation, a localized label for each tag type,
 * and a readable form of a tag's expression value. formatTagExpression extracts the value with
 * TagExpressionParser. For time-range types it passes each end of the range through
 * formatRelativeTime, which falls back to getUnitName when a unit has no special wording. The
 * class keeps no state, and each method loads its strings through the Context it is given.
 */
package app.tag.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dranozo.android.phone487.R;
import com.dranozo.entity.Tag;
import com.dranozo.sys.TagSys;
import com.dranozo.utils.DateTime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.service.TagExpressionParser;

public final class TagDialogHelper {

    /** 显示删除确认对话框，确认后删除标签 */
    public void showDeleteConfirm(Context ctx, Tag tag) {
        // The child count only picks the message form: with children, noteDelNote is filled with
        // the name and count; otherwise the message starts with the bare name.
        int childCount = tag.getChilds().size();
        new AlertDialog.Builder(ctx, R.style.MyAlertDialog)
                .setTitle(ctx.getString(R.string.delTitle))
                .setMessage((childCount > 0 ? String.format(ctx.getString(R.string.noteDelNote),
                        tag.getName(), String.valueOf(childCount)) : tag.getName()) + "\n" + ctx.getString(R.string.delTag))
                .setPositiveButton(ctx.getString(R.string.confirm), (DialogInterface.OnClickListener) (dialog, which) ->
                        new TagSys().deleteTag(tag))
                .setNegativeButton(ctx.getString(R.string.cancel), (DialogInterface.OnClickListener) (dialog, which) ->
                        dialog.dismiss())
                .show();
    }

    /**
     * 将 TagType 映射为本地化字符串
     */
    public String getTypeLabel(Context ctx, Tag.TagType type) {
        int resId;
        // Any type not listed here, such as Dir, falls back to the hasTag text.
        switch (type) {
            case Title:        resId = R.string.titleInclude;  break;
            case Remark:       resId = R.string.remarkInclude;   break;
            case Prority:      resId = R.string.level;         break;
            case Alarm:        resId = R.string.hasAlarm;    break;
            case HasRemark:    resId = R.string.hasRemark;     break;
            case Cycle:        resId = R.string.isCycle;       break;
            case HasChild:     resId = R.string.hasChild;      break;
            case HasInTime:    resId = R.string.hasInTime;break;
            case HasParent:    resId = R.string.hasParent;   break;
            case HasTag:       resId = R.string.hasSetTag;   break;
            case InTime:       resId = R.string.startEndTime;          break;
            case StartTime:    resId = R.string.startTime;       break;
            case EndTime:      resId = R.string.endTime;         break;
            case FinishTime:   resId = R.string.finishTime;      break;
            case CreateTime:   resId = R.string.createTime;      break;
            case ModifyTime:   resId = R.string.lastModify;      break;
            case AllThings:    resId = R.string.allThings;    break;
            default:           resId = R.string.hasTag;    break;
        }
        return ctx.getString(resId);
    }

    /**
     * 格式化标签表达式的值部分，可直接显示给用户
     */
    public String formatTagExpression(Context ctx, Tag.TagType tagType, String expression) throws Exception {
        // AllThings has no value to show, so it returns before the expression is parsed.
        if (tagType == Tag.TagType.AllThings) return "";

        try {
            String value = TagExpressionParser.extractTagValue(expression);
            // 按 Tag.TagType 的序号分组：标签、是/否条件、时间范围
            switch (tagType.ordinal()) {
                // Branches are chosen by the enum's ordinal, so reordering the Tag.TagType
                // constants moves types between these groups.
                case 5:
                    Tag tag = TagSys.getById(value);
                    if(tag==null) throw new Exception("not has this id tag :"+value);
                    return tag.getFullName();
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    return TagExpressionParser.parseBoolean(value) ? ctx.getString(R.string.yes) : ctx.getString(R.string.no);
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    // Both "To" and "to" become "~". So "-1d To 0d" splits into "-1d " and " 0d",
                    // each end is trimmed later, and the result is the yesterday and today strings
                    // joined by "~".
                    value = value.replace("To","~").replace("to","~");
                    // A value without a separator becomes a range from itself to itself, and the
                    // equality check below shows it only once.
                    String[] parts = value.contains("~") ? value.split("~") : new String[]{value, value};
                    String s = formatRelativeTime(ctx,parts[0]);
                    String e = formatRelativeTime(ctx,parts[1]);
                    return s.equals(e) ? s : s + "~" + e;
                default:
                    return value;
            }
        } catch (Exception e) {
            // Any failure in extraction, lookup or formatting comes out as this one Exception,
            // whose message carries the whole expression.
            throw new Exception("tag express error:"+expression);
        }
    }

    /**
     * 单位由英文语言转换为可读语言
     * @param name 英文单位代码
     * @return 本地化名称
     */
    public final String getUnitName(Context ctx, String name) {
        // Lowercase "m" means minutes; months arrive only as "month", or as uppercase "M", which
        // formatRelativeTime handles before it lowercases the unit. Unknown codes give an empty
        // string.
        switch (name) {
            case "y":
            case "year":
                return ctx.getString(R.string.year);
            case "ty":
            case "thisyear":
                return ctx.getString(R.string.thisYear1);
            case "m":
            case "minute":
                return ctx.getString(R.string.minute);
            case "tm":
            case "thismonth":
                return ctx.getString(R.string.thisMonth);
            case "month":
                return ctx.getString(R.string.month);
            case "w":
            case "week":
                return ctx.getString(R.string.week);
            case "d":
            case "day":
                return ctx.getString(R.string.day);
            case "h":
            case "hour":
                return ctx.getString(R.string.hour);
            case "tw":
            case "thisweek":
                return ctx.getString(R.string.thisWeek);
            case "now":
                return ctx.getString(R.string.now);
            default:
                return "";
        }
    }

    /**
     * @param ctx 上下文
     * @param value 日期表达式
     * @return 时间表达式转换的中文意思（支持本地化）
     */
    public String formatRelativeTime(Context ctx, String value) {
        value = value.trim();
        if(DateTime.isDate(value)){
            return value;
        }
        // Only three entries of this array are used: index 2 for "now", index 0 as the suffix for
        // a leading minus, and index 1 for everything else.
        String[] direct = ctx.getResources().getStringArray(R.array.frontNow);
        if (value.equalsIgnoreCase("now")) {
            return direct[2];
        }
        String directStr = direct[1];
        boolean b = false;
        // A leading minus picks suffix direct[0] and sets b, which picks the past wording when the
        // count is one. For example, "-2d" gives "2", the day text and direct[0].
        if(value.startsWith("-")){
            b=true;
            directStr = direct[0];
            value = value.substring(1);
        }
        // 获取数字部分并去除,以便获取
        Pattern pattern = Pattern.compile("^\\d+");
        Matcher matcher = pattern.matcher(value);
        // If the value has no leading digits, num stays "3" and the whole value is read as the
        // unit.
        String num = "3";
        if (matcher.find()) {
            num = matcher.group(0);
            value = matcher.replaceFirst("").trim();
        }
        // This check runs before lowercasing, so "3M" reads as three months while "3m" reads as
        // three minutes.
        if (value.equals("M")) {
            return num + ctx.getString(R.string.month) + directStr;
        }
        // 不区分大小写,所有统一小写
        String unit = value.toLowerCase();
        // A count of zero names the current period, e.g. "0d" gives today. The sign is ignored
        // here, and the fallback adds no direction suffix.
        if("0".equals(num)) {
            if ("ty".equals(unit) || "thisyear".equals(unit)) {
                return ctx.getString(R.string.thisYear);
            } else if ("tm".equals(unit) || "thismonth".equals(unit)) {
                return ctx.getString(R.string.thisMonth);
            } else if ("tw".equals(unit) || "thisweek".equals(unit)) {
                return ctx.getString(R.string.thisWeek);
            } else if ("d".equals(unit) || "day".equals(unit)) {
                return ctx.getString(R.string.today);
            } else {
                return num + getUnitName(ctx, unit);
            }
        }else if ("1".equals(num)){
            // A count of one uses single words chosen by sign: "-1d" gives yesterday and "1tw"
            // gives next week.
            if ("ty".equals(unit) || "thisyear".equals(unit)) {
                return ctx.getString(b?R.string.lastYear:R.string.nextYear);
            } else if ("tm".equals(unit) || "thismonth".equals(unit)) {
                return ctx.getString(b?R.string.lastMonth:R.string.nextMonth);
            } else if ("tw".equals(unit) || "thisweek".equals(unit)) {
                return ctx.getString(b?R.string.lastWeek:R.string.nextWeek);
            } else if ("d".equals(unit) || "day".equals(unit)) {
                return ctx.getString(b?R.string.yesterday:R.string.tomorrow);
            }else{
                return num + getUnitName(ctx, unit)+directStr;
            }
        }else{
            // Larger counts are not reworded: "12h" gives "12", the hour text and direct[1].
            return num + getUnitName(ctx, unit)+directStr;
        }
    }
}
