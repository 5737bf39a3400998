package com.obbetix.tongshijian.domian;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 被@的用户（JSON 数组 "AtUser" 的元素）。
 * Parcelable, because PersonalEntity writes lists of it with Parcel.writeList.
 */
public class AllUserEntity implements Parcelable {

	private String userId; // UserID
	private String userName; // UserName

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

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the strings back in this same order.
		dest.writeString(userId);
		dest.writeString(userName);
	}

	public static final Parcelable.Creator<AllUserEntity> CREATOR = new Creator<AllUserEntity>() {

		@Override
		public AllUserEntity createFromParcel(Parcel source) {
			AllUserEntity entity = new AllUserEntity();
			entity.setUserId(source.readString());
			entity.setUserName(source.readString());
			return entity;
		}

		@Override
		public AllUserEntity[] newArray(int size) {
			return new AllUserEntity[size];
		}
	};
}
