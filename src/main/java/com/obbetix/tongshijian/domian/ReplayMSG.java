/*
 * Extends a fragment comment with the replied-to content, which is kept as raw JSON text for the
 * reader to parse.
 */
package com.obbetix.tongshijian.domian;

/**
 * 回复我的一条评论（myReply）：一条评论，加上被回复的内容。
 */
public class ReplayMSG extends FragmentReply {

	private String replyItem; // 被回复的内容（JSON 文本）

	public String getReplyItem() {
		return replyItem;
	}

	public void setReplyItem(String replyItem) {
		this.replyItem = replyItem;
	}
}
