/*
 * Holds one message with its id, text, time, sender id and name, and the sender's and receiver's
 * head photos, all as strings, and carries it between Android components as a Parcelable.
 */
package com.obbetix.tongshijian.domian;

import android.os.Parcel;
import android.os.Parcelable;

public class MsgDetailEntity implements Parcelable {

	private String messageId;
	private String sendUerId;
	private String message;
	private String addTime;
	private String sendHeadPhoto;
	private String sendUserName;
	private String reciveHeadPhoto;
	

	public String getSendUerId() {
		return sendUerId;
	}

	public void setSendUerId(String sendUerId) {
		this.sendUerId = sendUerId;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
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

	public String getSendUserName() {
		return sendUserName;
	}

	public void setSendUserName(String sendUserName) {
		this.sendUserName = sendUserName;
	}

	public String getSendHeadPhoto() {
		return sendHeadPhoto;
	}

	public void setSendHeadPhoto(String sendHeadPhoto) {
		this.sendHeadPhoto = sendHeadPhoto;
	}

	public String getReciveHeadPhoto() {
		return reciveHeadPhoto;
	}

	public void setReciveHeadPhoto(String reciveHeadPhoto) {
		this.reciveHeadPhoto = reciveHeadPhoto;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Seven strings go out in field declaration order; createFromParcel must read them back in
		// exactly this sequence because a Parcel keeps no field names.
		dest.writeString(messageId);
		dest.writeString(sendUerId);
		dest.writeString(message);
		dest.writeString(addTime);
		dest.writeString(sendHeadPhoto);
		dest.writeString(sendUserName);
		dest.writeString(reciveHeadPhoto);
	}

	public static final Parcelable.Creator<MsgDetailEntity> CREATOR = new Creator<MsgDetailEntity>() {

		@Override
		public MsgDetailEntity createFromParcel(Parcel source) {
			
			// Reads follow the write order; the setter calls below may come in any order because
			// each value is already held in its own local.
			String messageId = source.readString();
			String sendUerId = source.readString();
			String message = source.readString();
			String addTime = source.readString();
			String sendHeadPhoto = source.readString();
			String sendUserName = source.readString();
			String reciveHeadPhoto = source.readString();
			
			MsgDetailEntity entity = new MsgDetailEntity();
			entity.setSendUerId(sendUerId);
			entity.setMessageId(messageId);
			entity.setMessage(message);
			entity.setSendUserName(sendUserName);
			entity.setAddTime(addTime);
			entity.setSendHeadPhoto(sendHeadPhoto);
			entity.setReciveHeadPhoto(reciveHeadPhoto);
			
			
			return entity;
		}

		@Override
		public MsgDetailEntity[] newArray(int size) {
			// The framework calls this for Parcelable arrays; each slot starts as null.
			return new MsgDetailEntity[size];
		}
	};

	@Override
	public String toString() {
		// Lists all seven fields, in a different order from the Parcel layout.
		return "MsgDetailEntity [messageId=" + messageId + ", message="
				+ message + ", addTime=" + addTime + ", sendUerId=" + sendUerId
				+ ", sendUserName=" + sendUserName + ", sendHeadPhoto="
				+ sendHeadPhoto + ", reciveHeadPhoto=" + reciveHeadPhoto + "]";
	}

}
