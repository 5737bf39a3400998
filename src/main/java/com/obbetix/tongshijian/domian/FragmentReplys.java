/*
 * Pairs a reply list with a list of @-mentioned users; the setters store the given lists and the
 * getters return them without copying, so callers share the same list objects.
 */
package com.obbetix.tongshijian.domian;

import java.util.ArrayList;

public class FragmentReplys {
	/** 使用@的用户列表 */
	private ArrayList<AllUserEntity> atuser;
	/** 保存评论列表 */
	private ArrayList<FragmentReply> fragmentReply;

	public ArrayList<AllUserEntity> getAtuser() {
		return atuser;
	}

	public void setAtuser(ArrayList<AllUserEntity> atuser) {
		this.atuser = atuser;
	}

	public ArrayList<FragmentReply> getFragmentReply() {
		return fragmentReply;
	}

	public void setFragmentReply(ArrayList<FragmentReply> fragmentReply) {
		this.fragmentReply = fragmentReply;
	}

}
