/*
 * Holds one system notice as an id, message text and add time, all stored as the given strings.
 */
package com.obbetix.tongshijian.domian;

/**
 * 系统通知（myNotice）。
 */
public class MyNotice {

	private String messageID;
	private String message;
	private String addTime;

	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime;
	}
}
