/*
 * Groups the three addresses of one fragment image (small, big and original) as strings and makes
 * them Parcelable. writeToParcel writes the three in that order, and CREATOR reads them back into
 * a new instance in the same order. Any address may be null, since Parcel string writes and reads
 * carry null through.
 */
package com.obbetix.tongshijian.domian;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 碎片里的一张图片：小图、大图、原图的地址。
 * Parcelable only: being Serializable as well would make Intent.putExtra(String, PictureEntity) ambiguous.
 */
public class PictureEntity implements Parcelable {

	private String smallPic; // 小图片
	private String bigPic; // 大图片
	private String originalPic; // 原图片

	public String getSmallPic() {
		return smallPic;
	}

	public void setSmallPic(String smallPic) {
		this.smallPic = smallPic;
	}

	public String getBigPic() {
		return bigPic;
	}

	public void setBigPic(String bigPic) {
		this.bigPic = bigPic;
	}

	public String getOriginalPic() {
		return originalPic;
	}

	public void setOriginalPic(String originalPic) {
		this.originalPic = originalPic;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the strings back in this same order.
		dest.writeString(smallPic);
		dest.writeString(bigPic);
		dest.writeString(originalPic);
	}

	/**
	 * Must stay public, static and named CREATOR so Parcelable unmarshalling can find it.
	 */
	public static final Parcelable.Creator<PictureEntity> CREATOR = new Creator<PictureEntity>() {

		@Override
		public PictureEntity createFromParcel(Parcel source) {
			PictureEntity entity = new PictureEntity();
			entity.setSmallPic(source.readString());
			entity.setBigPic(source.readString());
			entity.setOriginalPic(source.readString());
			return entity;
		}

		@Override
		public PictureEntity[] newArray(int size) {
			return new PictureEntity[size];
		}
	};
}
