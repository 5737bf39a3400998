/*
 * Holds one department's id, name, pinyin name and three flags, all as plain strings. isPrivate,
 * isMyGroup and hasNewFrag are kept as text rather than booleans, and nothing in this class checks
 * or converts their values, so any string set on them is returned exactly as given.
 */
package com.obbetix.tongshijian.domian;

/**
 * 部门的实体类
 */
public class Group {

	private String groupID;
	private String groupName;
	private String isPrivate;// false：公共部门；true：私有部门 判断是否是私有分组
	private String isMyGroup;//true：已在分组中；false：不在分组中
	private String groupNamePinYin; //小组名字的拼音
	private String hasNewFrag;//有新动态的格式 hasNewFrag
	public String getGroupID() {
		return groupID;
	}
	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getIsPrivate() {
		return isPrivate;
	}
	public void setIsPrivate(String isPrivate) {
		this.isPrivate = isPrivate;
	}
	public String getIsMyGroup() {
		return isMyGroup;
	}
	public void setIsMyGroup(String isMyGroup) {
		this.isMyGroup = isMyGroup;
	}
	public String getGroupNamePinYin() {
		return groupNamePinYin;
	}
	public void setGroupNamePinYin(String groupNamePinYin) {
		this.groupNamePinYin = groupNamePinYin;
	}
	public String getHasNewFrag() {
		return hasNewFrag;
	}
	public void setHasNewFrag(String hasNewFrag) {
		this.hasNewFrag = hasNewFrag;
	}
	
}
