/*
 * Carries one user row for the fans, following and group-member lists as plain strings set after
 * construction. FansAdapter reads the name, department, position and avatar address. When the
 * avatar is null or empty, the row keeps the default image.
 */
package com.obbetix.tongshijian.domian;

/**
 * 粉丝 / 关注的人 / 小组成员（attentionme, myattention, groupuser）。
 */
public class FansEnttiy {

	private String userId;
	private String userName;
	private String headPhoto; // 头像
	private String pinyin; // 名字的拼音
	private String department; // 部门
	private String position; // 职位

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getHeadPhoto() {
		return headPhoto;
	}

	public void setHeadPhoto(String headPhoto) {
		this.headPhoto = headPhoto;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}
}
