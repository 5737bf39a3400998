/*
 * Holds a content item's text, counters, author details, one picture, a document and a picture
 * list, and moves them through an Android Parcel. writeToParcel writes nine strings, then the
 * picture list, then the single picture and the document. CREATOR.createFromParcel reads them back
 * in exactly that sequence and assembles a new instance through the setters. Unlike
 * PersonalMyFragmentEntity, this class writes the list before the two nested objects, so the read
 * code cannot be copied between the two classes.
 */
package com.obbetix.tongshijian.domian;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TransmitEntity implements Parcelable {

	private String fowardTimes; // 转发数目
	private String fragmentNote; // 碎片的文字内容
	private String fragmentType; // 碎片类型
	private String replyTimes; // 回复数目
	private String source; // 碎片来源
	private String time; // 时间戳
	private String userName;
	private String userId;
	private String userUrl;
	/**
	 * PictureEntity and Document must be Parcelable for writeParcelable to accept them; either may
	 * be null and then reads back as null.
	 */
	private PictureEntity pictureEntity; 
	private Document document = null ;
	/**
	 * Parceled with writeList, so a null list reads back as null rather than as an empty list.
	 */
	private ArrayList<PictureEntity> pictures ; 
	

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public PictureEntity getPictureEntity() {
		return pictureEntity;
	}

	public void setPictureEntity(PictureEntity pictureEntity) {
		this.pictureEntity = pictureEntity;
	}

	public String getUserUrl() {
		return userUrl;
	}

	public void setUserUrl(String userUrl) {
		this.userUrl = userUrl;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFragmentNote() {
		return fragmentNote;
	}

	public void setFragmentNote(String fragmentNote) {
		this.fragmentNote = fragmentNote;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getSource() {
		return source;
	}
	
	public void setSource(String source) {
		this.source = source;
	}

	public String getFowardTimes() {
		return fowardTimes;
	}

	public void setFowardTimes(String fowardTimes) {
		this.fowardTimes = fowardTimes;
	}

	public String getReplyTimes() {
		return replyTimes;
	}

	public void setReplyTimes(String replyTimes) {
		this.replyTimes = replyTimes;
	}

	public String getFragmentType() {
		return fragmentType;
	}

	public void setFragmentType(String fragmentType) {
		this.fragmentType = fragmentType;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public ArrayList<PictureEntity> getPictures() {
		return pictures;
	}

	public void setPictures(ArrayList<PictureEntity> pictures) {
		this.pictures = pictures;
	}

	@Override
	public int describeContents() {
		// Zero declares that no file descriptors are among the written values.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The format is positional: createFromParcel reads these values in this order, so a change
		// here needs the same change there.
		dest.writeString(fowardTimes);
		dest.writeString(fragmentNote);
		dest.writeString(fragmentType);
		dest.writeString(replyTimes);
		dest.writeString(source);
		dest.writeString(time);
		dest.writeString(userName);
		dest.writeString(userId);
		dest.writeString(userUrl) ;
		// The list is written before the two nested objects, and the reader depends on that
		// placement.
		dest.writeList(pictures);
		// writeParcelable records the class name first, which lets readParcelable rebuild the
		// right type with the given loader.
		dest.writeParcelable(pictureEntity, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(document, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	}

	public static final Parcelable.Creator<TransmitEntity> CREATOR = new Creator<TransmitEntity>() {

		@Override
		public TransmitEntity[] newArray(int size) {
			return new TransmitEntity[size];
		}

		@Override
		public TransmitEntity createFromParcel(Parcel source) {
			String fowardTimes = source.readString();
			String fragmentNote = source.readString();
			String fragmentType = source.readString();
			String replyTimes = source.readString();
			String _source = source.readString();
			String time = source.readString();
			String userName = source.readString();
			String userId = source.readString();
			String userUrl = source.readString() ;
			// This loader resolves the class name stored for each list element.
			ClassLoader picLoader = PictureEntity.class.getClassLoader() ;
			// pictures are written with writeList
			ArrayList<PictureEntity> picEntitys = source.readArrayList(picLoader) ;
			ClassLoader _picLoader = PictureEntity.class.getClassLoader() ;
			PictureEntity picEntity = source.readParcelable(_picLoader) ;
			ClassLoader docLoader = Document.class.getClassLoader() ;
			Document docEntity = source.readParcelable(docLoader) ;
			
			
			// The order of the setter calls is free; only the reads above must follow the write
			// order.
			TransmitEntity entity = new TransmitEntity();
			entity.setFowardTimes(fowardTimes);
			entity.setFragmentNote(fragmentNote);
			entity.setFragmentType(fragmentType);
			entity.setReplyTimes(replyTimes);
			entity.setSource(_source);
			entity.setTime(time);
			entity.setPictureEntity(picEntity);
			entity.setUserName(userName);
			entity.setUserId(userId);
			entity.setUserUrl(userUrl);
			entity.setPictures(picEntitys);
			entity.setDocument(docEntity);
			return entity;
		}
	};

	@Override
	public String toString() {
		// Builds text for logging; the picture list appears through ArrayList's toString, which
		// calls each element's toString.
		return "TransmitEntity [fragmentNote=" + fragmentNote
				+ ", time=" + time + ", source=" + source + ", fowardTimes="
				+ fowardTimes + ", replyTimes=" + replyTimes
				+ ", fragmentType=" + fragmentType + ", userName=" + userName
				+ "] ,useId=" + userId + " ,userUrl=" + userUrl + " ,picEntitys: " + pictures;
	}
	
}
