/*
 * Runs at application start to create the avatar, message and photo-save folders on external
 * storage and, on first launch only, fill the expression table in the database on a background
 * thread. The first-launch check uses a "firsttime" boolean in the "config" preferences file. The
 * class also holds process-wide static state shared between screens and keeps a list of activities
 * so exit can finish them all and stop the process.
 */
package com.obbetix.tongshijian.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obbetix.tongshijian.db.DataHelper;
import com.obbetix.tongshijian.domian.AllContactEntitiy;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.util.SdcardUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 全局的application
 */
public class GlobleData extends Application {
	public static int GLOBLEDATATYPE;
	public static ImageButton COUNTBUTTON;
	public static TextView COUNTTEXTVIEW;
	
	public static ArrayList<String> NAMELISTS;
	public static ArrayList<AllContactEntitiy> LOADCONTACTLISTS;

	/**
	 * Static lists and flags shared by every screen; they live only as long as the process.
	 */
	public static List<Activity> multyActivitys = new LinkedList<Activity>();
	public static List<Activity> ACTIVITYSETS = new ArrayList<Activity>();
	public static Map<Integer, Boolean> ISCHECKEDMAP;
	public static boolean ISSUCCESSFORWARD=false;
	public static boolean ISSUCCESSREPORT=false;
	public static boolean ISSUCCESSREPORTCONNTENT=false;
	public static boolean ISCLICK2ALLCONTACTINFO=false;
	private static GlobleData instance;
	private List<Activity> activityList = new LinkedList<Activity>();
	private Context context;
	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		String avatarPath = getResources().getString(R.string.temp);// 头像路径
		String contentPath = getResources().getString(R.string.contenttemp);// 消息路径
		String savePath = getResources().getString(R.string.photosave);
		// 创建文件夹
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Folders are created only when the card is mounted and either readable or writable;
			// otherwise none of the three exists after startup.
			if (SdcardUtil.isSdcardReadable()
					|| SdcardUtil.isSdcardWritable()) {
				File f = new File(Environment.getExternalStorageDirectory()
						+ avatarPath);
				if (!f.exists()) {
					f.mkdirs();
				}
				File f1 = new File(Environment.getExternalStorageDirectory()
						+ contentPath);
				if (!f1.exists()) {
					f1.mkdirs();
				}
				File saveFile = new File(Environment.getExternalStorageDirectory()
						+ (savePath));
				if (!saveFile.exists()) {
					saveFile.mkdirs();
				}
			}
		}
		SharedPreferences prefence = getSharedPreferences(Config.CONFIG_NAME, 0);
		// Defaults to false, so a fresh install or cleared data runs creattab.
		boolean flag=prefence.getBoolean("firsttime", false);
		// On first launch, fill the expression table in the database
		if(!flag){
			creattab();
			SharedPreferences.Editor editor=prefence.edit();
			// The flag is committed right after the insert thread is started, so the insert is
			// launched on the first launch only.
			editor.putBoolean("firsttime", true);
			editor.commit();
		}
	}

	/**
	 * Does the database insert off the main thread and closes the DataHelper once it finishes.
	 */
	private void creattab() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				DataHelper dataHelper=DataHelper.getInstance(context);
				dataHelper.insertExcepress2Db();
				dataHelper.close();
			}
		}).start();
	}

	/**
	 * Builds and caches a GlobleData on the first call; onCreate never assigns this field.
	 */
	public static GlobleData getInstance() {
		if (instance == null)
			instance = new GlobleData();
		return instance;
	}

	// 添加Activity到容器中
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	// 遍历所有Activity并finish
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		System.exit(0);
	}

	private void createDb2InsertExp() {
	}
}
