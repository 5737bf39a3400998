/*
 * Bundles a list of PersonalMyFragmentEntity items, a list of AllUserEntity users, a list of user
 * names and a fromcashe string, and carries them between Android components through a Parcel.
 */
package com.obbetix.tongshijian.domian;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 封装用户本人信息
 */
public class PersonalEntity implements Parcelable {
	
	private String fromcashe;
	private ArrayList<PersonalMyFragmentEntity> entitys;
	private ArrayList<AllUserEntity> allUserLists;
	private ArrayList<String> allUserNames;

	public ArrayList<String> getAllUserNames() {
		return allUserNames;
	}

	public void setAllUserNames(ArrayList<String> allUserNames) {
		this.allUserNames = allUserNames;
	}

	public String getFromcashe() {
		return fromcashe;
	}

	public void setFromcashe(String fromcashe) {
		this.fromcashe = fromcashe;
	}

	public ArrayList<PersonalMyFragmentEntity> getEntitys() {
		return entitys;
	}

	public void setEntitys(ArrayList<PersonalMyFragmentEntity> entitys) {
		this.entitys = entitys;
	}

	public ArrayList<AllUserEntity> getAllUserLists() {
		return allUserLists;
	}

	public void setAllUserLists(ArrayList<AllUserEntity> allUserLists) {
		this.allUserLists = allUserLists;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fromcashe);
		// writeList writes each element by its runtime type, so every element must be a type a
		// Parcel can write, such as Parcelable or Serializable, or the write throws.
		dest.writeList(entitys);
		dest.writeList(allUserLists);
		dest.writeStringList(allUserNames);
	}

	public static final Creator<PersonalEntity> CREATOR = new Creator<PersonalEntity>() {

		@Override
		public PersonalEntity createFromParcel(Parcel source) {
			// Reads must follow the write order: the string first, then entitys, then
			// allUserLists, then allUserNames.
			String fromcashe = source.readString();
			
			// This one loader serves both lists, and readArrayList uses it to load the classes of
			// the elements it rebuilds, so AllUserEntity must be reachable from the same loader.
			ClassLoader loader = PersonalMyFragmentEntity.class.getClassLoader();
			ArrayList<PersonalMyFragmentEntity> entitys = source.readArrayList(loader);
			
			ArrayList<AllUserEntity> allUserLists = source.readArrayList(loader);
			// Pairs with writeStringList, so a null list that was written out comes back as null.
			ArrayList<String> allUserNames = source.createStringArrayList();
			
			PersonalEntity e = new PersonalEntity();
			e.setFromcashe(fromcashe);
			e.setEntitys(entitys);
			e.setAllUserLists(allUserLists);
			e.setAllUserNames(allUserNames);
			
			return e;
		}

		@Override
		public PersonalEntity[] newArray(int size) {
			return new PersonalEntity[size];
		}
	};

	@Override
	public String toString() {
		// Prints fromcashe, entitys and allUserLists only.
		return "PersonalEntity [fromcashe=" + fromcashe + ", entitys="
				+ entitys + ", allUserLists=" + allUserLists + "]";
	}
	

}
