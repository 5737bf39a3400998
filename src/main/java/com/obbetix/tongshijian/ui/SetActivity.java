/*
 * Settings screen with five bold entries: clear cache, check for a new version, send advice, open
 * About, and log out. Work off the main thread reports back through the handler field as message
 * codes 0, 1 and 4, and refreshHand shows the result on the UI thread. The cache-clear and logout
 * actions first ask for confirmation through showDialog, which passes the chosen action as a tag.
 * A version mismatch leads to showUpdateDialog, which downloads the package from the url set in
 * onCreate and hands it to the installer.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obbetix.tongshijian.config.Config;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.util.CommonUtil;
import com.obbetix.tongshijian.util.Constant;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;

import java.io.File;

import org.json.JSONObject;

public class SetActivity extends Activity {
	/**
	 * Dialog tag for the cache-clear action. It shares the value 1 with the check-failed message
	 * code, but tags and message codes are only compared within their own switch, so the two never
	 * meet.
	 */
	private final static int CLEAR = 1;

	private final static int DOWNLOAD_ERROR = 4;

	private TextView clear;

	private TextView newversion;

	private TextView advice;

	private TextView about;

	private TextView quit;

	private ThreadPoolManager manager;

	private ProgressDialog pd;

	/**
	 * Holds the count from the most recent cache clear, used only for its toast.
	 */
	private int clearCount = 0;

	/**
	 * Time of the last Back press. Starting at 0 makes the first press always fall outside the
	 * 2000 ms window.
	 */
	private long exitTime = 0;

	private final static int QUIT = 5;

	/**
	 * Download address for the update package, read once in onCreate and used later by the
	 * download thread.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		url = UrlUtils.getDoweLoadJson();
		GlobleData.getInstance().addActivity(this);
		manager = ThreadPoolManager.getInstance();

		// Shared progress dialog for the version check and the cache clear. showUpdateDialog
		// replaces it with a new instance.
		pd = new ProgressDialog(this);
		findId();

	}

	private void findId() {

		clear = (TextView) findViewById(R.id.tv_clear);

		newversion = (TextView) findViewById(R.id.tv_newversion);

		advice = (TextView) findViewById(R.id.tv_advice);

		about = (TextView) findViewById(R.id.tv_about);

		quit = (TextView) findViewById(R.id.tv_quit);

		setBold(clear);
		setBold(newversion);
		setBold(advice);
		setBold(about);
		setBold(quit);
	}

	private void setBold(TextView tv) {
		tv.getPaint().setFakeBoldText(true);
	}

	@SuppressWarnings("deprecation")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			refreshHand(msg);
		}
	};

	protected void refreshHand(Message msg) {
		// Every message ends the current wait, so the progress dialog is closed before the message
		// code is checked.
		pd.dismiss();
		switch (msg.what) {
		case DOWNLOAD_ERROR:
			StoutUtils.showToast(getApplicationContext(),
					R.string.downloadAPKFailure);
			break;
		case 0:
			try {
				String result = (String) msg.obj;
				JSONObject jsonObj = new JSONObject(result);
				// The app's version name has its first three characters cut off and is trimmed
				// before the comparison. For example, "ver1.0 " gives "1.0". Any difference, not
				// only a newer server version, opens the update dialog.
				String oldVersion = jsonObj.getString("Version");
				if (oldVersion.equals(CommonUtil.getAppVersionName(this)
						.substring(3).trim())) {
					StoutUtils.showToast(getApplicationContext(),
							R.string.noCheckNewAPK);
				} else {
					showUpdateDialog();
				}
			} catch (Exception e) {
				StoutUtils.showToast(getApplicationContext(),
						R.string.CheckNewAPKFailure);
			}
			break;
		case 1:
			StoutUtils.showToast(getApplicationContext(),
					R.string.CheckNewAPKFailure);
			break;
		}
	}

	public void clear(View v) {
		String message = "你确定要删除缓存的文件与图片吗？此操作不可恢复。";
		showDialog(message, CLEAR);
	}

	public void checkVersion(View v) {
		boolean isNetFlag = HttpUtil.checkReqestNetworkState(SetActivity.this);
		if (isNetFlag) {

			pd.show();
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) getResources()
					.getDimension(R.dimen.progressdialogwidth),
					ViewGroup.LayoutParams.WRAP_CONTENT);

			View contentView = layoutInflater.inflate(
					R.layout.progressdialog_def, null);
			TextView messageTextView = (TextView) contentView
					.findViewById(R.id.progressMessageTextId);
			messageTextView.setText("正在检测版本信息...");
			// The inflated layout replaces the dialog's default content. It is sized to the
			// progressdialogwidth dimension and wraps its height.
			pd.setContentView(contentView, layoutParams);
			pd.show();

			// The request runs on the shared thread pool and answers only through the handler. A
			// null result and an exception both send code 1.
			manager.addTask(new Runnable() {

				@Override
				public void run() {
					String requestJson = "{\"source\":\"android\"}";
					try {
						String result = HttpUtil.SendRequest(SetActivity.this,
								requestJson, "Version.aspx");
						if (result == null) {
							handler.sendEmptyMessage(1);
						} else {
							Message message = new Message();
							message.obj = result;
							message.what = 0;
							handler.sendMessage(message);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(1);
					}
				}
			});

		} else {
			showToast(R.string.checknetstate);
		}
	}

	public void advice(View v) {
		Intent replay = new Intent(SetActivity.this,
				ReportContentActivity.class);
		replay.putExtra(Constant.CONTENT, Constant.ADVICE);
		startActivity(replay);

	}

	public void about(View v) {
		Intent aboutIntent = new Intent();
		aboutIntent.setClass(SetActivity.this, AboutActivity.class);
		startActivity(aboutIntent);

	}

	public void quit(View v) {
		String message = "确定注销此账号？";
		showDialog(message, QUIT);
	}

	/**
	 * The tag decides what OK does: QUIT logs out and CLEAR shows progress and then deletes the
	 * cache. Any other tag just closes the dialog.
	 */
	public void showDialog(String message, final int tag) {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View contentView = layoutInflater.inflate(R.layout.notifydialog, null);
		TextView titleText = (TextView) contentView
				.findViewById(R.id.notifyTitleTextId);
		TextView mesText = (TextView) contentView
				.findViewById(R.id.notifyMsgTextId);

		titleText.setText("提示");
		mesText.setText(message);
		Button okBtn = (Button) contentView.findViewById(R.id.btnOkId);
		Button cancelBtn = (Button) contentView.findViewById(R.id.btnCancelId);
		// Builder.show() creates and shows a default dialog, and its content is then swapped for
		// the custom layout.
		final Dialog dialog = new AlertDialog.Builder(SetActivity.this).show();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) getResources()
				.getDimension(R.dimen.alertdialogwidth),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(contentView, layoutParams);
		dialog.show();
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				switch (tag) {
				case QUIT:
					logout();
					break;
				case CLEAR:
					pd.show();
					LayoutInflater layoutInflater = LayoutInflater
							.from(SetActivity.this);
					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
							(int) getResources().getDimension(
									R.dimen.progressdialogwidth),
							ViewGroup.LayoutParams.WRAP_CONTENT);

					View contentView = layoutInflater.inflate(
							R.layout.progressdialog_def, null);
					TextView messageTextView = (TextView) contentView
							.findViewById(R.id.progressMessageTextId);
					messageTextView.setText("正在清除缓存，请稍后...");
					pd.setContentView(contentView, layoutParams);
					pd.show();
					clear();
					break;
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	@SuppressWarnings("deprecation")
	protected void clear() {
		String path = getResources().getString(R.string.contenttemp);
		final File dir = new File(Environment.getExternalStorageDirectory()
				+ path);
		// This Handler belongs to the UI thread, so the deletion runs on the main thread after 500
		// ms. The progress dialog shown just before gets a chance to appear first.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				clearCount = clearCache(dir);
				StoutUtils.showToast(SetActivity.this, "清除了 " + clearCount
						+ " 个文件");
				pd.dismiss();
			}
		}, 500);
	}

	/**
	 * Returns how many entries were deleted under dir, counting files and emptied subfolders but
	 * never dir itself. Example: dir holds a.txt and sub/b.txt, so the recursion returns 1,
	 * deleting sub adds 1 and deleting a.txt adds 1, for a total of 3.
	 */
	private int clearCache(File dir) {
		int deletedFiles = 0;
		if (dir != null && dir.isDirectory()) {
			try {

				// listFiles can return null on an I/O error. The resulting exception is caught
				// below, and the count gathered up to that point is returned.
				for (File child : dir.listFiles()) {
					if (child.isDirectory()) {
						// Children are emptied first because File.delete fails on a folder that
						// still has contents.
						deletedFiles += clearCache(child);
					}
					if (child.delete()) {
						deletedFiles++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deletedFiles;
	}

	protected void logout() {
		// Edits are held in the editor until commit, so reading UserName afterwards still sees the
		// stored value.
		SharedPreferences.Editor mEditor = getSharedPreferences("userInfo", MODE_PRIVATE).edit();
		String logoutUserName = getSharedPreferences("userInfo", MODE_PRIVATE)
				.getString("UserName", null);
		// Keeps the last signed-in name under its own key before the session keys are cleared.
		mEditor.putString("logoutUserName", logoutUserName);
		mEditor.putString("token", null);
		mEditor.putString("UserID", null);
		mEditor.putString("UserName", null);
		mEditor.commit();
		Intent logoutIntent = new Intent();
		logoutIntent.setClass(this, LoginConfigActivty.class);
		startActivity(logoutIntent);
		// The login screen is started before this activity finishes, and only then is GlobleData
		// asked to exit.
		this.finish();
		GlobleData.getInstance().exit();

	}

	private void showToast(int resId) {
		StoutUtils.showToast(this, resId);
	}

	public void showUpdateDialog() {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View contentView = layoutInflater.inflate(R.layout.notifydialog, null);
		TextView titleText = (TextView) contentView
				.findViewById(R.id.notifyTitleTextId);
		TextView mesText = (TextView) contentView
				.findViewById(R.id.notifyMsgTextId);
		Button okBtn = (Button) contentView.findViewById(R.id.btnOkId);
		Button cancelBtn = (Button) contentView.findViewById(R.id.btnCancelId);
		final Dialog dialog = new AlertDialog.Builder(this).show();

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) getResources()
				.getDimension(R.dimen.alertdialogwidth),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(contentView, layoutParams);
		dialog.show();
		titleText.setText("升级提醒");
		mesText.setText("检测到新版本，现在是否要更新新版本?");
		okBtn.setText("立即更新");
		cancelBtn.setText("稍后再说");
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!android.os.Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					Toast.makeText(getApplicationContext(), "sd卡不可用,下载失败",
							Toast.LENGTH_SHORT).show();
				} else {
					// Reassigning the shared field means the DOWNLOAD_ERROR path in refreshHand
					// dismisses this horizontal dialog too.
					pd = new ProgressDialog(SetActivity.this);
					pd.setTitle("更新");
					pd.setMessage("正在下载");
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pd.show();
					new Thread() {
						@Override
						public void run() {
							File file = new File(android.os.Environment
									.getExternalStorageDirectory(),
									"tongshijian/tongshijian.apk");
							// The download gets the progress dialog and a fixed target path. A
							// null return means it failed.
							file = HttpUtil.download(pd,url,
									file.getAbsolutePath());
							// 下载完成后执行安装操作
							if (file != null) {
								installApk(file);
							} else {
								// A failure is reported through the handler, and refreshHand shows
								// the toast on the UI thread.
								Message msg = Message.obtain();
								msg.what = DOWNLOAD_ERROR;
								handler.sendMessage(msg);
							}
							pd.dismiss();
						}
					}.start();
				}
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * 安装APK
	 */
	private void installApk(File file) {
		// Asks the system installer to open the downloaded package through a file Uri, then closes
		// this screen.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// A second Back press within 2000 ms exits. For example, a press at t=10000 with
			// exitTime 0 only shows a toast and stores 10000, and a press at 11500 is 1500 ms
			// later, so the app exits.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				StoutUtils.showToast(this, R.string.clickagain);
				exitTime = System.currentTimeMillis();
			} else {
				Config.COUNT = 0;
				GlobleData.getInstance().exit();
			}
			// Back is always consumed here, so the default finish never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
