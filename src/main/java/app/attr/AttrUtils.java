package app.attr;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;

/**
 * Helpers that read an android-namespace attribute through a TypedArray only when the raw XML
 * actually declares it. If the XML does not declare it, the caller's default is returned and the
 * TypedArray is not consulted.
 */
public class AttrUtils {

    /**
     * 获取boolean属性值
     *
     * @param typedArray 属性数组
     * @param xml        XML解析器
     * @param attr       属性名
     * @param index      属性索引
     * @param defValue   默认值
     * @return 属性值
     */
    public static boolean getBooleanAttr(TypedArray typedArray, XmlPullParser xml, String attr, int index, boolean defValue) {
        // The presence check uses the parser, not the TypedArray, so a value that only comes from
        // a theme or style is ignored here and the default is returned.
        return hasAndroidAttr(xml, attr) ? typedArray.getBoolean(index, defValue) : defValue;
    }

    public static int getColorAttr(TypedArray typedArray, XmlPullParser xml, String attr, int index, int defValue) {
        return hasAndroidAttr(xml, attr) ? typedArray.getColor(index, defValue) : defValue;
    }

    /**
     * 获取ColorStateList属性值
     *
     * @param a      属性数组
     * @param xml    XML解析器
     * @param theme  主题
     * @param attr   属性名
     * @param index  属性索引
     * @return ColorStateList对象
     */
    public static ColorStateList getColorStateListAttr(TypedArray a, XmlPullParser xml, Resources.Theme theme, String attr, int index) {
        if (hasAndroidAttr(xml, attr)) {
            TypedValue value = new TypedValue();
            a.getValue(index, value);
            // An unresolved theme reference (?attr) cannot be turned into a color without a
            // theme-resolving lookup, so this fails loudly instead of returning a wrong color.
            if (value.type == TypedValue.TYPE_ATTRIBUTE) {
                throw new UnsupportedOperationException("Failed to resolve attribute at index " + index + ": " + value);
            }
            // A literal color such as #FF0000 in the XML yields a single-color list. Any other
            // type is treated as a resource reference.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {

                return colorStateListFromValue(value);
            }
            // A resource id of 0 is passed to ColorResolver unchanged when no reference is
            // present.
            int resourceId = a.getResourceId(index, 0);
            return ColorResolver.resolveColorStateList(a.getResources(), resourceId, theme);
        }
        // Returns null, not an empty list, when the attribute is absent from the XML.
        return null;
    }
    public static ColorStateList colorStateListFromValue(TypedValue value) {

            return ColorStateList.valueOf(value.data);

    }

    /**
     * Returns the literal color as an int, or whatever AttrValue.resolve yields for a referenced
     * resource. Both a missing attribute and a null resolve result fall back to defValue.
     */
    public static AttrValue getColorOrDrawableAttr(TypedArray a, XmlPullParser xml, Resources.Theme theme, String attr, int index, int defValue) {
        if (!hasAndroidAttr(xml, attr)) {
            return AttrValue.ofInt(defValue);
        }

        TypedValue tv = new TypedValue();
        a.getValue(index, tv);
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return AttrValue.ofInt(tv.data);
        }

        int resId = a.getResourceId(index, 0);
        AttrValue result = AttrValue.resolve(a.getResources(), resId, theme);

        return result != null ? result : AttrValue.ofInt(defValue);
    }

    /**
     * 获取float属性值
     *
     * @param typedArray 属性数组
     * @param xml        XML解析器
     * @param attr       属性名
     * @param index      属性索引
     * @param defValue   默认值
     * @return 属性值
     */
    public static float getFloatAttr(TypedArray typedArray, XmlPullParser xml, String attr, int index, float defValue) {
        return hasAndroidAttr(xml, attr) ? typedArray.getFloat(index, defValue) : defValue;
    }
    public static int getIntAttr(TypedArray typedArray, XmlPullParser xml, String attr, int index, int defValue) {
        return hasAndroidAttr(xml, attr) ? typedArray.getInt(index, defValue) : defValue;
    }

    public static int getResourceIdAttr(TypedArray a, XmlPullParser xml, String attr, int index, int defValue) {
        return hasAndroidAttr(xml, attr) ? a.getResourceId(index, defValue) : defValue;
    }

    /**
     * 获取字符串属性值
     *
     * @param typedArray 属性数组
     * @param xml        XML解析器
     * @param attr       属性名
     * @param index      属性索引
     * @return 属性值
     */
    public static String getStringAttr(TypedArray typedArray, XmlPullParser xml, String attr, int index) {
        // Returns null when the attribute is absent. typedArray.getString may also return null
        // when it is present.
        return hasAndroidAttr(xml, attr) ? typedArray.getString(index) : null;
    }

    /**
     * 检查XML属性是否存在于Android命名空间
     *
     * @param xml  XML解析器
     * @param attr 属性名
     * @return 属性是否存在
     */
    public static boolean hasAndroidAttr(XmlPullParser xml, String attr) {
        // Only the android namespace is checked, so app: or unprefixed attributes of the same name
        // count as absent.
        return xml.getAttributeValue("http://schemas.android.com/apk/res/android", attr) != null;
    }

    /**
     * 获取样式属性数组
     *
     * @param resources    资源对象
     * @param theme        主题
     * @param attrs        属性集
     * @param attrIds      属性ID数组
     * @return 属性数组
     */
    public static TypedArray obtainAttributes(Resources resources, Resources.Theme theme, AttributeSet attrs, int[] attrIds) {
        // Without a theme, theme attributes in the set stay unresolved. With one, no default style
        // attribute or resource is applied (both 0).
        return theme == null ? resources.obtainAttributes(attrs, attrIds) : theme.obtainStyledAttributes(attrs, attrIds, 0, 0);
    }

    /**
     * 预览属性值
     *
     * @param a      属性数组
     * @param xml    XML解析器
     * @param attr   属性名
     * @param index  属性索引
     * @return 属性值
     */
    public static TypedValue peekAttrValue(TypedArray a, XmlPullParser xml, String attr, int index) {
        return hasAndroidAttr(xml, attr) ? a.peekValue(index) : null;
    }
}
