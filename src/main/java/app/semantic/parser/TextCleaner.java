package app.semantic.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表达式净化: spaces go, 星期/礼拜 become 周 (周日 and 周天 are 周7), "个" between a number and
 * 小时/月/周 goes, and Chinese numerals before a unit word or after 周/到/至/每/隔/前 become digits,
 * so that "每周一到五" reads "每周1到5" and "提前一个小时" reads "提前1小时".
 */
public final class TextCleaner {

    private static final String DIGITS = "零一二三四五六七八九";

    private static final Pattern NUMERAL = Pattern.compile(
            "(?<=[周到至每隔前])[零一二两三四五六七八九十百千]+|[零一二两三四五六七八九十百千]+(?=[点时分秒天日号周月年个小刻钟级到至半])");

    public static String clean(String text) {
        if (text == null) {
            return "";
        }
        text = text.replaceAll("\\s+", "").replaceAll("星期|礼拜", "周").replaceAll("周[日天]", "周7");
        Matcher m = NUMERAL.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, String.valueOf(toNumber(m.group())));
        }
        m.appendTail(sb);
        return sb.toString().replaceAll("(\\d)个(小时|月|周)", "$1$2");
    }

    /**
     * "十五" is 15, "二十" 20, "一百零五" 105; without 十/百/千 each numeral is one digit, so "二零二六" is 2026.
     */
    public static long toNumber(String numerals) {
        numerals = numerals.replace('两', '二');
        long total = 0, current = 0;
        boolean hasUnit = numerals.matches(".*[十百千].*");
        for (char c : numerals.toCharArray()) {
            int digit = DIGITS.indexOf(c);
            if (digit >= 0) {
                current = hasUnit ? digit : current * 10 + digit;
            } else {
                int unit = c == '十' ? 10 : c == '百' ? 100 : 1000;
                total += (current == 0 ? 1 : current) * unit;
                current = 0;
            }
        }
        return total + current;
    }
}
