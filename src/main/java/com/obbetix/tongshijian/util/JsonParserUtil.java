/*
 * Static helpers that turn server response strings into the app's domain entities by building a
 * JSONObject, reading named keys and copying them into setters. Each field goes through
 * getProperty, so every value arrives as a String, or as null when the key is absent. All but one
 * method pass the finished entity or list to the caller's ParseCallBack.parseJson before
 * returning; parseRequestPhotoCenter returns its list instead. Malformed input throws
 * JSONException from the JSONObject constructor, so the callback is not reached. Fragment parsing
 * nests the most: a list of mentioned users, fragments with pictures, an optional document and an
 * optional forwarded fragment parsed the same way.
 */
package com.obbetix.tongshijian.util;

import com.obbetix.tongshijian.domian.AllContactDetailInfoEntity;
import com.obbetix.tongshijian.domian.AllContactEntitiy;
import com.obbetix.tongshijian.domian.AllUserEntity;
import com.obbetix.tongshijian.domian.Document;
import com.obbetix.tongshijian.domian.FansEnttiy;
import com.obbetix.tongshijian.domian.FragmentReply;
import com.obbetix.tongshijian.domian.FragmentReplys;
import com.obbetix.tongshijian.domian.Group;
import com.obbetix.tongshijian.domian.MsgCountEntity;
import com.obbetix.tongshijian.domian.MsgDetailEntity;
import com.obbetix.tongshijian.domian.MsgEntity;
import com.obbetix.tongshijian.domian.MyNotice;
import com.obbetix.tongshijian.domian.PersonalEntity;
import com.obbetix.tongshijian.domian.PersonalInfoEntity;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.domian.PictureEntity;
import com.obbetix.tongshijian.domian.ReplayMSG;
import com.obbetix.tongshijian.domian.UserdetailInfoEntity;
import com.obbetix.tongshijian.interf.ParseCallBack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *         json解析公共类
 */
public class JsonParserUtil {
	/**
	 * 通过指定节点名称取json值
	 * @param jsonObject
	 * @param property
	 * @return
	 * @throws JSONException
	 */
	public static String getProperty(JSONObject jsonObject, String property)
			throws JSONException {
		// Returns null when the object is null or the key is missing, and otherwise the optString
		// text of the value, so numbers and booleans come back as strings: for {"totalNum":3},
		// asking for "totalNum" gives "3" and asking for "replyNum" gives null. Every parser
		// relies on this to accept missing keys without throwing.
		return jsonObject != null && jsonObject.has(property) ? jsonObject
				.optString(property) : null;
	}

	/**
	 * 解析消息统计
	 * @param value
	 * @param p
	 * @throws Exception
	 */
	public static void parseMsgCount(String value, ParseCallBack<MsgCountEntity> p)
			throws Exception {
		// Reads four counters from a single top-level object; any missing counter is stored as
		// null rather than 0.
		JSONObject json = new JSONObject(value);
		if (json != null) {
			MsgCountEntity entity = new MsgCountEntity();
			String totalNum = getProperty(json, "totalNum");
			String atFragmentNum = getProperty(json, "atFragmentNum");
			String replyNum = getProperty(json, "replyNum");
			getProperty(json, "AttentionMe");
			String messageNum = getProperty(json, "messageNum");
			entity.setAtFragmentNum(atFragmentNum);
			entity.setTotalNum(totalNum);
			entity.setReplyNum(replyNum);
			entity.setMessageNum(messageNum);
			// The callback gets the entity as soon as the counters are copied; no other state is
			// kept.
			p.parseJson(entity);
		}
	}

	/**
	 * 解析个人信息
	 * @param value
	 * @param p
	 * @throws Exception
	 */
	public static void parsePersonal(String value,
			ParseCallBack<PersonalInfoEntity> p) throws Exception {
		// Maps one user's profile object onto a PersonalInfoEntity; the callback is the only way
		// the caller receives it.
		PersonalInfoEntity entity = new PersonalInfoEntity();
		JSONObject json = new JSONObject(value);
		if (json != null) {
			String userID = getProperty(json, "UserID");
			String userName = getProperty(json, "UserName");
			String headPhoto = getProperty(json, "HeadPhoto");
			String AttentionMe = getProperty(json, "AttentionMe");
			String myAttention = getProperty(json, "MyAttention");
			String fragmentCount = getProperty(json, "FragmentCount");
			// The server's FavoriteCount value is stored through setRestoreCount, so code that
			// reads the restore count of this entity is reading the favourite count.
			String restoComunt = getProperty(json, "FavoriteCount");
			entity.setUserId(userID);
			entity.setUserName(userName);
			entity.setHeadPhoto(headPhoto);
			entity.setMyAttention(myAttention);
			entity.setAttentionMe(AttentionMe);
			entity.setRestoreCount(restoComunt);
			entity.setFragmentCount(fragmentCount);
			p.parseJson(entity);
		}
	}

	/**
	 * 解析我的碎片
	 * @param value
	 * @param p
	 * @throws JSONException
	 */
	public static void parseMyFragment(String value,
			ParseCallBack<PersonalEntity> p) throws JSONException {
		// The callback fires only when the "data" value does not read back as exactly "[]"; with
		// an empty fragment list the caller hears nothing. getString throws if "data" is missing,
		// so that key is required.
		JSONObject json = new JSONObject(value);
		if (null != json
				&& !json.getString("data").equals("[]")) {
			PersonalEntity personalfEntity = new PersonalEntity();
			ArrayList<PersonalMyFragmentEntity> fragmentList = new ArrayList<PersonalMyFragmentEntity>();
			// The fromcache flag is copied as text with no interpretation; null when the server
			// omits it.
			String from_cashe = getProperty(json, "fromcache");// 是否缓存
			personalfEntity.setFromcashe(from_cashe);
			// isNull is true both for a missing key and for JSON null, so the mention list is left
			// unset in either case rather than set to an empty list.
			if (!json.isNull("AtUser")) {
				JSONArray atUserArray = json.optJSONArray("AtUser");
				ArrayList<AllUserEntity> allUserList = new ArrayList<AllUserEntity>();
				for (int i = 0; i < atUserArray.length(); i++) {
					AllUserEntity allUserEntity = new AllUserEntity();
					// optJSONObject yields null for non-object elements; getProperty turns that
					// into null id and name instead of an exception.
					JSONObject itemUserJson = atUserArray.optJSONObject(i);
					String userID = getProperty(itemUserJson, "UserID");
					String userName = getProperty(itemUserJson, "UserName");
					allUserEntity.setUserId(userID);
					allUserEntity.setUserName(userName);
					allUserList.add(allUserEntity);
				}
				personalfEntity.setAllUserLists(allUserList);
			}

			// Each element of "data" becomes one PersonalMyFragmentEntity, in array order.
			JSONArray array = json.optJSONArray("data");
			for (int i = 0; i < array.length(); i++) {
				PersonalMyFragmentEntity entity = new PersonalMyFragmentEntity();
				JSONObject itemObj = array.optJSONObject(i);
				// 碎片层
				String FragmentID = getProperty(itemObj, "FragmentID");
				String FragmentNote = getProperty(itemObj, "FragmentNote");
				String IsFavorite = getProperty(itemObj, "IsFavorite");
				String Time = getProperty(itemObj, "Time");
				String Source = getProperty(itemObj, "Source");
				String FowardTimes = getProperty(itemObj, "FowardTimes");
				String ReplyTimes = getProperty(itemObj, "ReplyTimes");
				String FragmentType = getProperty(itemObj, "FragmentType");
				String UserName = getProperty(itemObj, "UserName");
				String userID = getProperty(itemObj, "UserID");
				String UserPicture = getProperty(itemObj, "UserPicture");
				String privateNotice=getProperty(itemObj,"PrivateNotice");
				entity.setFragmentID(FragmentID);
				entity.setFragmentNote(FragmentNote);
				entity.setIsFavorite(IsFavorite);
				entity.setTime(Time);
				entity.setSource(Source);
				entity.setFowardTimes(FowardTimes);
				entity.setReplyTimes(ReplyTimes);
				entity.setFragmentType(FragmentType);
				entity.setUserName(UserName);
				entity.setUserID(userID);
				entity.setUserPicture(UserPicture);
				entity.setPrivateNotice(privateNotice);
				// optJSONArray gives null when Picture is missing or is not an array, which the
				// check below treats the same as an empty list.
				JSONArray pubPictureArray = itemObj.optJSONArray("Picture");

				// 图片层
				ArrayList<PictureEntity> picLists = new ArrayList<PictureEntity>();
				// Pictures are skipped only when the array is missing or empty, or when its first
				// element is an empty object, {}. When skipped, setPictures is not called, so the
				// entity keeps its own default rather than getting an empty list.
				if (pubPictureArray != null && pubPictureArray.length() > 0
						&& !"{}".equals(pubPictureArray.getString(0))) {
					for (int j = 0; j < pubPictureArray.length(); j++) {
						PictureEntity entity2 = new PictureEntity();
						JSONObject pubPictureJson = pubPictureArray
								.optJSONObject(j);
						String smallUrl = getProperty(pubPictureJson,
								"SmallPic");
						String biglUrl = getProperty(pubPictureJson, "BigPic");
						String orignUrl = getProperty(pubPictureJson,
								"OriginalPic");
						entity2.setSmallPic(smallUrl);
						entity2.setBigPic(biglUrl);
						entity2.setOriginalPic(orignUrl);
						picLists.add(entity2);
					}
					// Elements after the first are not checked for {}; an empty object there
					// yields a PictureEntity whose three URLs are all null.
					entity.setPictures(picLists);
				}
				// 文档层
				if ("Document".equals(getProperty(itemObj, "FragmentType"))) {
					Document document = new Document();
					String Document = getProperty(itemObj, "Document");
					String DocumentName = getProperty(itemObj, "DocumentName");
					String DocumentShowPic = getProperty(itemObj,
							"DocumentShowPic");
					String DocType = getProperty(itemObj, "DocType");
					document.setDocument(Document);
					document.setDocumentName(DocumentName);
					document.setDocumentShowPic(DocumentShowPic);
					document.setDocType(DocType);
					entity.setDocument(document);
				}
				// getJSONObject throws when Transmit is missing or is not an object, so every
				// fragment must carry this key, even if only as {}.
				JSONObject Transmit = itemObj.getJSONObject("Transmit");

				// 转发层
				if (!"{}".equals(itemObj.getString("Transmit"))) {
					// The forwarded fragment copies fewer fields than the outer one: no
					// FragmentID, UserID, IsFavorite, UserPicture or PrivateNotice, so those stay
					// at the entity's defaults.
					PersonalMyFragmentEntity transmit = new PersonalMyFragmentEntity();
					String _FragmentNote = getProperty(Transmit, "FragmentNote");
					String _FragmentType = getProperty(Transmit, "FragmentType");
					String _Time = getProperty(Transmit, "Time");
					String _Source = getProperty(Transmit, "Source");
					String _FowardTimes = getProperty(Transmit, "FowardTimes");
					String _ReplyTimes = getProperty(Transmit, "ReplyTimes");
					String _UserName = getProperty(Transmit, "UserName");
					transmit.setFragmentNote(_FragmentNote);
					transmit.setFragmentType(_FragmentType);
					transmit.setTime(_Time);
					transmit.setSource(_Source);
					transmit.setFowardTimes(_FowardTimes);
					transmit.setReplyTimes(_ReplyTimes);
					transmit.setUserName(_UserName);
					JSONArray _pubPictureArray = Transmit
							.optJSONArray("Picture");
					// Same picture rule as the outer fragment: skipped when absent, empty, or when
					// the first element is {}.
					if (_pubPictureArray != null && _pubPictureArray.length() > 0
							&& !"{}".equals(_pubPictureArray.getString(0))) {
						ArrayList<PictureEntity> transpicLists = new ArrayList<PictureEntity>();
						for (int j = 0; j < _pubPictureArray.length(); j++) {
							PictureEntity entity2 = new PictureEntity();
							JSONObject pubPictureJson = _pubPictureArray
									.optJSONObject(j);
							String smallUrl = getProperty(pubPictureJson,
									"SmallPic");
							String biglUrl = getProperty(pubPictureJson,
									"BigPic");
							String orignUrl = getProperty(pubPictureJson,
									"OriginalPic");
							entity2.setSmallPic(smallUrl);
							entity2.setBigPic(biglUrl);
							entity2.setOriginalPic(orignUrl);
							transpicLists.add(entity2);
						}
						transmit.setPictures(transpicLists);
					}
					// 文档层
					if ("Document".equals(getProperty(Transmit, "FragmentType"))) {
						Document documentEntity = new Document();
						String Document = getProperty(Transmit, "Document");
						String DocumentName = getProperty(Transmit,
								"DocumentName");
						String DocumentShowPic = getProperty(Transmit,
								"DocumentShowPic");
						String DocType = getProperty(Transmit, "DocType");
						documentEntity.setDocument(Document);
						documentEntity.setDocumentName(DocumentName);
						documentEntity.setDocumentShowPic(DocumentShowPic);
						documentEntity.setDocType(DocType);
						transmit.setDocument(documentEntity);
					}
					// The forward is nested one level only; a Transmit inside Transmit is not
					// read.
					entity.setEntity(transmit);
				} else {
					// Setting null explicitly lets callers test getEntity() for null to tell plain
					// fragments from forwards.
					entity.setEntity(null);
				}
				fragmentList.add(entity);
				// The same list object is set on every pass, so after the loop the entity holds
				// all fragments; with a one-element array it is set once.
				personalfEntity.setEntitys(fragmentList);
			}
			// Reached only after every element parsed without throwing; a failure partway through
			// means no callback at all.
			p.parseJson(personalfEntity);
		}
	}

	/**
	 * 解析用户的信息详情(关注人的详细信息)
	 * @param value
	 * @throws JSONException
	 */
	public static void parseUserInfos(String value,
			ParseCallBack<UserdetailInfoEntity> p) throws JSONException {
		// Reads a flat profile object with more fields than parsePersonal, including contact and
		// experience text.
		JSONObject json = new JSONObject(value);
		if (json != null) {
			UserdetailInfoEntity userEntity = new UserdetailInfoEntity();
			String UserID = getProperty(json, "UserID");
			String UserName = getProperty(json, "UserName");
			String HeadPhoto = getProperty(json, "HeadPhoto");
			String Department = getProperty(json, "Department");
			String Position = getProperty(json, "Position");
			String Blood = getProperty(json, "Blood");
			String Integral = getProperty(json, "Integral");
			String UserGrade = getProperty(json, "UserGrade");
			String Sex = getProperty(json, "Sex");
			String Birthday = getProperty(json, "Birthday");
			String Constellation = getProperty(json, "Constellation");
			String Email = getProperty(json, "Email");
			String Mobile = getProperty(json, "Mobile");
			String WorkPhone = getProperty(json, "WorkPhone");
			String QQ = getProperty(json, "QQ");
			String MSN = getProperty(json, "MSN");
			String SinaWeibo = getProperty(json, "SinaWeibo");
			// Both locals read the same SinaWeibo key, so setSinaWeibo1 and setSinaWeibo2 receive
			// identical values.
			String SinaWeibo1 = getProperty(json, "SinaWeibo");
			String WorkExperience = getProperty(json, "WorkExperience");
			String EducationExperience = getProperty(json, "EducationExperience");
			userEntity.setUserId(UserID);
			userEntity.setUserName(UserName);
			userEntity.setHeadPhoto(HeadPhoto);
			userEntity.setDepartment(Department);
			userEntity.setPosition(Position);
			userEntity.setBlood(Blood);
			userEntity.setIntegral(Integral);
			userEntity.setUserGrade(UserGrade);
			userEntity.setSex(Sex);
			userEntity.setBirthday(Birthday);
			userEntity.setConstellation(Constellation);
			userEntity.setEmail(Email);
			userEntity.setMobile(Mobile);
			userEntity.setWorkPhone(WorkPhone);
			userEntity.setQq(QQ);
			userEntity.setMsn(MSN);
			userEntity.setSinaWeibo1(SinaWeibo1);
			userEntity.setSinaWeibo2(SinaWeibo);
			userEntity.setWorkExperience(WorkExperience);
			// The EducationExperience key is stored through setEducation.
			userEntity.setEducation(EducationExperience);
			p.parseJson(userEntity);
		}
	}

	/**
	 * 解析分组
	 * @param value
	 * @param p
	 * @throws Exception
	 */
	public static void parseGroup(String value, ParseCallBack<Group> p)
			throws Exception {
		Group group = new Group();
		JSONObject json = new JSONObject(value);
		if (json != null) {
			String GroupID = getProperty(json, "GroupID");
			String GroupName = getProperty(json, "GroupName");
			String IsPrivate = getProperty(json, "IsPrivate");
			String IsMyGroup = getProperty(json, "IsMyGroup");
			String GroupNamePinYin = getProperty(json, "GroupNamePinYin");
			String hasNewFrag = getProperty(json, "hasNewFrag");
			group.setGroupID(GroupID);
			group.setGroupName(GroupName);
			group.setIsPrivate(IsPrivate);
			group.setIsMyGroup(IsMyGroup);
			group.setGroupNamePinYin(GroupNamePinYin);
			group.setHasNewFrag(hasNewFrag);
			p.parseJson(group);
		}
	}

	/**
	 * 解析粉丝列表
	 * @param value
	 * @param p
	 * @throws JSONException
	 */
	public static void parseFans(String value,
			ParseCallBack<ArrayList<FansEnttiy>> p) throws JSONException {
		// Each element of "data" becomes one FansEnttiy in array order; an empty array gives the
		// callback an empty list, not null.
		JSONObject json = new JSONObject(value);
		if (json != null) {
			ArrayList<FansEnttiy> arrayList = new ArrayList<FansEnttiy>();
			// optJSONArray returns null if "data" is absent or not an array.
			JSONArray fansArray = json.optJSONArray("data");
			for (int i = 0; i < fansArray.length(); i++) {
				JSONObject itemFans = fansArray.optJSONObject(i);
				String userID = getProperty(itemFans, "UserID");
				String UserName = getProperty(itemFans, "UserName");
				String headPhoto = getProperty(itemFans, "HeadPhoto");
				String pinyin = getProperty(itemFans, "PinYin");
				String department = getProperty(itemFans, "Department");
				String position = getProperty(itemFans, "Position");
				FansEnttiy enttiy = new FansEnttiy();
				enttiy.setUserId(userID);
				enttiy.setUserName(UserName);
				enttiy.setHeadPhoto(headPhoto);
				enttiy.setDepartment(department);
				// PinYin is copied as given; no sorting or grouping happens here.
				enttiy.setPinyin(pinyin);
				enttiy.setPosition(position);
				arrayList.add(enttiy);
			}
			p.parseJson(arrayList);
		}
	}

	/**
	 * 解析私信列表
	 * @param content
	 * @throws JSONException
	 */
	public static void parseMsgData(String content,
			ParseCallBack<ArrayList<MsgEntity>> pList) throws JSONException {
		// Builds the conversation list, one MsgEntity per element of "data", holding the last
		// message text and time as strings.
		JSONObject json = new JSONObject(content);
		if (json != null) {
			ArrayList<MsgEntity> arrayList = new ArrayList<MsgEntity>();
			JSONArray msgArray = json.optJSONArray("data");
			for (int i = 0; i < msgArray.length(); i++) {
				JSONObject itemFans = msgArray.optJSONObject(i);
				String userID = getProperty(itemFans, "UserID");
				String UserName = getProperty(itemFans, "UserName");
				String headPhoto = getProperty(itemFans, "HeadPhoto");
				String lastTime = getProperty(itemFans, "LastTime");
				String message = getProperty(itemFans, "Message");
				MsgEntity enttiy = new MsgEntity();
				enttiy.setUserId(userID);
				enttiy.setUserName(UserName);
				enttiy.setHeadPhoto(headPhoto);
				enttiy.setLastTime(lastTime);
				enttiy.setMessage(message);
				arrayList.add(enttiy);
			}
			pList.parseJson(arrayList);

		}
	}

	/**
	 * 解析私信详情列表
	 * @param content
	 * @param detailLists
	 * @throws Exception
	 */
	public static void parseMsgDetailData(String content,
			ParseCallBack<ArrayList<MsgDetailEntity>> detailLists)
			throws Exception {
		// Parses the messages of one conversation in the order the server sends them; no sorting
		// is done here.
		JSONObject json = new JSONObject(content);
		if (json != null) {
			ArrayList<MsgDetailEntity> arrayList = new ArrayList<MsgDetailEntity>();
			JSONArray msgArray = json.optJSONArray("data");
			for (int i = 0; i < msgArray.length(); i++) {
				JSONObject itemDetailJson = msgArray.optJSONObject(i);
				String messageID = getProperty(itemDetailJson, "MessageID");
				String Message = getProperty(itemDetailJson, "Message");
				String AddTime = getProperty(itemDetailJson, "AddTime");
				String SendUserID = getProperty(itemDetailJson, "SendUserID");
				String SendHeadPhoto = getProperty(itemDetailJson,
						"SendHeadPhoto");
				String SendUserName = getProperty(itemDetailJson,
						"SendUserName");
				// The key is read as spelled, ReciveHeadPhoto, so the server must use that exact
				// spelling for the receiver's photo to be filled.
				String RecieveHeadPhoto = getProperty(itemDetailJson,
						"ReciveHeadPhoto");
				MsgDetailEntity detailEntity = new MsgDetailEntity();
				detailEntity.setMessageId(messageID);
				detailEntity.setMessage(Message);
				detailEntity.setSendUerId(SendUserID);
				detailEntity.setAddTime(AddTime);
				detailEntity.setSendHeadPhoto(SendHeadPhoto);
				detailEntity.setSendUserName(SendUserName);
				detailEntity.setReciveHeadPhoto(RecieveHeadPhoto);
				arrayList.add(detailEntity);
			}
			detailLists.parseJson(arrayList);
		}
	}

	/**
	 * 解析请求到的回复消息
	 * @param value
	 * @param p
	 * @throws Exception
	 */
	public static void parseFragmentReply(String value, ParseCallBack<FragmentReplys> p)
			throws Exception {
		// Unlike parseMyFragment, the callback is always invoked, even when both the mention list
		// and the reply list are skipped; the FragmentReplys then keeps its default fields.
		JSONObject json = new JSONObject(value);
		if (json != null) {
			FragmentReplys reply = new FragmentReplys();
			// The mention list is filled only when AtUser is present, not JSON null, and its text
			// is not exactly "[]".
			if (!json.isNull("AtUser")
					&& !json.getString("AtUser").equals("[]")) {
				JSONArray atUserArray = json.optJSONArray("AtUser");
				ArrayList<AllUserEntity> allUserList = new ArrayList<AllUserEntity>();
				for (int i = 0; i < atUserArray.length(); i++) {
					AllUserEntity allUserEntity = new AllUserEntity();
					JSONObject itemUserJson = atUserArray.optJSONObject(i);
					String userID = getProperty(itemUserJson, "UserID");
					String userName = getProperty(itemUserJson, "UserName");
					allUserEntity.setUserId(userID);
					allUserEntity.setUserName(userName);
					allUserList.add(allUserEntity);
				}
				reply.setAtuser(allUserList);
			}
			// getString throws if "data" is missing; an empty array leaves setFragmentReply
			// uncalled instead of setting an empty list.
			if (!json.getString("data").equals("[]")) {
				JSONArray dataArray = json.optJSONArray("data");
				ArrayList<FragmentReply> fragmentReplyList = new ArrayList<FragmentReply>();
				for (int i = 0; i < dataArray.length(); i++) {
					FragmentReply fragmentReply = new FragmentReply();
					// Replies are stored in server order, each carrying the FragmentID it belongs
					// to.
					JSONObject itemUserJson = dataArray.optJSONObject(i);
					String userID = getProperty(itemUserJson, "UserID");
					String userName = getProperty(itemUserJson, "UserName");
					String time = getProperty(itemUserJson, "Time");
					String fragmentID = getProperty(itemUserJson, "FragmentID");
					String content = getProperty(itemUserJson, "Content");
					String HeadPhoto = getProperty(itemUserJson, "HeadPhoto");
					String replyID = getProperty(itemUserJson, "ReplyID");
					fragmentReply.setUserID(userID);
					fragmentReply.setUserName(userName);
					fragmentReply.setTime(time);
					fragmentReply.setFragmentID(fragmentID);
					fragmentReply.setContent(content);
					fragmentReply.setHeadPhoto(HeadPhoto);
					fragmentReply.setReplyID(replyID);
					fragmentReplyList.add(fragmentReply);
				}
				reply.setFragmentReply(fragmentReplyList);
			}
			p.parseJson(reply);
		}
	}

	/**
	 * 解析回复的消息
	 * @param value
	 * @param p
	 * @throws Exception
	 */
	public static void parseReplayMSG(String value, ParseCallBack<ReplayMSG> p)
			throws Exception {
		// Reads one reply object with the same keys as parseReply plus ReplyItem.
		ReplayMSG reply = new ReplayMSG();
		JSONObject json = new JSONObject(value);
		if (json != null) {
			String fragmentID = getProperty(json, "FragmentID");
			String replyID = getProperty(json, "ReplyID");
			String userID = getProperty(json, "UserID");
			String userName = getProperty(json, "UserName");
			String headPhoto = getProperty(json, "HeadPhoto");
			String content = getProperty(json, "Content");
			String time = getProperty(json, "Time");
			// ReplyItem is kept as text; if the server sends an object or array here, optString
			// returns its JSON text, which callers must parse themselves.
			String replyItem = getProperty(json, "ReplyItem");
			reply.setUserID(userID);
			reply.setReplyID(replyID);
			reply.setUserName(userName);
			reply.setTime(time);
			reply.setFragmentID(fragmentID);
			reply.setContent(content);
			reply.setHeadPhoto(headPhoto);
			reply.setReplyItem(replyItem);
			p.parseJson(reply);
		}
	}

	/**
	 * 解析我的通知
	 * @param value
	 * @param p
	 * @throws Exception
	 */
	public static void parseMyNotice(String value, ParseCallBack<MyNotice> p)
			throws Exception {
		// Reads a single notice object of id, text and time; all three are null when missing.
		MyNotice myNotice = new MyNotice();
		JSONObject json = new JSONObject(value);
		if (json != null) {
			String messageID = getProperty(json, "MessageID");
			String message = getProperty(json, "Message");
			String addTime = getProperty(json, "AddTime");
			myNotice.setMessageID(messageID);
			myNotice.setMessage(message);
			myNotice.setAddTime(addTime);
			p.parseJson(myNotice);
		}
	}

	/**
	 * 解析公司的所有用户信息
	 * @param value
	 * @param p
	 * @throws Exception
	 */
	public static void parseAllContactInfo(String value,
			ParseCallBack<ArrayList<AllContactEntitiy>> p) throws Exception {
		// Builds the company-wide contact list from "data", one entry per element.
		JSONObject json = new JSONObject(value);
		if (json != null) {
			ArrayList<AllContactEntitiy> contactList = new ArrayList<AllContactEntitiy>();
			JSONArray msgArray = json.optJSONArray("data");
			for (int i = 0; i < msgArray.length(); i++) {
				JSONObject itemContactJson = msgArray.optJSONObject(i);
				String userId = getProperty(itemContactJson, "UserID");
				String userName = getProperty(itemContactJson, "UserName");
				// IsSelect is copied as text; nothing here compares it to a boolean value.
				String isSelect = getProperty(itemContactJson, "IsSelect");
				String pinYin = getProperty(itemContactJson, "PinYin");
				String department = getProperty(itemContactJson, "Department");
				String position = getProperty(itemContactJson, "Position");
				AllContactEntitiy contact = new AllContactEntitiy();
				contact.setUserId(userId);
				contact.setUserName(userName);
				contact.setIsSelect(isSelect);
				contact.setPinYin(pinYin);
				contact.setDepartment(department);
				contact.setPosition(position);
				contactList.add(contact);
			}
			p.parseJson(contactList);
		}
	}

	/**
	 * 解析通讯录联系人详情
	 * @param value
	 * @param parseCallBack
	 * @throws JSONException
	 */
	public static void parseAllContactdetailInfo(String value,
			ParseCallBack<AllContactDetailInfoEntity> parseCallBack)
			throws JSONException {
		// Reads a subset of the profile keys used by parseUserInfos: no Blood, QQ, MSN, SinaWeibo
		// or experience fields.
		JSONObject jsonObject = new JSONObject(value);
		if (jsonObject != null) {
			AllContactDetailInfoEntity entity = new AllContactDetailInfoEntity();
			String UserID = getProperty(jsonObject, "UserID");
			String UserName = getProperty(jsonObject, "UserName");
			String HeadPhoto = getProperty(jsonObject, "HeadPhoto");
			String Department = getProperty(jsonObject, "Department");
			String Position = getProperty(jsonObject, "Position");
			String Integral = getProperty(jsonObject, "Integral");
			String UserGrade = getProperty(jsonObject, "UserGrade");
			String Sex = getProperty(jsonObject, "Sex");
			String Birthday = getProperty(jsonObject, "Birthday");
			String Constellation = getProperty(jsonObject, "Constellation");
			String Email = getProperty(jsonObject, "Email");
			String Mobile = getProperty(jsonObject, "Mobile");
			String WorkPhone = getProperty(jsonObject, "WorkPhone");
			entity.setBirthday(Birthday);
			entity.setConstellation(Constellation);
			entity.setDepartment(Department);
			entity.setEmail(Email);
			entity.setHeadPhoto(HeadPhoto);
			entity.setIntegral(Integral);
			entity.setMobile(Mobile);
			entity.setPosition(Position);
			entity.setSex(Sex);
			entity.setUserGrade(UserGrade);
			entity.setUserId(UserID);
			entity.setUserName(UserName);
			entity.setWorkPhone(WorkPhone);
			parseCallBack.parseJson(entity);
		}
	}

	/**
	 * 解析请求到的数据
	 * @param content
	 * @throws JSONException
	 */
	public static void parseRequestCenter(String content,
			ParseCallBack<ArrayList<PersonalMyFragmentEntity>> p)
			throws JSONException {
		// Parses a list of fragments without pictures, mentions or forwards; each element becomes
		// one PersonalMyFragmentEntity.
		JSONObject json = new JSONObject(content);
		if (json != null) {
			ArrayList<PersonalMyFragmentEntity> arrayList = new ArrayList<PersonalMyFragmentEntity>();
			JSONArray msgArray = json.optJSONArray("data");
			for (int i = 0; i < msgArray.length(); i++) {
				PersonalMyFragmentEntity entity = new PersonalMyFragmentEntity();
				JSONObject itemContactJson = msgArray.optJSONObject(i);
				String fragmentID = getProperty(itemContactJson, "FragmentID");
				String fragmentNote = getProperty(itemContactJson,
						"FragmentNote");
				String time = getProperty(itemContactJson, "Time");
				String source = getProperty(itemContactJson, "Source");
				String fowardTimes = getProperty(itemContactJson, "FowardTimes");
				String replyTimes = getProperty(itemContactJson, "ReplyTimes");
				String fragmentType = getProperty(itemContactJson,
						"FragmentType");
				String userPicture = getProperty(itemContactJson,
						"UserPicture");
				String userID = getProperty(itemContactJson, "UserID");
				String userName = getProperty(itemContactJson, "UserName");
				String docType = getProperty(itemContactJson, "DocType");
				String document = getProperty(itemContactJson, "Document");
				String documentName = getProperty(itemContactJson,
						"DocumentName");
				String documentShowPic = getProperty(itemContactJson,
						"DocumentShowPic");
				// A Document is attached to every entry whatever its FragmentType; for
				// non-document fragments its four fields are simply null.
				Document doc = new Document();
				doc.setDocType(docType);
				doc.setDocument(document);
				doc.setDocumentName(documentName);
				doc.setDocumentShowPic(documentShowPic);
				entity.setDocument(doc);
				entity.setFragmentID(fragmentID);
				entity.setFragmentNote(fragmentNote);
				entity.setTime(time);
				entity.setSource(source);
				entity.setFowardTimes(fowardTimes);
				entity.setReplyTimes(replyTimes);
				entity.setFragmentType(fragmentType);
				entity.setUserPicture(userPicture);
				entity.setUserID(userID);
				entity.setUserName(userName);
				// DocType is stored twice, on the Document and on the entity itself, so either
				// getter gives the same value.
				entity.setDocType(docType);
				arrayList.add(entity);
			}
			p.parseJson(arrayList);
		}
	}

	/**
	 * 解析图片信息
	 * @param value
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<PersonalMyFragmentEntity> parseRequestPhotoCenter(String value)
			throws JSONException {
		// Returns the list directly instead of using a callback; a JSONException from bad input
		// propagates to the caller.
		JSONObject json = null;
		json = new JSONObject(value);

		// The constructor either returns an object or throws, so the method returns either a list
		// or an exception.
		if (json == null) {
			return null;
		}
		ArrayList<PersonalMyFragmentEntity> photoLists = new ArrayList<PersonalMyFragmentEntity>();
		JSONArray photoArray = json.optJSONArray("data");
		// Each "data" element yields one entity with the core fragment fields; document and
		// forward data are not read here.
		for (int i = 0; i < photoArray.length(); i++) {
			PersonalMyFragmentEntity entity = new PersonalMyFragmentEntity();
			JSONObject itemContactJson = photoArray.optJSONObject(i);
			// 碎片层
			String fragmentID = getProperty(itemContactJson, "FragmentID");
			String fragmentNote = getProperty(itemContactJson, "FragmentNote");
			String time = getProperty(itemContactJson, "Time");
			String source = getProperty(itemContactJson, "Source");
			String fowardTimes = getProperty(itemContactJson, "FowardTimes");
			String replyTimes = getProperty(itemContactJson, "ReplyTimes");
			String fragmentType = getProperty(itemContactJson, "FragmentType");
			String userPicture = getProperty(itemContactJson, "UserPicture");
			String userID = getProperty(itemContactJson, "UserID");
			String userName = getProperty(itemContactJson, "UserName");
			entity.setFragmentID(fragmentID);
			entity.setFragmentNote(fragmentNote);
			entity.setTime(time);
			entity.setSource(source);
			entity.setFowardTimes(fowardTimes);
			entity.setReplyTimes(replyTimes);
			entity.setFragmentType(fragmentType);
			entity.setUserPicture(userPicture);
			entity.setUserID(userID);
			entity.setUserName(userName);
			// 图片层
			JSONArray picArray = itemContactJson.optJSONArray("Picture");
			// Only a missing or empty Picture array is skipped; there is no {} check, so an
			// empty-object element yields a PictureEntity with all three URLs null, because
			// getProperty finds none of the keys.
			if (picArray != null && picArray.length() > 0) {
				ArrayList<PictureEntity> picLists = new ArrayList<PictureEntity>();
				for (int j = 0; j < picArray.length(); j++) {
					PictureEntity picture = new PictureEntity();
					JSONObject itemPicJson = picArray.optJSONObject(j);
					String smallUrl = getProperty(itemPicJson, "SmallPic");
					String biglUrl = getProperty(itemPicJson, "BigPic");
					String orignUrl = getProperty(itemPicJson, "OriginalPic");
					picture.setSmallPic(smallUrl);
					picture.setBigPic(biglUrl);
					picture.setOriginalPic(orignUrl);
					picLists.add(picture);
				}
				entity.setPictures(picLists);
			}
			photoLists.add(entity);
		}
		// Holds one entry per "data" element; an empty array gives an empty list.
		return photoLists;
	}

	/**
	 * 解析回复
	 * @param value
	 * @param p
	 * @throws Exception
	 */
	public static void parseReply(String value, ParseCallBack<FragmentReply> p)
			throws Exception {
		// Reads a single reply object into a FragmentReply, with the same field mapping as the
		// per-item loop in parseFragmentReply.
		FragmentReply reply = new FragmentReply();
		JSONObject json = new JSONObject(value);
		if (json != null) {
			String userID = getProperty(json, "UserID");
			String userName = getProperty(json, "UserName");
			String time = getProperty(json, "Time");
			String fragmentID = getProperty(json, "FragmentID");
			String content = getProperty(json, "Content");
			String HeadPhoto = getProperty(json, "HeadPhoto");
			String replyID = getProperty(json, "ReplyID");
			reply.setUserID(userID);
			reply.setUserName(userName);
			reply.setTime(time);
			reply.setFragmentID(fragmentID);
			reply.setContent(content);
			reply.setHeadPhoto(HeadPhoto);
			reply.setReplyID(replyID);
			p.parseJson(reply);
		}
	}

}
