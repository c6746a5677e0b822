/*
 * One row of a tree that mixes folders, tags and two fixed entries. The type field decides whether
 * the folder or the tag field is read. The object is mutable, and expansion state is kept on the
 * row itself.
 */
package com.dranozo.android.phone.app;

import com.dranozo.entity.Tag;
import com.dranozo.entity.Thing;

public class TagFolderTreeItemData {

	public enum ItemType {
		Folder, Tag, TagTitle,TagAdmin
	}
	public ItemType type;
	public boolean expanded =false;
	public Tag tag;
	public Thing folder;
	public TagFolderTreeItemData(ItemType type)
	{
		this.type=type;
	}
	public Thing getFolder() {
		return folder;
	}
	/**
	 * Gives a key per row: the folder or tag id when set, otherwise the type name. Example: a Tag
	 * row with no tag returns "Tag". TagTitle and TagAdmin always return their type names.
	 */
	public String getId(){
		switch (type) {
		case Folder:
			return folder==null?ItemType.Folder.name():folder.getThingId();
		case Tag:
			return tag==null?ItemType.Tag.name():tag.getTagId();
		case TagTitle:
			return ItemType.TagTitle.name();
		case TagAdmin:
			return ItemType.TagAdmin.name();

		default:
			return "";
		}
	}
	public ItemType getType() {
		return type;
	}
	public Tag getTag() {
		return tag;
	}
	/**
	 * Folder and Tag rows dereference their object here, so it must be set first. TagTitle always
	 * reports children; TagAdmin never does.
	 */
	public boolean hasChildren(){
		switch (type) {
		case Folder:
			return folder.getChilds().size()>0;
		case Tag:
			return tag.getChilds().size()>0;
		case TagTitle:
			return true;
		case TagAdmin:
			return false;
		}
		return false;
	}
	public boolean isExpanded() {
		return expanded;
	}
	public boolean isDirectory() {
		// Every folder counts as a directory, but a tag only when its TagType is Dir. A Tag row
		// needs its tag set.
		return this.type==ItemType.Folder||(this.type==ItemType.Tag&&this.tag.getTagType()== Tag.TagType.Dir);
	}
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	public void setFolder(Thing folder) {
		this.folder = folder;
	}
	public void setTag(Tag tag) {
		this.tag = tag;
	}


}
