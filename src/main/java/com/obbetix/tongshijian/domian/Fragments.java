/*
 * Models one posted item, filled either through setters or by parser from a JSON object string.
 * parser reads the required keys with getString, which throws JSONException when a key is absent,
 * and stores null for optional keys that are missing or JSON null. The FragmentType value decides
 * whether picture URLs or a Document are also read. A non-empty Transmit value is parsed the same
 * way into a nested Fragments, so forwarded items form a chain of objects.
 */
package com.obbetix.tongshijian.domian;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态 模型类
 */
public class Fragments implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fragmentID;// 动态id
	private String fragmentNote;// 动态说明
	private String isFavorite;//如果是别人的动态，可能没有该字段
	private String time;// 时间
	private String source;// 来源
	private String fowardTimes;// 转过
	private String replyTimes;// 回复
	private String fragmentType;// 动态的类型

	private String smallPic;// 小图片
	private String bigPic;// 大图片
	private String originalPic;// 原图片
	private String userPicture;// 头像
	private String userID;
	private String userName;// 用户名
	/**
	 * Stays null unless the JSON had a Transmit value other than "{}".
	 */
	private Fragments transmit = null;// 如果是该用户进入了了别人的个人空间，则没有该字段
	private String privateNotice;
	/**
	 * Set only for FragmentType Document; because this class is Serializable, serializing an
	 * instance with a non-null documents also needs Document to be Serializable.
	 */
	private Document documents=null;//“Document”

	public Fragments() {
	}

	/**
	 * Parses at construction; parser comes back through this constructor for Transmit, once per
	 * nesting level.
	 */
	public Fragments(String transmit) throws JSONException {
		parser(transmit);
	}

	/**
	 * The picture and document fields are written only inside their own branch, so calling parser
	 * again on a used object leaves their earlier values in place when the new JSON takes a
	 * different branch.
	 */
	public void parser(String json) throws JSONException {
		JSONObject jo = new JSONObject(json);

			if (!jo.isNull("FragmentID")) {
				this.fragmentID = jo.getString("FragmentID");
			} else {
				this.fragmentID = null;
			}
			this.fragmentNote = jo.getString("FragmentNote");

			if (!jo.isNull("IsFavorite")) {
				this.isFavorite = jo.getString("IsFavorite");
			} else {
				this.isFavorite = null;
			}
			this.time = jo.getString("Time");
			this.source = jo.getString("Source");
			this.fowardTimes = jo.getString("FowardTimes");
			this.replyTimes = jo.getString("ReplyTimes");
						
			if (!jo.isNull("FragmentType")) {
				this.fragmentType = jo.getString("FragmentType");

				// The match is exact, trailing comma included: a type of plain Picture takes
				// neither branch and leaves the picture fields null on a new object.
				if (this.fragmentType.equals("Picture,")) {
					// Picture holds JSON array text and only its first element is read; that
					// element is parsed as an object before the "{}" check, so it must be object
					// text even when it is empty.
					JSONArray pia = new JSONArray(jo.getString("Picture"));
					JSONObject picture = new JSONObject(pia.getString(0));
					// An empty first element leaves smallPic, bigPic and originalPic unset.
					if (!pia.getString(0).equals("{}")) {
						this.smallPic = picture.getString("SmallPic");
						this.bigPic = picture.getString("BigPic");
						this.originalPic = picture.getString("OriginalPic");
					}
					
				}else if (this.fragmentType.equals("Document")) {
					
					this.documents = new Document();
					this.documents.setDocument(jo.getString("Document"));
					this.documents.setDocumentName(jo.getString("DocumentName"));
					this.documents.setDocumentShowPic(jo.getString("DocumentShowPic"));
					this.documents.setDocType(jo.getString("DocType"));
					
				}

			}
			this.userPicture = jo.getString("UserPicture");
			if (!jo.isNull("UserID")) {
				this.userID = jo.getString("UserID");
			} else {
				this.userID = null;
			}
			if (!jo.isNull("PrivateNotice")) {
				this.privateNotice = jo.getString("PrivateNotice");
			} else {
				this.privateNotice = null;
			}
			this.userName = jo.getString("UserName");
			
			// A null Transmit and the text "{}" both leave transmit null; any other value must
			// parse as a full item with its own required keys.
			if (!jo.isNull("Transmit")) {
				if(!"{}".equals(jo.getString("Transmit")))
				this.transmit = new Fragments(jo.getString("Transmit"));
			}
	}

	public String getOriginalPic() {
		return originalPic;
	}

	public void setOriginalPic(String originalPic) {
		this.originalPic = originalPic;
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

	public String getUserPicture() {
		return userPicture;
	}

	public void setUserPicture(String userPicture) {
		this.userPicture = userPicture;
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

	public Fragments getTransmit() {
		return transmit;
	}

	public void setTransmit(Fragments transmit) {
		this.transmit = transmit;
	}

	public String getPrivateNotice() {
		return privateNotice;
	}

	public void setPrivateNotice(String privateNotice) {
		this.privateNotice = privateNotice;
	}

	public Document getDocuments() {
		return documents;
	}

	public void setDocuments(Document documents) {
		this.documents = documents;
	}

	/**
	 * Includes transmit, so a forwarded item prints its nested item's toString inline.
	 */
	@Override
	public String toString() {
		return "Fragments [fragmentID=" + fragmentID + ", fragmentNote="
				+ fragmentNote + ", isFavorite=" + isFavorite + ", time="
				+ time + ", source=" + source + ", fowardTimes=" + fowardTimes
				+ ", replyTimes=" + replyTimes + ", fragmentType="
				+ fragmentType + ", smallPic=" + smallPic + ", bigPic="
				+ bigPic + ", originalPic=" + originalPic + ", userPicture="
				+ userPicture + ", userID=" + userID + ", userName=" + userName
				+ ", transmit=" + transmit + ", privateNotice=" + privateNotice
				+ ", documents=" + documents + "]";
	}
	

}
