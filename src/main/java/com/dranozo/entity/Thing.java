/*
 * Models a task or a folder of tasks, identified by the pair of thingId and recurId. A non-empty
 * recurRule marks a recurring template and a non-empty recurId marks one occurrence of it;
 * getRecurType derives the kind from these two strings instead of storing it. A short bit field
 * records speech, alarm and body, and the has/setHas methods test or toggle single bits without
 * touching the others. isOutTime combines status, end time, finish time and the current clock to
 * decide overdue state. Priority is clamped to 1..5 on every set, and the child and tag lists are
 * created on first access.
 */
package com.dranozo.entity;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 任务.
 */

public class Thing extends com.dranozo.entity.Entity implements Comparable<Thing> {

    public enum DoRange{ One, Next, All,LookAll };

    /**
     * Each status has an integer code, and valueOf(int) maps the codes back.
     */
    public enum ThingStatus{
        Todo(0), Finish(201), All(250);

        private int value;
        private ThingStatus(int value) {
            this.value = value;
        }

        public int value(){
            return value;
        }

        public static ThingStatus valueOf(int value){
            switch (value){
                case 0: return Todo;
                case 201: return Finish;
                case 250: return All;
                default: Log.e("thing","ThingStatus error : " + value);
                    return Todo;
            }
        }
    }

    public enum ThingType{
        Folder(0),      //目录
        Thing(51);      //任务

        private int value;
        private ThingType(int value) {
            this.value = value;
        }

        public int value(){
            return value;
        }

        /**
         * Any code other than 0 or 51 is read as a Thing rather than a Folder.
         */
        public static ThingType valueOf(int value){
            switch (value){
                case 0: return Folder;
                case 51: return Thing;
                default: return Thing;
            }
        }
    }

    /**
     * Not stored on the entity; getRecurType computes it each time from recurId and recurRule.
     */
    public enum ThingRecurType{
        NoRecur, RecurMetadata, RecurData
    }

    public static final String THING_ROOT_ID = "0";
    public static final String INBOX_ID = "inbox";

     private String thingId = "";       //主键
     private String recurId = "";       //重复中的子项.有recurId 和 recurRule 说明是重复项目
     private String parentId = THING_ROOT_ID;        //父级
     private ThingType thingType = ThingType.Thing;  //任务类型

     private String title;              //标题
     private String remark = "";          //备注
     private Calendar dtStart = null;   //开始时间
     private Calendar dtEnd = null;     //结束时间.
     private Calendar dtFinish = null;  //完成时间
     private ThingStatus status = ThingStatus.Todo;    //状态
     private int priority = 1;             //优先级
     private String recurRule = "";  //重复规则
     private boolean isDel = false; //是否已删除（垃圾桶中）
     private boolean isOften = false;
     private boolean isSchedule = true;         //是否有时间属性
     private boolean isEncrypt = false;          //是否加密
     private String tags = "";       //标签
     /**
      * Read and written through getSortNumber and setSortNumber.
      */
     private double childSortNumber = 100.0;     //自己为父时的子项的顺序
     private int iconNumber = 0;
     private short flag = 0;  //0x01标志语音 0x02标志有提醒 0x04标志有正文

     private Calendar lastEditTime = null;
     private Calendar lastModify = null;
     private Calendar createTime = null;

    private List<Alarm> alarmList = null;
    private List<Tag> tagList = null;
     private List<Thing> childs = null;    //子项目
     /**
      * Counts are kept separately from the childs list: setChilds updates mChildSum, but adding to
      * the list returned by getChilds leaves it unchanged.
      */
     private int mChildSum = 0;
     private int mTodoChildSum = 0;

     @Override
     public boolean equals(Object obj) {
          if(null == obj || !(obj instanceof Thing)){
               return false;
          }
          Thing thing = (Thing) obj;
          // A thingId with different recurIds gives distinct objects, so each occurrence of a
          // recurring task is its own element in sets and maps.
          return thing.getThingId().equals(getThingId()) && thing.getRecurId().equals(getRecurId());
     }

     /**
      * Unlike getChilds and getTagList this list is not created lazily and is null until
      * setAlarmList is called.
      */
     public List<Alarm> getAlarmList() {
          return alarmList;
     }

     public int getChildSum() {
          return mChildSum;
     }

     public List<Thing> getChilds() {
          if(childs == null){
               childs = new ArrayList<>();
          }
          return childs;
     }

     public Calendar getCreateTime() {
          return createTime;
     }

     public Calendar getDtEnd() { return dtEnd; }

     public Calendar getDtFinish() { return dtFinish; }

     public Calendar getDtStart() {
          return dtStart;
     }

     public short getFlag() {
          return flag;
     }

     public int getIconNumber() {
          return iconNumber;
     }

     public Calendar getLastEditTime() {
          return lastEditTime;
     }

     public Calendar getLastModify() {
          return lastModify;
     }

     public String getParentId() {
          return parentId;
     }

     public int getPriority() {
          return priority;
     }

     public String getRecurId() {
          return recurId;
     }

     public String getRecurRuleStr() {
          return recurRule;
     }

     public ThingRecurType getRecurType(){

          // recurId is checked first, so a thing with both recurId and recurRule set counts as
          // RecurData, not RecurMetadata.
          if(!getRecurId().isEmpty()){
               return ThingRecurType.RecurData;
          }
          else if (!getRecurRuleStr().isEmpty()) {
               return ThingRecurType.RecurMetadata;
          }
          else {
              return ThingRecurType.NoRecur;
          }
     }

     public String getRemark() {
          return remark;
     }

     public double getSortNumber() {
          return childSortNumber;
     }

     public ThingStatus getStatus() {
          return status;
     }

     public List<Tag> getTagList() {
          // Built on first access, so callers can add tags without a null check.
          if(tagList == null){
               tagList = new ArrayList<Tag>();
          }
          return tagList;
     }

     public String getTags() { return tags; }

     public String getThingId() {
          return thingId;
     }

     public ThingType getThingType() {
          return thingType;
     }


     public String getTitle() {
          return title;
     }

     public int getTodoChildSum() {
          return mTodoChildSum;
     }

     public boolean hasAlarm(){
          // Masks one bit of flag, e.g. flag 0x06 gives hasAlarm and hasBody true but hasSpeech
          // false.
          return (getFlag() & 0x02) > 0;
     }

     public boolean hasBody(){
          return (getFlag() & 0x04) > 0;
     }

     public boolean hasParent(){
          // True for any non-empty parentId, including the default THING_ROOT_ID "0"; only an
          // empty string gives false.
          return !getParentId().isEmpty();
     }

     public boolean hasSpeech(){
          return (getFlag() & 0x01) > 0;
     }

     @Override
     public int hashCode() {
          // XOR of both id hashes, consistent with equals because equal objects share both ids.
          return getThingId().hashCode() ^ getRecurId().hashCode();
     }

     public boolean isDel() {
          return isDel;
     }

     public boolean isEncrypt() {
          return isEncrypt;
     }

     public boolean isOften() {
          return isOften;
     }

     public boolean isOutTime(){
          // Recurring templates and things without an end time are never overdue.
          if(getRecurType().equals(ThingRecurType.RecurMetadata) || dtEnd == null){
               return false;
          }

          if(getStatus().equals(ThingStatus.Finish)){
               // A finished thing is overdue only if it was finished after its end time; a missing
               // finish time counts as not overdue.
               return dtFinish != null && dtFinish.compareTo(dtEnd) > 0;
          }
          else {
               // An open thing is overdue once the current time passes dtEnd, so the result
               // changes over time without any field changing.
               return Calendar.getInstance().compareTo(dtEnd) > 0;
          }
     }

     public boolean isSchedule() {
          return isSchedule;
     }

     public void setAlarmList(List<Alarm> alarmList) {
          this.alarmList = alarmList;
     }

     public void setChildSum(int mChildSum) {
          this.mChildSum = mChildSum;
     }

     public void setChilds(List<Thing> childs) {
          this.childs = childs;
          // A null list sets the count to 0, and a later getChilds then creates an empty list.
          this.mChildSum = childs == null ? 0 : childs.size();
     }

     public void setCreateTime(Calendar createTime) {
          this.createTime = createTime;
     }

     public void setDel(boolean del) {
          isDel = del;
     }

     public void setDtEnd(Calendar dtEnd) { this.dtEnd = dtEnd; }

     public void setDtFinish(Calendar dtFinish) { this.dtFinish = dtFinish; }

     public void setDtStart(Calendar dtStart) {
          this.dtStart = dtStart;
     }

     public void setFlag(short flag) {
          this.flag = flag;
     }

     public void setHasAlarm(boolean hasAlarm) {
          // Sets or clears only bit 0x02, e.g. flag 0x05 becomes 0x07 on true and stays 0x05 on
          // false. The cast is needed because the bit operations produce an int.
          this.flag = (short) (hasAlarm ? (this.flag | 0x02) : (this.flag & (~0x02)));
     }

     public void setHasBody(boolean hasBody) {
          // Same pattern as setHasAlarm for bit 0x04.
          this.flag = (short) (hasBody ? (this.flag | 0x04) : (this.flag & (~0x04)));
     }

     public void setHasSpeech(boolean hasSpeech) {
          // Same pattern for bit 0x01.
          this.flag = (short) (hasSpeech ? (this.flag | 0x01) : (this.flag & (~0x01)));
     }

     public void setIconNumber(int iconNumber) {
          this.iconNumber = iconNumber;
     }

     public void setIsEncrypt(boolean isEncrypt) {
          this.isEncrypt = isEncrypt;
     }

     public void setIsSchedule(boolean schedule) {
          isSchedule = schedule;
     }

     public void setLastEditTime(Calendar lastEditTime) {
          this.lastEditTime = lastEditTime;
     }

     public void setLastModify(Calendar lastModify) {
          this.lastModify = lastModify;
     }

     public void setOften(boolean often) {
          isOften = often;
     }

     public void setParentId(String parentId) {
          this.parentId = parentId;
     }

     public void setPriority(int priority) {
          // Clamps into 1..5: for example 9 is stored as 5, and 0 or -3 as 1.
          if(priority > 5){
               priority = 5;
          }
          this.priority = priority < 1 ? 1 : priority;
     }

     public void setRecurId(String recurId) {
          this.recurId = recurId;
     }

     public void setRecurRuleStr(String recurRule) {
          this.recurRule = recurRule;
     }

     public void setRemark(String remark) {
          this.remark = remark;
     }

     public void setSortNumber(double sortNumber) {
          this.childSortNumber = sortNumber;
     }

     public void setStatus(ThingStatus status) {
          this.status = status;
     }

     public void setTagList(List<Tag> tagList) {
          this.tagList = tagList;
     }

     public void setTags(String tags) { this.tags = tags; }

     public void setThingId(String thingId) {
          this.thingId = thingId;
     }

     public void setThingType(ThingType thingType) {
          this.thingType = thingType;
     }

     public void setTitle(String title) {
          this.title = title;
     }

     public void setTodoChildSum(int mTodoChildSum) {
          this.mTodoChildSum = mTodoChildSum;
     }

     @Override
     public String toString() {
          return "Thing{" +
                  "thingId='" + thingId + '\'' +
                  ", recurId='" + recurId + '\'' +
                  ", title='" + title + '\'' +
                  ", status=" + status +
                  ", dtStart=" + dtStart +
                  ", dtEnd=" + dtEnd +
                  ", dtFinish=" + dtFinish +
                  '}';
     }

     @Override
     public int compareTo(Thing o) {
          // Orders by thingId, then by recurId, so all occurrences of one thing sit together, and
          // the ordering matches equals.
          int temp =  getThingId().compareTo(o.getThingId());
          if(temp == 0){
               return getRecurId().compareTo(o.getRecurId());
          }
          return temp;
     }
}
