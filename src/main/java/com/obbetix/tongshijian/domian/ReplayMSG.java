package com.obbetix.tongshijian.domian;

/**
 * 回复我的一条评论（myReply）。
 */
public class ReplayMSG {

	private String userID;
	private String replyID;
	private String userName;
	private String time;
	private String fragmentID;
	private String content;
	private String headPhoto; // 头像
	private String replyItem; // 被回复的内容（JSON 文本）

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getReplyID() {
		return replyID;
	}

	public void setReplyID(String replyID) {
		this.replyID = replyID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getFragmentID() {
		return fragmentID;
	}

	public void setFragmentID(String fragmentID) {
		this.fragmentID = fragmentID;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getHeadPhoto() {
		return headPhoto;
	}

	public void setHeadPhoto(String headPhoto) {
		this.headPhoto = headPhoto;
	}

	public String getReplyItem() {
		return replyItem;
	}

	public void setReplyItem(String replyItem) {
		this.replyItem = replyItem;
	}
}
