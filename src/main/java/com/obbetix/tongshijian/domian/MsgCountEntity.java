/*
 * Carries message counts as strings and passes them between Android components as a Parcelable.
 */
package com.obbetix.tongshijian.domian;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 获取用户的消息数目
 */
public class MsgCountEntity implements Parcelable{
	private String totalNum;// 总数
	private String atFragmentNum;
	private String replyNum;
	private String messageNum;
	

	public String getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(String totalNum) {
		this.totalNum = totalNum;
	}

	public String getAtFragmentNum() {
		return atFragmentNum;
	}

	public void setAtFragmentNum(String atFragmentNum) {
		this.atFragmentNum = atFragmentNum;
	}

	public String getReplyNum() {
		return replyNum;
	}

	public void setReplyNum(String replyNum) {
		this.replyNum = replyNum;
	}

	public String getMessageNum() {
		return messageNum;
	}

	public void setMessageNum(String messageNum) {
		this.messageNum = messageNum;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is atFragmentNum, messageNum, replyNum, totalNum, and createFromParcel
		// reads in that same order; changing one side without the other would put each count into
		// the wrong field.
		dest.writeString(atFragmentNum);
		dest.writeString(messageNum);
		dest.writeString(replyNum);
		dest.writeString(totalNum);
	}

	public static final Parcelable.Creator<MsgCountEntity> CREATOR = new Creator<MsgCountEntity>() {

		@Override
		public MsgCountEntity createFromParcel(Parcel source) {
			
			String atFragmentNum = source.readString();
			String messageNum = source.readString();
			String replyNum = source.readString();
			String totalNum = source.readString();
			
			MsgCountEntity entity = new MsgCountEntity();
			entity.setAtFragmentNum(atFragmentNum);
			entity.setMessageNum(messageNum);
			entity.setReplyNum(replyNum);
			entity.setTotalNum(totalNum);
			
			return entity;
		}

		@Override
		public MsgCountEntity[] newArray(int size) {
			// The framework calls this to build typed arrays of this class; each slot starts as
			// null.
			return new MsgCountEntity[size];
		}
	};
}
