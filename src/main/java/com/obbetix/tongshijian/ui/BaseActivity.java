package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.util.Constant;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.ThreadPoolManager;

/**
 * 类描述：Activity 的抽象父类，包含对布局的加载和网络数据的请求
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

	/**
	 * 类描述：这是该线程的主要工作类，负责网络数据的获取和回调
	 */
	class BaseTask implements Runnable {

		private Context context;
		private String reqVo;
		private Handler handler;
		private String path;

		public BaseTask(Context context, String reqVo, Handler handler,
				String path) {
			this.context = context;
			this.reqVo = reqVo;
			this.handler = handler;
			this.path = path;
		}

		@Override
		public void run() {

			// Result codes sent to the handler: SUCCESS carries the response string in obj, FAILED
			// means the request threw or returned null, and NET_FAILED means there is no network.
			Message msg = new Message();

			boolean isNetFlag = HttpUtil.checkReqestNetworkState(BaseActivity.this);

			if (isNetFlag) {
				try {

					String respVo = HttpUtil.ByHttpPost(BaseActivity.this,reqVo, path);
					if (respVo != null) {
						msg.what = Constant.SUCCESS;
						msg.obj = respVo;
						handler.sendMessage(msg);

					} else {
						msg.what = Constant.FAILED;
						handler.sendMessage(msg);

					}

				} catch (Exception e) {
					e.printStackTrace();
					msg.what = Constant.FAILED;
					handler.sendMessage(msg);
				}
			} else {
				msg.what = Constant.NET_FAILED;
				handler.sendMessage(msg);
			}
		}

	}

	/**
	 * 类描述：负责callback回调
	 */
	class BaseHandler extends Handler {

		private Context context;

		private DataCallback callBack;

		private String reqVo;

		public BaseHandler(Context context, DataCallback callBack, String reqVo) {
			this.context = context;
			this.callBack = callBack;
			this.reqVo = reqVo;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Only SUCCESS passes data. Both failure codes pass null, and the flag is true in every
			// case, so callers must test the object for null to tell success from failure.
			if (msg.what == Constant.SUCCESS) {// successfully
				callBack.processData(msg.obj, true);

			} else if (msg.what == Constant.FAILED) {// request failed
				callBack.processData(null, true);

			} else if (msg.what == Constant.NET_FAILED) {// failed network
				callBack.processData(null, true);
			}
		}
	}

	/**
	 * 类描述：供扩展接口使用
	 */
	public interface DataCallback<T> {

		public void processData(T result, boolean flag);

	}

	protected Context context;

	/** threadPoolManager. */
	private ThreadPoolManager threadPoolManager = ThreadPoolManager.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered so that GlobleData can close every activity on exit.
		GlobleData.getInstance().addActivity(this);

		context = getApplicationContext();

		initView();

	}
	
	/**
	 * 
	 *         功能描述：load view data
	 *         返回类型：void 
	 */
	private void initView() {

		// The order matters: the layout must be set before views are looked up, and views must
		// exist before listeners and logic use them.
		loadViewLayout();
		findViewById();
		setListener();
		processLogic();
	}

	/**
	 * load view layout .
	 */
	protected abstract void loadViewLayout();

	/**
	 * find view by id .
	 */
	protected abstract void findViewById();

	/**
	 * set listener to view .
	 */
	protected abstract void setListener();

	/**
	 * process business logic .
	 */
	protected abstract void processLogic();

	/**
	 * 
	 *         功能描述：get data from server
	 *         返回类型：void 
	 *         参数：@param reqVo
	 *         参数：@param callBack
	 *         参数：@param path
	 */
	protected void getDataFromServer(String reqVo,
    				DataCallback callBack, String path) {
    			// A new handler is made for each request. It binds to the calling thread's looper,
    			// so this method must be called from a thread that has one, normally the main
    			// thread.
    			BaseHandler handler = new BaseHandler(this, callBack, reqVo);
    			BaseTask task = new BaseTask(this, reqVo, handler,path);
    			threadPoolManager.addTask(task);
    		}

	/**
	 * 
	 *         功能描述：关于视图响应
	 *         返回类型：void 
	 *         参数：@param view
	 */
	protected abstract void onClickEvent(View view);

	@Override
	public void onClick(View view) {
		onClickEvent(view);
	}

}
