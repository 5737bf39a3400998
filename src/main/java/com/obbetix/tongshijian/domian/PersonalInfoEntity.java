/*
 * Carries one user's profile values as strings so Android can pass them between components through
 * a Parcel. writeToParcel writes the seven fields in a fixed order. CREATOR.createFromParcel reads
 * them back in that same order into a fresh instance filled through the setters. Adding, removing
 * or reordering a field must therefore change both methods together.
 */
package com.obbetix.tongshijian.domian;

import android.os.Parcel;
import android.os.Parcelable;

public class PersonalInfoEntity implements Parcelable{
	private String userId;
	private String userName;
	private String headPhoto;
	private String attentionMe;
	private String myAttention;
	private String fragmentCount;
	private String restoreCount;




	/**
	 * Android finds this field by name when unparceling the class, so it must stay public, static
	 * and named CREATOR.
	 */
	public static final Parcelable.Creator<PersonalInfoEntity> CREATOR = new Creator<PersonalInfoEntity>() {

		@Override
		public PersonalInfoEntity[] newArray(int size) {
			return new PersonalInfoEntity[size];
		}
	
		@Override
		public PersonalInfoEntity createFromParcel(Parcel source) {
			// read in the same order as writeToParcel writes
			String userId=source.readString();
			String userName=source.readString();
			String headPhoto=source.readString();
			String attentionMe=source.readString();
			String myAttention=source.readString();
			String fragmentCount=source.readString();
			String restoreCount=source.readString();
			
			// The order of the setter calls does not matter; only the order of the reads above
			// must match the write order.
			PersonalInfoEntity Entity=new PersonalInfoEntity();
			Entity.setUserId(userId);
			Entity.setUserName(userName);
			Entity.setMyAttention(myAttention);
			Entity.setHeadPhoto(headPhoto);
			Entity.setRestoreCount(restoreCount);
			Entity.setAttentionMe(attentionMe);
			Entity.setFragmentCount(fragmentCount);
			
			return Entity;
		}
	};
	
	
	public String getRestoreCount() {
		return restoreCount;
	}

	public void setRestoreCount(String restoreCount) {
		this.restoreCount = restoreCount;
	}

	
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


	public String getAttentionMe() {
		return attentionMe;
	}


	public void setAttentionMe(String attentionMe) {
		this.attentionMe = attentionMe;
	}


	public String getMyAttention() {
		return myAttention;
	}


	public void setMyAttention(String myAttention) {
		this.myAttention = myAttention;
	}


	public String getFragmentCount() {
		return fragmentCount;
	}


	public void setFragmentCount(String fragmentCount) {
		this.fragmentCount = fragmentCount;
	}


	@Override
	public int describeContents() {
		// Zero declares that no file descriptors are among the written values.
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null string is written with a null marker and comes back as null from readString, so
		// unset fields survive the round trip unchanged.
		dest.writeString(userId);
		dest.writeString(userName);
		dest.writeString(headPhoto);
		dest.writeString(attentionMe);
		dest.writeString(myAttention);
		dest.writeString(fragmentCount);
		dest.writeString(restoreCount);
	}


	@Override
	public String toString() {
		return "PersonalInfoEntity [userId=" + userId + ", userName="
				+ userName + ", headPhoto=" + headPhoto + ", attentionMe="
				+ attentionMe + ", myAttention=" + myAttention
				+ ", fragmentCount=" + fragmentCount + "]";
	}
	
}
