/*
 * Holds one tag of a tree of tags: its id, its parent's id (ROOT_TAG_ID for top-level tags), its
 * name and expression, plus display data kept alongside it, namely the dotted full name, a task
 * count and a lazily built child list. The TagType enum translates between constants and integer
 * codes, and an unknown code falls back to General. Equality, hashing and natural ordering all use
 * only tagId, so two instances with the same id count as the same tag even when their other fields
 * differ. getLevel reads depth from the dots in fullName, which is why setName can strip dots from
 * a name.
 */
package com.dranozo.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 标签.
 */

public class Tag extends Entity implements Comparable<Tag> {

    /**
     * Each constant carries an integer code, and value() and valueOf(int) convert in both
     * directions for every listed code.
     */
    public enum TagType {
        AllThings(11),          //全部
        OutTimeTodo(15),        //逾期
        Inbox(51),              //收集箱
        General(101),           //一般
        Dir(106),               //目录
        TagId(130),             //标签Id
        TagName(131),           //标签名
        TagFullName(132),       //标签FullName.
        Title(140),             //标题
        Prority(141),           //优先级
        Remark(142),            //备注
        Status(143),            //状态
        InTime(150),            //有时间属性
        StartTime(151),         //开始时间
        EndTime(152),           //截止时间
        FinishTime(153),        //完成时间
        CreateTime(154),        //创建时间
        ModifyTime(155),        //修改时间
        Cycle(160),             //循环
        Alarm(165),             //提醒
        HasTag(170),            //有标签
        HasInTime(171),         //有时间
        HasChild(172),          //有子任务
        HasParent(173),         //有父任务
        HasRemark(175),         //有备注
        Multiterm(201);         //复合属性

        private int value;
        private TagType(int value) {
            this.value = value;
        }

        public int value(){
            return value;
        }

        /**
         * Overloads the enum's built-in valueOf(String) with a lookup by numeric code. Any
         * unlisted code, such as 0 or 999, returns General rather than null or an exception, so a
         * caller cannot tell an unknown code from a real General tag.
         */
        public static TagType valueOf(int value){

            switch (value){
                case 11: return AllThings;
                case 15: return OutTimeTodo;
                case 51: return Inbox;
                case 101: return General;
                case 106: return Dir;
                case 130: return TagId;
                case 131: return TagName;
                case 132: return TagFullName;
                case 140: return Title;
                case 141: return Prority;
                case 142: return Remark;
                case 143: return Status;
                case 150: return InTime;
                case 151: return StartTime;
                case 152: return EndTime;
                case 153: return FinishTime;
                case 154: return CreateTime;
                case 155: return ModifyTime;
                case 160: return Cycle;
                case 165: return Alarm;
                case 170: return HasTag;
                case 171: return HasInTime;
                case 172: return HasChild;
                case 173: return HasParent;
                case 175: return HasRemark;
                case 201: return Multiterm;
                default: return General;
            }
        }
    }

    /**
     * Default parentId of every new Tag, so a tag whose parent is never set sits at the top level.
     */
    public static final String ROOT_TAG_ID = "0";
    public static final int NO_SELECT_TAG_MAX_VALUE = 50;


    private String tagId = "";                //标签ID
    private String parentId = ROOT_TAG_ID;    //父级ID
    private String name = "";                 //标签名
    private String expression = "";           //表达式
    /**
     * Only a default value; compareTo ignores it and orders by tagId instead.
     */
    private double sortNumber = 100.0;        //顺序小的放前面
    private boolean isOften = false;          //是否经常
    private String remark = "";               //备注
    private Calendar lastModify = null;
    private Calendar createTime = null;

    /**
     * Neither thingsSum nor fullName takes part in equals, hashCode or compareTo.
     */
    private int thingsSum = 0;    //任务统计
    private List<Tag> childs = null;   //自己的子标签
    private String fullName = "";    //全名为了快速显示
    private TagType tagType = TagType.General;


    /**
     * Creates the list on first access and keeps it, so callers never receive null and can add
     * children directly to the returned list.
     */
    public List<Tag> getChilds() {
        if(childs == null){
            childs = new ArrayList<>();
        }
        return childs;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public String getExpression() {
        return expression;
    }

    public String getFullName() {
        return fullName;
    }

    public Calendar getLastModify() {
        return lastModify;
    }

    //级别
    public int getLevel(){
        // Counts dot-separated segments of fullName, e.g. "work.home.garden" gives 3. An empty
        // fullName still yields 1, because splitting "" returns a single empty element.
        return fullName.split("\\.").length;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public String getRemark() {
        return remark;
    }

    public double getSortNumber() {
        return sortNumber;
    }

    public String getTagId() {
        return tagId;
    }

    public TagType getTagType(){
        return tagType;
    }

    public int getThingsSum() {
        return thingsSum;
    }

    public boolean isOften() {
        return isOften;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setIsOften(boolean often) {
        isOften = often;
    }

    public void setLastModify(Calendar lastModify) {
        this.lastModify = lastModify;
    }

    public void setName(String name, boolean replaceDot) {

        // With replaceDot true every "." becomes "_", e.g. "v1.2" is stored as "v1_2", so the name
        // cannot add a false level when used in a dotted full name that getLevel counts.
        if(replaceDot) {
            // 标签不能直接带 "."
            this.name = name.replace(".", "_");
        }else{
            this.name = name;
        }
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSortNumber(double sortNumber) {
        this.sortNumber = sortNumber;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setTagType(TagType tagType) {
        this.tagType = tagType;
    }

    public void setThingsSum(int thingsSum) {
        this.thingsSum = thingsSum;
    }



    @Override
    public String toString() {
        return "Tag{" +
                "tatId='" + tagId + '\'' +
                ", parentId='" + parentId + '\'' +
                ", name='" + name + '\'' +
                ", express='" + expression + '\'' +
                ", remark='" + remark + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof Tag)){
            return false;
        }
        // Compares tagId only, so a tag loaded twice with edited names or remarks is still equal
        // to its earlier copy.
        return ((Tag)obj).getTagId().equals(getTagId());
    }

    @Override
    public int hashCode() {
        // Hashes tagId alone, which matches equals, so Tags can be used as keys in hash-based
        // collections.
        return getTagId().hashCode();
    }

    @Override
    public int compareTo(Tag o) {
        // Plain String ordering of ids, which is lexicographic, so "10" sorts before "9".
        return getTagId().compareTo(o.getTagId());
    }

}
