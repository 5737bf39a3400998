/*
 * Static helpers used across the UI: toasts that work from any thread, MD5 hex names, input format
 * checks, a bottom popup, SIM checks with error toasts, intents for calling, email and new
 * contacts, the back-to-top button timer, index letters and downscaled image loading. Each method
 * stands alone. The exception is setTopImgViewVisiable, which relies on a Handler the caller keeps
 * across calls and uses the button as that handler's message token.
 */
package com.obbetix.tongshijian.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.obbetix.tongshijian.ui.R;

import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 公共工具方法：提示、MD5、格式校验、弹出窗口、打电话/发邮件/加入通讯录等。
 */
public class StoutUtils {

	// 回到顶部按钮停止触摸后自动隐藏的时间
	private static final long TOP_BUTTON_HIDE_DELAY = 3000;

	/**
	 * The string resource is resolved on the calling thread, so the other overload only has to
	 * carry the finished text to the main thread.
	 */
	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}

	/**
	 * 可在任意线程调用，非主线程时转到主线程显示
	 */
	public static void showToast(final Context context, final String text) {
		// Comparing loopers tells whether the caller is on the main thread; Toast needs a Looper
		// thread, so other threads post to the main looper instead.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * 图片缓存文件名：字符串的 MD5（32 位小写十六进制），null 按 "null" 计算
	 */
	public static String getMD5(String str) {
		try {
			// String.valueOf turns null into the four characters "null", so null input is hashed
			// as that string instead of throwing.
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(str).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// OR-ing with 0x100 forces three hex digits and substring(1) drops the leading 1,
				// which keeps leading zeros: byte 0x0a gives "10a", then "0a". Each byte therefore
				// adds exactly two characters.
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 和 UTF-8 总是可用
			throw new RuntimeException(e);
		}
	}

	/**
	 * 能否用 Integer.parseInt 解析
	 */
	public static boolean isNumber(String str) {
		// Accepts an optional sign and only values within int range; "2147483648" and null both
		// return false because parseInt throws NumberFormatException.
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 创建并在屏幕底部显示弹出窗口，返回窗口供调用者关闭。
	 */
	public static PopupWindow makePopupWindow(Activity activity, boolean focusable, View parent, View contentView,
			int width, int height, int screenHeight) {
		// Placement is fixed: Gravity.BOTTOM with zero offsets on the activity's decor view, so
		// the window sits at the bottom edge of the screen.
		PopupWindow window = new PopupWindow(contentView, width, height, focusable);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setAnimationStyle(R.style.popu);
		window.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		return window;
	}

	/**
	 * SIM 卡是否可用，不可用时提示原因
	 */
	public static boolean invalidateSimState(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int resId;
		// Only SIM_STATE_READY returns true without a toast. Every other state shows one message
		// and returns false; the three lock states share one message, and any unlisted state falls
		// to the default.
		switch (manager.getSimState()) {
		case TelephonyManager.SIM_STATE_READY:
			return true;
		case TelephonyManager.SIM_STATE_ABSENT:
			resId = R.string.errorSim; // 没有 SIM 卡
			break;
		case TelephonyManager.SIM_STATE_UNKNOWN:
			resId = R.string.errorSimCanReading; // 无法读取 SIM 卡
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			resId = R.string.errorSimState; // SIM 卡被锁定
			break;
		default:
			resId = R.string.errorSimUnuserful; // SIM 卡不可用
			break;
		}
		showToast(context, resId);
		return false;
	}

	/**
	 * 手机号：1 开头的 11 位数字
	 */
	public static boolean isPhoneNum(String str) {
		// matches must cover the whole string, so "12345678901" passes, while 10 or 12 digits or a
		// leading "+" fail.
		return str != null && str.matches("1\\d{10}");
	}

	/**
	 * 全部为数字
	 */
	public static boolean isNumeric(String str) {
		// The empty string fails because \d+ needs at least one digit; unlike isNumber, there is
		// no length limit and no sign.
		return str != null && str.matches("\\d+");
	}

	public static boolean isEmailFormat(String str) {
		// Uses the platform's Patterns.EMAIL_ADDRESS; null returns false rather than throwing.
		return str != null && Patterns.EMAIL_ADDRESS.matcher(str).matches();
	}

	/**
	 * 直接拨打电话
	 */
	public static void callPhone(Context context, String number) {
		// ACTION_CALL places the call without a confirmation screen, so the app needs the
		// CALL_PHONE permission for startActivity to succeed.
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
	}

	/**
	 * 打开邮件程序给 address 写信
	 */
	public static void sendEmail(Context context, String address) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		// The chooser, titled with the sendemail string, lets the user pick which mail app handles
		// the mailto URI.
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.sendemail)));
	}

	/**
	 * 打开系统新建联系人界面，预填姓名、手机、办公电话、职位和邮箱
	 */
	public static void toContacts(Context context, String name, String mobile, String workPhone, String userGrade,
			String email) {
		// The mobile number is tagged TYPE_MOBILE and the work number TYPE_WORK, so the contacts
		// editor fills the matching phone-type fields.
		Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, mobile);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, workPhone);
		intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
				ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, userGrade);
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
		context.startActivity(intent);
	}

	/**
	 * 列表滚动离开第一行时显示回到顶部按钮，停止触摸一段时间后隐藏；在第一行或没有数据时隐藏。
	 */
	public static void setTopImgViewVisiable(int visibility, final ImageButton topButton, Context context,
			List<?> data, ListView listView, Handler handler) {
		// Removing every callback tokened by the button cancels the hide pending from the previous
		// call, so the timer restarts with each call.
		handler.removeCallbacksAndMessages(topButton);
		// Empty or null data, or the first row in view, hides the button at once and leaves no
		// hide scheduled.
		if (data == null || data.size() == 0 || listView.getFirstVisiblePosition() == 0) {
			topButton.setVisibility(View.GONE);
			return;
		}
		topButton.setVisibility(visibility);
		// Posting with the button as token lets the removal above find this runnable; the hide
		// runs 3000 ms after the latest call.
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				topButton.setVisibility(View.GONE);
			}
		}, topButton, SystemClock.uptimeMillis() + TOP_BUTTON_HIDE_DELAY);
	}

	/**
	 * 取首字母并转为大写，不是英文字母时返回“#”
	 */
	public static String getAlpha(String str) {
		String alphaStr;
		if (str == null) {
			alphaStr = "#";
		} else if (str.trim().length() == 0) {
			alphaStr = "#";
		} else {
			// Only the first character after trimming is tested, so " abc" gives "A", and a name
			// starting with a Chinese character gives "#".
			char alpha = str.trim().substring(0, 1).charAt(0);
			Pattern pattern = Pattern.compile("^[A-Za-z]+$");
			if (pattern.matcher(alpha + "").matches())
				alphaStr = (alpha + "").toUpperCase();
			else {
				alphaStr = "#";
			}
		}
		return alphaStr;
	}

	/**
	 * 加载图片并按比例缩小，长边不超过 800 像素
	 */
	public static Bitmap getimage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight and returns no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The sample doubles until the longer side divided by it is at most 800. A 3000x2000 image
		// gives 2 (1500), then 4 (750), so inSampleSize is 4. An unreadable file leaves bounds no
		// larger than 800, so sample stays 1.
		int size = Math.max(options.outWidth, options.outHeight);
		int sample = 1;
		while (size / sample > 800) {
			sample *= 2;
		}
		// This must be reset, or the second decode would again return only bounds.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
