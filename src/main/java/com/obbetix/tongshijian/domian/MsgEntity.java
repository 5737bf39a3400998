/*
 * Summarizes one private-message conversation: a user's id, name and avatar, plus the last message
 * and its time, all as strings that are set after construction and read back unchanged.
 */
package com.obbetix.tongshijian.domian;

/**
 * 一个私信会话（selfMessage）。
 */
public class MsgEntity {

	private String userId;
	private String userName;
	private String headPhoto; // 头像
	/**
	 * Kept as text; nothing here orders or compares conversations by it.
	 */
	private String lastTime; // 最后一条消息的时间
	private String message; // 最后一条消息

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

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
