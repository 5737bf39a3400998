/*
 * Holds one content item with its author, counters, an optional picture, a document and a picture
 * list, and can nest another item of the same type, all transferable through an Android Parcel.
 * writeToParcel writes thirteen strings, then the nested item, the single picture and the
 * document, and last the picture list. CREATOR.createFromParcel reads the same sequence back and
 * fills a new instance through the setters. The two methods share no state but depend on an
 * identical field order, so any field change has to be made in both.
 */
package com.obbetix.tongshijian.domian;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PersonalMyFragmentEntity implements Parcelable {

	private String fragmentID;
	private String fragmentNote;
	private String isFavorite;
	private String time ;
	private String source;
	private String fowardTimes;
	private String replyTimes;
	private String fragmentType;
	private String userID;
	private String userName;
	private String docType;
	/**
	 * Another instance of this class held inside this one; it is parceled through its own
	 * writeToParcel, so a chain of nested items is written and read recursively, and a null value
	 * ends the chain.
	 */
	private PersonalMyFragmentEntity entity = null;
	private String userPicture ;
	private String privateNotice;
	/**
	 * Written with writeList and read with readArrayList, so each element goes through the generic
	 * Parcel value encoding; a null list reads back as null.
	 */
	private ArrayList<PictureEntity> pictures;
	private PictureEntity pictureEntity ; 
	/**
	 * Document must implement Parcelable for writeParcelable to accept it; a null document is
	 * allowed and reads back as null.
	 */
	private Document document = null ;

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public String getPrivateNotice() {
		return privateNotice;
	}

	public void setPrivateNotice(String privateNotice) {
		this.privateNotice = privateNotice;
	}

	public String getUserPicture() {
		return userPicture;
	}

	public void setUserPicture(String userPicture) {
		this.userPicture = userPicture;
	}

	/**
	 * Returns the same shared Creator that the CREATOR field holds.
	 */
	public static Parcelable.Creator<PersonalMyFragmentEntity> getCreator() {
		return CREATOR;
	}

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

	public ArrayList<PictureEntity> getPictures() {
		return pictures;
	}

	public void setPictures(ArrayList<PictureEntity> pictures) {
		this.pictures = pictures;
	}

	public PersonalMyFragmentEntity getEntity() {
		return entity;
	}

	public void setEntity(PersonalMyFragmentEntity entity) {
		this.entity = entity;
	}

	public String getFragmentID() {
		return fragmentID;
	}

	public void setFragmentID(String fragmentID) {
		this.fragmentID = fragmentID;
	}

	public String getFragmentNote() {
		return fragmentNote;
	}

	public void setFragmentNote(String fragmentNote) {
		this.fragmentNote = fragmentNote;
	}

	public String getIsFavorite() {
		return isFavorite;
	}

	public void setIsFavorite(String isFavorite) {
		this.isFavorite = isFavorite;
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

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public int describeContents() {
		// Zero declares that no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The write order here is the wire format: createFromParcel reads values by position, so
		// moving one line shifts every later value into the wrong field.
		dest.writeString(fowardTimes);
		dest.writeString(fragmentNote);
		dest.writeString(fragmentType);
		dest.writeString(replyTimes);
		dest.writeString(source);
		dest.writeString(time);
		dest.writeString(userName);
		dest.writeString(fragmentID);
		dest.writeString(isFavorite);
		dest.writeString(userID);
		dest.writeString(userPicture);
		dest.writeString(privateNotice);
		dest.writeString(docType);
		// Each nested Parcelable is written with its class name so that readParcelable can
		// instantiate it; null writes a marker that reads back as null.
		dest.writeParcelable(entity, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(pictureEntity, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeParcelable(document, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeList(pictures);
	}

	public static final Parcelable.Creator<PersonalMyFragmentEntity> CREATOR = new Creator<PersonalMyFragmentEntity>() {

		@Override
		public PersonalMyFragmentEntity[] newArray(int size) {
			// Parcel uses this when it needs a typed array of this class.
			return new PersonalMyFragmentEntity[size];
		}

		@Override
		public PersonalMyFragmentEntity createFromParcel(Parcel source) {
			String fowardTimes = source.readString();
			String fragmentNote = source.readString();
			String fragmentType = source.readString();
			String replyTimes = source.readString();
			String _source = source.readString();
			String time = source.readString();
			String userName = source.readString();
			String fragmentID = source.readString();
			String isFavorite = source.readString();
			String userID = source.readString();
			String userPic = source.readString();
			String privateNotice = source.readString();
			String docType = source.readString() ;
			// The nested item is read with this class's loader, which resolves the class name
			// stored by writeParcelable.
			ClassLoader transmitLoader = PersonalMyFragmentEntity.class
					.getClassLoader();
			PersonalMyFragmentEntity transEntity = source
					.readParcelable(transmitLoader);
			ClassLoader _picLoader = PictureEntity.class.getClassLoader();
			PictureEntity picEntity = source.readParcelable(_picLoader) ;
			ClassLoader docLoader = Document.class.getClassLoader() ;
			Document document = source.readParcelable(docLoader) ;
			// The list elements are decoded with the PictureEntity loader so their class can be
			// found; this read must stay last, matching writeList at the end of writeToParcel.
			ClassLoader picLoader = PictureEntity.class.getClassLoader() ;
			ArrayList<PictureEntity> picEntitys = source.readArrayList(picLoader) ;
			
			// The setters can run in any order; only the reads above are order-sensitive.
			PersonalMyFragmentEntity entity = new PersonalMyFragmentEntity();
			entity.setFowardTimes(fowardTimes);
			entity.setFragmentNote(fragmentNote);
			entity.setFragmentType(fragmentType);
			entity.setReplyTimes(replyTimes);
			entity.setSource(_source);
			entity.setDocType(docType);
			entity.setTime(time);
			entity.setUserName(userName);
			entity.setUserID(userID);
			entity.setUserPicture(userPic);
			entity.setPrivateNotice(privateNotice);
			entity.setEntity(transEntity);
			entity.setPictures(picEntitys);
			entity.setFragmentID(fragmentID);
			entity.setPictureEntity(picEntity);
			entity.setIsFavorite(isFavorite);
			entity.setDocument(document);
			
			return entity;
		}
	};

	@Override
	public String toString() {
		// Builds text for logging; the nested item is appended through its own toString, so nested
		// items appear inline.
		return "PersonalMyFragmentEntity [fragmentID=" + fragmentID
				+ ", fragmentNote=" + fragmentNote + ", isFavorite="
				+ isFavorite + ", time=" + time + ", source=" + source
				+ ", fowardTimes=" + fowardTimes + ", replyTimes=" + replyTimes
				+ ", fragmentType=" + fragmentType + ", userID=" + userID
				+ ", userName=" + userName + ", entity=" + entity
				+ ", userPicture=" + userPicture + ", privateNotice="
				+ privateNotice + ", pictures=" + pictures + ", pictureEntity="
				+ pictureEntity + ", document=" + document + "]";
	}

}
