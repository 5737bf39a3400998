/*
 * Shows one contact's detail page: the name, position, score, sex, birthday, email, phone numbers
 * and avatar. The contact id and token come from the launching intent, and the fetch runs on
 * ThreadPoolManager threads. Results return to the UI thread through a Handler keyed by msg.what:
 * 0 carries a parsed entity, 2 means a network failure or exception, and 3 carries avatar bytes.
 * Once an entity arrives, the email and phone fields become clickable spans, and the buttons start
 * messaging, SMS or add-to-contacts actions. Every instance of this screen is tracked in
 * GlobleData.multyActivitys so the home button can close them all.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.AllContactDetailInfoEntity;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.ConductPhotoUtil;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.ImageUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;

import java.util.List;

public class AllContactInfoActivity extends Activity implements View.OnClickListener {
	private TextView userNameText;
	private TextView posText;
	private TextView scoreText;
	private TextView sexText;
	private TextView birthText;
	private TextView emailText;
	private TextView workNumText;
	private TextView phoneText;
	private Button sendselBtn,sendSmsBtn,addAddrBtn;
	/**
	 * These values are copied from the intent and the parsed entity, and the click handlers read
	 * them later; they stay null until the fetch has succeeded.
	 */
	private String useName, userId,phoneNum,workNum,email,userGrade;
	private  String path;
	private TextView titleText;
	private ProgressBar dialogBar;
	private ThreadPoolManager manager;
	private ImageView userImg;
	private Bitmap bitmap;
	private long exitTime = 0;

	/**
	 * Created when the activity is constructed on the main thread, so handleMessage and therefore
	 * refreshHand run on the UI thread even when messages are posted from pool threads.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshHand(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate so that skipMainActiivity can finish this screen
		// together with the others.
		GlobleData.multyActivitys.add(this);
		super.onCreate(savedInstanceState);
		setTheme(R.style.Transparent);
		setContentView(R.layout.allcontactinfo);
		// initWidget runs initControls before request2Web, because request2Web needs titleText and
		// manager to be assigned already.
		initWidget();
	}

	private void initWidget() {
		initControls();
		request2Web();

	}

	/**
	 * 请求联系人详情
	 */
	private void request2Web() {
		// The title falls back to the app name when no userName extra is present. With no intent,
		// neither the progress bar nor the fetch is started.
		Intent intent  = getIntent();
		if (intent != null) {
			this.userId = intent.getStringExtra("userId");
			final String token = intent.getStringExtra("token");
			useName = intent.getStringExtra("userName");
			if (useName != null) {
				titleText.setText(useName);
			}else {
				titleText.setText(R.string.tongshijian);
			}
			showProgress();
			manager.addTask(new Runnable() {
				
				@Override
				public void run() {
					requestUserInfo2Web(userId, token);
					
				}
			});
			}
		
	}

	/**
	 * 连接服务器
	 */
	protected void requestUserInfo2Web(final String userId, final String token) {
		// The network check happens on a pool thread, and the actual request is queued as a second
		// pool task; without a network it posts message 2 instead.
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
		if (isNetFlag) {
			manager.addTask(new Runnable() {
				@Override
				public void run() {
					requestAllUserInfosData(userId, token);
				}
			});

		} else {
			handler.sendEmptyMessage(2);
		}
	}

	/**
	 * Any exception from building the request, sending it or parsing it posts message 2, so the
	 * progress bar is always stopped. On success the parsed entity, possibly null, is posted as
	 * message 0.
	 */
	protected void requestAllUserInfosData(final String userId, final String token) {
		try {
			String allContactDetailJson = UrlUtils.getAllContactInfoJson(userId, token);
			String result = HttpUtil.SendRequest(this, allContactDetailJson, "User.aspx");
			JsonParserUtil.parseAllContactdetailInfo(result, new ParseCallBack<AllContactDetailInfoEntity>() {
				
				@Override
				public void parseJson(AllContactDetailInfoEntity t) {
					Message msg = Message.obtain();
					msg.obj = t;
					msg.what = 0;
					handler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
			handler.sendEmptyMessage(2);
		}

	}

	/**
	 * 初始化控件
	 */
	private void initControls() {
		ImageButton backImg = (ImageButton) this
				.findViewById(R.id.imgBtnFunction1Id);
		backImg.setBackgroundResource(R.drawable.tab_back_selector);
		backImg.setVisibility(View.VISIBLE);
		backImg.setOnClickListener(this);
		ImageButton homeImg = (ImageButton) this
				.findViewById(R.id.imgBtnFunction2Id);
		homeImg.setBackgroundResource(R.drawable.tab_homeselector_selector);
		homeImg.setVisibility(View.VISIBLE);
		homeImg.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.topTextContentId);
		manager = ThreadPoolManager.getInstance();
		userImg = (ImageView) findViewById(R.id.allContactUseImgId);//头像
		
		userNameText = (TextView) findViewById(R.id.contactUserNameId);
		posText = (TextView) findViewById(R.id.contactPositionId);//职位
		scoreText = (TextView) findViewById(R.id.contactScoreId);
		sexText = (TextView) findViewById(R.id.contactSexId);
		birthText = (TextView) findViewById(R.id.contactBirthdayId);
		findViewById(R.id.contactuserlayout1Id).setOnClickListener(this);
		findViewById(R.id.contactSendselBtnId).setOnClickListener(this);//按钮发消息
		findViewById(R.id.contactSendsmsBtnId).setOnClickListener(this);//按钮发送短信
		findViewById(R.id.contactAddAddrBtnId).setOnClickListener(this);//按钮加入联系人
		findViewById(R.id.contactEmailLayoutId).setOnClickListener(this);//邮箱
		findViewById(R.id.contactPhoneLayoutId).setOnClickListener(this);//联系电话
		findViewById(R.id.contactOfficeLayoutId).setOnClickListener(this);//办公电话
		// path is a string resource that is inserted between the external storage root and the
		// file name when avatar cache paths are built.
		path = this.getResources().getString(R.string.temp);
		emailText = (TextView) findViewById(R.id.contactEmailId);//邮箱
		phoneText = (TextView) findViewById(R.id.contacPhoneId);
		workNumText = (TextView) findViewById(R.id.officeId);
		sendselBtn = (Button) findViewById(R.id.contactSendselBtnId);
		sendSmsBtn = (Button) findViewById(R.id.contactSendsmsBtnId);
		addAddrBtn = (Button) findViewById(R.id.contactAddAddrBtnId);
	}
	/**
	 * 显示进度条
	 */
	private void showProgress() {
		// dialogBar is only looked up here, so stopProgressBar has to tolerate it still being
		// null.
		dialogBar = (ProgressBar) findViewById(R.id.showprogressbarId);
		dialogBar.setVisibility(View.VISIBLE);
		
	}
	
	private void stopProgressBar(){
		if (dialogBar != null) {
			dialogBar.setVisibility(View.GONE);
		}
	}
	
	private void showToast(int id){
		StoutUtils.showToast(this, id);
	}

	/**
	 * 刷新主界面
	 * @param msg
	 */
	protected void refreshHand(Message msg) {
		// The progress bar is hidden before the entity is checked, so a null entity also ends the
		// spinner and shows webdataerror.
		switch (msg.what) {
		case 0:
			stopProgressBar();
			AllContactDetailInfoEntity entity = (AllContactDetailInfoEntity) msg.obj;
			if (entity != null) {
				setConfixValue(entity);
			}else {
				showToast(R.string.webdataerror);
			}
			break;
		case 1 :
			stopProgressBar();
			showToast(R.string.webdataerror);
			break;
		case 2:
			stopProgressBar();
			showToast(R.string.checknetstate);
			break;
		case 3:
			// Case 3 expects a byte array under the key "data"; it decodes it, rounds its corners
			// with radius 6 and keeps the result in bitmap so that recycle can release it.
			Bundle b = msg.getData();
			byte[] data = b.getByteArray("data");
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			bitmap =  ImageUtil.getRCB(bitmap, 6);
			userImg.setImageBitmap(bitmap);
			break;
		default:
			break;
		}

	}
	/**
	 * 给控件赋值
	 * @param entity
	 */
	private void setConfixValue(AllContactDetailInfoEntity entity) {
		// Email and the phone numbers are appended rather than set, so any label text from the
		// layout stays in front of them. Each one becomes a single clickable span covering its
		// whole text, and empty or null values are skipped.
		userNameText.setText(entity.getUserName());
		posText.setText(entity.getPosition());
		scoreText.setText(entity.getIntegral());
		sexText.setText(entity.getSex());
		birthText.setText(entity.getBirthday());
		userGrade = entity.getUserGrade();
		email = entity.getEmail();
		if (email != null && !"".equals(email)) {
			SpannableString spEmail = new SpannableString(email);
			formate2Links(email) ;  
			ClickableSpan clickEmail = new NoLineClickSpan();
			spEmail.setSpan(clickEmail, 0, email.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			emailText.append(spEmail);
			emailText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		phoneNum =  entity.getMobile();
		if (phoneNum != null && !"".equals(phoneNum)) {
			SpannableString spPhone = new SpannableString(phoneNum);
			formate2Links(phoneNum);
			ClickableSpan clickPhone = new NoLineClickSpan();
			spPhone.setSpan(clickPhone, 0, phoneNum.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			phoneText.append(spPhone);
			phoneText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		workNum = entity.getWorkPhone();
		if (workNum != null && !"".equals(workNum)) {
			SpannableString spOffice = new SpannableString(workNum);
			formate2Links(workNum);
			ClickableSpan clickOffice = new NoLineClickSpan();
			spOffice.setSpan(clickOffice, 0, workNum.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			workNumText.append(spOffice);
			workNumText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		String photoHeadUrl = entity.getHeadPhoto();
		// The cache file name is the MD5 of the avatar URL, placed under the external storage root
		// plus path. A cached file is shown directly; otherwise, or without an SD card, loading
		// goes through ConductPhotoUtil with this handler.
		String imagePath = Environment.getExternalStorageDirectory()+path+StoutUtils.getMD5(photoHeadUrl);
		if (ImageUtil.sdcardIsAlready()) {
			bitmap = ImageUtil.getImageFromLocal(imagePath);
			if (bitmap != null) {
				userImg.setImageBitmap(ImageUtil.GetRoundedCornerBitmap(bitmap, 6));
				userImg.setVisibility(View.VISIBLE);
			}else{
				ConductPhotoUtil.showFragmentImg(this, null, photoHeadUrl, handler, userImg, true);
				
				
			}
			
		}else {
			ConductPhotoUtil.showFragmentImg(this, null, photoHeadUrl, handler, userImg, true);
			
		}
	}

	/**
	 * The view is cleared before the bitmap is recycled so that it never tries to draw a recycled
	 * bitmap.
	 */
	private void recycle() {
		if (userImg != null) {
			userImg.setImageBitmap(null);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		GlobleData.multyActivitys.remove(this);
		recycle();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBtnFunction1Id:
			finish();
			break;
		case R.id.imgBtnFunction2Id:
			skipMainActiivity();
			break;
		case R.id.contactuserlayout1Id:
			// The profile screen receives the id under the key "useId"; an empty id shows
			// errorparam instead.
			if (userId != null) {
				Intent intent  = new Intent();
				intent.setClass(this, PersonalCenterActivity.class);
				if (userId != null && !"".equals(userId)) {
					intent.putExtra("useId", userId);
					startActivity(intent);
				}else {
					StoutUtils.showToast(this, R.string.errorparam);
				}
				
			}
			break;
		case  R.id.contactSendselBtnId:
			if (userId != null && useName != null) {
				Intent intent1  = new Intent();
				intent1.setClass(this, MsgDetialActivity.class);
				intent1.putExtra("useId", userId);
				intent1.putExtra("useName", useName);
				startActivity(intent1);
			}
			break;
		case R.id.contactSendsmsBtnId :
			// SMS needs the SIM check to pass and a non-empty number that isPhoneNum accepts; the
			// smsto: URI opens a compose screen rather than sending directly.
			if (StoutUtils.invalidateSimState(this) && phoneNum != null && !"".equals(phoneNum)) {
					if (StoutUtils.isPhoneNum(phoneNum)) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse("smsto:"+phoneNum));
						startActivity(intent);
						}else {
							showToast(R.string.errornum);
						}
			}
			break;
		case R.id.contactAddAddrBtnId :
			// The add-contact action passes the name, mobile, work phone, grade and email, and it
			// needs the same SIM and number checks as SMS.
			if (StoutUtils.invalidateSimState(this) && phoneNum != null && !"".equals(phoneNum)) {
				if (StoutUtils.isPhoneNum(phoneNum)) {
					//加入通已录方法。
					StoutUtils.toContacts(this, useName, phoneNum, workNum, userGrade, email);
					}else {
						showToast(R.string.errornum);
					}
			}
			
			
			break;
		default:
			break;
		}
	}

	private void skipMainActiivity() {
		// Finishes every tracked screen, clears the shared list so no finished activities stay in
		// it, and then opens LoginActivity.
		List<Activity> multyActivitys = GlobleData.multyActivitys;
		for (Activity activity : multyActivitys) {
			if (activity != null) {
				activity.finish();
			}

		}
		multyActivitys.clear();
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
	}
	
	private void callPhone(String phone){//直接打电话
		// A null or empty number does nothing at all, while a non-empty number that fails
		// isPhoneNum shows errornum.
		if (phone != null && !"".equals(phone)) {
			if (StoutUtils.isPhoneNum(phone)) {
				StoutUtils.callPhone(this, phone);
				}else {
					showToast(R.string.errornum);
				}
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back finishes the screen and returns true, so the event is consumed here; other keys get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		
		return flag;
	}
	
	private String  formate2Links(String cont){
		String beginTag  = "<a href=";
		String midTag = ">";
		String endTag = "</a>";
		String formateStr = cont.replace(cont, beginTag + cont +  midTag + cont + endTag);
		
		return formateStr;
	}
	/**
	 * One span class serves all three fields, and the id of the clicked TextView decides whether
	 * it sends an email, calls the mobile or calls the office number.
	 */
	class NoLineClickSpan extends ClickableSpan {
		String text;
		boolean isCanClick;
		public NoLineClickSpan() {}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Despite the class name, the link text is drawn in the html colour resource with an
			// underline.
			ds.setColor(getResources().getColor(R.color.personal_listview_html_color));
			ds.setUnderlineText(true);
		}
		
		@Override
		public void onClick(View widget) {
			switch (widget.getId()) {
			case R.id.contactEmailId:
				// The email must pass isEmailFormat and be non-empty; otherwise erroremail is
				// shown.
				if (StoutUtils.isEmailFormat(email) && !"".equals(email)) {
					StoutUtils.sendEmail(AllContactInfoActivity.this,email);
				}else{
					showToast(R.string.erroremail);
				}
				break;
			case R.id.contacPhoneId:
				if (StoutUtils.invalidateSimState(AllContactInfoActivity.this)) {
					 callPhone(phoneNum);
				 }
				break;
			case R.id.officeId:
				 if (StoutUtils.invalidateSimState(AllContactInfoActivity.this)
						 && workNum != null && !"".equals(workNum)) {
					// The office number is checked with isNumeric rather than isPhoneNum before it
					// is dialled.
					if (StoutUtils.isNumeric(workNum)) {
						StoutUtils.callPhone(AllContactInfoActivity.this,workNum);
						}else {
							showToast(R.string.errornum);
						}

				}
				break;
			default:
				break;
			}

		}

	}

}
