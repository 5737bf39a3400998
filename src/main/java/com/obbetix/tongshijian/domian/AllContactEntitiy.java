/*
 * Represents one address-book contact as six string fields, and lets it cross Intent or Bundle
 * boundaries as a Parcelable. writeToParcel writes every field as a string in declaration order.
 * CREATOR builds a new instance and reads the strings back through the setters in that same order.
 * A field added later must be written and read at the same position in both.
 */
package com.obbetix.tongshijian.domian;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 通讯录里的一个联系人（userlist）。
 * Parcelable, because the whole list is passed to AllContactInfoSearchActivity as an intent extra.
 */
public class AllContactEntitiy implements Parcelable {

	private String userId;
	private String userName;
	/**
	 * Selection state is kept as a string, not a boolean, and passes through parceling unchanged.
	 */
	private String isSelect;
	private String pinYin; // 名字的拼音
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

	public void setIsSelect(String isSelect) {
		this.isSelect = isSelect;
	}

	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setPosition(String position) {
		this.position = position;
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
		dest.writeString(isSelect);
		dest.writeString(pinYin);
		dest.writeString(department);
		dest.writeString(position);
	}

	/**
	 * Android finds this public static field named CREATOR to unparcel the class; newArray sizes
	 * the arrays used for lists of contacts.
	 */
	public static final Parcelable.Creator<AllContactEntitiy> CREATOR = new Creator<AllContactEntitiy>() {

		@Override
		public AllContactEntitiy createFromParcel(Parcel source) {
			AllContactEntitiy entity = new AllContactEntitiy();
			entity.setUserId(source.readString());
			entity.setUserName(source.readString());
			entity.setIsSelect(source.readString());
			entity.setPinYin(source.readString());
			entity.setDepartment(source.readString());
			entity.setPosition(source.readString());
			return entity;
		}

		@Override
		public AllContactEntitiy[] newArray(int size) {
			return new AllContactEntitiy[size];
		}
	};
}
