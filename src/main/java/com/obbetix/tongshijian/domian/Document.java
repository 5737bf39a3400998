/*
 * Describes a document attached to a fragment: its address, display name, preview-image address
 * and type, all as strings. It can travel as a Parcelable, where writeToParcel and CREATOR use the
 * same four-field order. It can also go through Java serialization, whose stream is tied to
 * serialVersionUID.
 */
package com.obbetix.tongshijian.domian;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 碎片附带的文档。
 * Parcelable for the fragment entities; Serializable because Fragments (Serializable) holds one.
 */
public class Document implements Parcelable, Serializable {

	/**
	 * Keeping this value fixed lets serialized instances stay readable after compatible class
	 * changes; changing it makes older streams fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String document; // 文档地址
	private String documentName; // 文档名
	private String documentShowPic; // 预览图地址
	private String docType; // 文档类型 doc/pdf/xls/ppt/rar/zip...

	public String getDocument() {
		return document;
	}

	public void setDocument(String document) {
		this.document = document;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public String getDocumentShowPic() {
		return documentShowPic;
	}

	public void setDocumentShowPic(String documentShowPic) {
		this.documentShowPic = documentShowPic;
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads the strings back in this same order.
		dest.writeString(document);
		dest.writeString(documentName);
		dest.writeString(documentShowPic);
		dest.writeString(docType);
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them; swapping two reads would silently
	 * put, for example, the name into the address field.
	 */
	public static final Parcelable.Creator<Document> CREATOR = new Creator<Document>() {

		@Override
		public Document createFromParcel(Parcel source) {
			Document entity = new Document();
			entity.setDocument(source.readString());
			entity.setDocumentName(source.readString());
			entity.setDocumentShowPic(source.readString());
			entity.setDocType(source.readString());
			return entity;
		}

		@Override
		public Document[] newArray(int size) {
			return new Document[size];
		}
	};
}
