/*
 * Shows one picture full screen, with drag and pinch zoom, taken from a "pictureEntity" intent
 * extra. A file in the cache directory, named by the MD5 of the picture's URL, is shown at once if
 * it exists. Otherwise a thread-pool task downloads the picture and reports to the UI handler:
 * message 1 carries the total length, 2 the size of each chunk, 3 the finished bytes and 4 a
 * failure. The handler draws the progress and builds the zoomable view, and DelayLoading starts a
 * new download if no data arrives for 6 s. An overlay holds the back and save buttons; it fades
 * out 5 s after it is shown and comes back on a double tap. Saving writes a PNG under a second
 * directory, again named by the URL's MD5.
 */
package com.obbetix.tongshijian.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetix.tongshijian.domian.PictureEntity;
import com.obbetix.tongshijian.util.Constant;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.ImageUtil;
import com.obbetix.tongshijian.util.SdcardUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.widget.LoadingView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShowOriginalActivity extends Activity implements View.OnClickListener
{
	/**
	 * Flips on every overlay toggle: while true, a toggle hides a visible overlay or shows a
	 * hidden one; while false, a toggle always shows it.
	 */
	boolean isClickDisable = true;
	/**
	 * Cache directory fragment read from resources; a cached original lives at external storage +
	 * path + MD5 of the URL, with no extension.
	 */
	private String path;
	private File saveFile;// 原始图保存后的本地位置  
	/**
	 * Directory fragment for user saves; the file name there is the URL's MD5 with ".png"
	 * appended.
	 */
	private String savaPath;
	private ImageView show_img;
	private ProgressBar restoreBar;
	private LinearLayout ll_viewArea;
	private RelativeLayout dispalyLayout;
	private ViewArea viewArea;
	private LinearLayout.LayoutParams parm;// 布局对齐方式
	private TextView loadingCountView;
	private FrameLayout loadingFrameLayout;
	private LoadingView loadingView;
	private Bitmap bitmap;
	private String origUrl;
	/**
	 * Content length from message 1, used as the denominator of the percentage shown.
	 */
	int photoRequestTotalCount; 
	private TouchView touchView;
	/**
	 * Running sum of bytes received, increased by every message 2.
	 */
	private int photoRequestItem;

	// 延迟处理对象
	DelayLoading delayLoading = new DelayLoading();
	
	/** 
	 * 判断是否尚未还原保存，默认为true， 
	 * 还原保存成功后被设置为false 
	 */  
	private boolean isRestored = true;  
	/**
	 * Set while a save runs, so repeated taps start only one save; restoreImg and saveImage clear
	 * it on every exit path.
	 */
	private boolean isClickRestore;
	private PictureEntity pictureEntity;
	RefreshHand refreshHand = new RefreshHand();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showoriginalimg);

		// Must run before requestPhoto2Web, which uses the progress views looked up here.
		initWidget();// 初始化控件

		requestPhoto2Web();// 请求图片
	}

	// 按钮等初始化
	private void initWidget()
	{
		Button backImg = (Button) findViewById(R.id.imgBtnFunctionrestore1Id);
		backImg.setOnClickListener(this);
		/** 还原图片 */
		Button restoreBtn = (Button) findViewById(R.id.imgBtnFunctionrestore2Id);
		restoreBtn.setOnClickListener(this);
		path = this.getResources().getString(R.string.contenttemp);
		savaPath = this.getResources().getString(R.string.photosave);

		restoreBar = (ProgressBar) findViewById(R.id.showprogressbarId);
		
		showRestorBarVisiable(ProgressBar.VISIBLE);		

		dispalyLayout = (RelativeLayout) findViewById(R.id.topRelayoutId);
		loadingCountView = (TextView) findViewById(R.id.showLoadingCountTextId);
		loadingCountView.setVisibility(ProgressBar.VISIBLE);
		loadingView = (LoadingView) findViewById(R.id.loadingImgViewId);
		loadingView.setVisibility(ProgressBar.VISIBLE);
		loadingFrameLayout = (FrameLayout) findViewById(R.id.loadingFrameLayoutId);
	}
	
	
	// 请求图片
	@SuppressWarnings("static-access")
	private void requestPhoto2Web()
	{
		// Read once, but consulted only when the cached file cannot be used.
		boolean isNetFlag =HttpUtil.checkReqestNetworkState(this);		
		
		Intent intent = this.getIntent();
		if (intent != null)
		{
			// The extra is required: its original-picture URL is both the download source and the
			// cache key.
			pictureEntity = intent.getParcelableExtra("pictureEntity");
			origUrl = pictureEntity.getOriginalPic();
			show_img = (ImageView) findViewById(R.id.myImageView);
			show_img.setOnClickListener(this);
			if (origUrl != null && !"".equals(origUrl))
			{
				// The same key is used when showFragmentImg writes the cache, so a picture
				// downloaded once is found here next time.
				String imagePath = Environment.getExternalStorageDirectory() + path + StoutUtils.getMD5(origUrl);
				if (ImageUtil.sdcardIsAlready())
				{					
					// A cache hit shows the picture at once, so no progress messages arrive and
					// the 6 s retry timer is never started.
					bitmap = ImageUtil.getImageFromLocal(imagePath);
					if (bitmap != null)
					{
						showRestorBarVisiable(ProgressBar.GONE);					
						loadingView.setVisibility(ProgressBar.GONE);
						loadingFrameLayout.setVisibility(ProgressBar.GONE);
						ll_viewArea = (LinearLayout) findViewById(R.id.imgLayoutId);
						parm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT);
						viewArea = new ViewArea(this, bitmap);
						ll_viewArea.addView(viewArea, parm);
					}
					else
					{
						if(isNetFlag){
							showFragmentImg(this,pictureEntity, origUrl, handler, show_img, true);
						}else{
							StoutUtils.showToast(this, R.string.checknetstate);
							finish();
						}
					}
				}
				else
				{
					// Without a ready SD card the cache is skipped and the picture is downloaded
					// directly.
					if(isNetFlag){
						showFragmentImg(this,pictureEntity, origUrl, handler, show_img, true);
					}else{
						StoutUtils.showToast(this, R.string.checknetstate);
						finish();
					}
				}
			}
			else
			{
				// Without a URL there is nothing to show or download, so the screen closes.
				StoutUtils.showToast(this, R.string.errorparam);
				showRestorBarVisiable(ProgressBar.GONE);
				finish();
			}
		}
	}

	private void showRestorBarVisiable(int visiable)
	{
		if (restoreBar != null)	
			restoreBar.setVisibility(visiable);
	}

	/**
	 * Created with the activity on the main thread, so messages sent from pool threads and
	 * runnables posted from saveImage run where views may be touched.
	 */
	Handler handler = new Handler()
	{	
		@Override
		public void handleMessage(Message msg)
		{
			refreshPhoto(msg);
		}
	};
	
	// web数据的处理
	protected void refreshPhoto(Message msg)
	{
		switch (msg.what)
		{
			case 1:
				//设置文件大小
				photoRequestTotalCount = (Integer) msg.obj;
				loadingView.setLoadingCounts(photoRequestTotalCount);
				if(bitmap == null){
					// Starts a 6 s watchdog: if no chunk arrives before it fires, DelayLoading
					// starts a new download. It is skipped when a bitmap is already shown.
					handler.postDelayed(delayLoading,6*1000);
				}
				break;
			case 2:
				 {
		                // Data still arriving puts the retry off, so a slow download is not started twice.
		                handler.removeCallbacks(delayLoading);
		                handler.postDelayed(delayLoading,6*1000);
		                photoRequestItem+=(Integer)msg.obj;
		                // With a total of 0, every chunk shows the error toast; with -1 (length
		                // unknown) nothing is drawn, since the sum is never at most -1.
		                if(loadingView!=null&&photoRequestTotalCount!=0){
		                	if(photoRequestItem<=photoRequestTotalCount){
		                		 loadingView.setData(photoRequestItem);
			                     // Example: total 2048 with 1024 received gives 0.5, shown as "50
			                     // %"; at 2048 of 2048 the count is 100 and the progress views are
			                     // hidden.
			                     float result = (float)photoRequestItem/photoRequestTotalCount;
			                     int count = (int) (result*100);
			                  	loadingCountView.setText(""+count+" %");
			                  	if(photoRequestItem==photoRequestTotalCount&&count==100){
			                  		loadingCountView.setVisibility(View.GONE);
			                  		loadingView.setVisibility(View.GONE);
			                  		loadingFrameLayout.setVisibility(View.GONE);
			                  	}
		                	}
		                  }else {
		                	  StoutUtils.showToast(this, R.string.webdataerror
		                             );
		                }
		           
		            break;
		        }
			case 3:
				showRestorBarVisiable(ProgressBar.GONE);
				byte[] data = msg.getData().getByteArray("data");
				// Decoded with the options from ImageUtil.getOption(300); the cache copy is
				// decoded again, without options, in showFragmentImg.
				BitmapFactory.Options o = ImageUtil.getOption(300);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);// bitmap 对象刷新
				if (bitmap != null){
					loadingCountView.setVisibility(View.GONE);
					loadingView.setVisibility(View.GONE);
					loadingFrameLayout.setVisibility(View.GONE);
					// Cancels the watchdog, so a finished download does not start another one.
					handler.removeCallbacks(delayLoading);
					ll_viewArea = (LinearLayout) findViewById(R.id.imgLayoutId);
					parm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT);
					viewArea = new ViewArea(this, bitmap);
					ll_viewArea.addView(viewArea, parm);
				}
				break;
			case 4:
				// If message 1 or 2 came earlier, the pending watchdog still fires and retries; a
				// failure before either of them leaves the screen as it is.
				StoutUtils.showToast(this, R.string.webdataerror
                      );
				break;
		}
	}
	
	/**
	 * 下载原图并交给handler显示
	 * @param isRestore 是否同时缓存到本地
	 */
	public void showFragmentImg(final Context context,final PictureEntity entity,final String imgUrl,
			final Handler handler, final ImageView transImg,final boolean isRestore)
	{
		if (imgUrl != null && !"".equals(imgUrl))
		{
			// The download runs on the shared pool; getPhotoByWeb sends messages 1 and 2 from that
			// thread while it reads.
			ThreadPoolManager manager = ThreadPoolManager.getInstance();
			manager.addTask(new Runnable()
			{
				public void run()
				{
					try
					{
						byte[] data = getPhotoByWeb(imgUrl);
						Message msg = Message.obtain();
						// transImg, arg1 and entity travel with the message, but refreshPhoto
						// reads only the "data" bytes.
						msg.obj = transImg;
						msg.what = 3;
						msg.arg1 = Constant.MAINACTIVITY;// 标识
						Bundle bundle = msg.getData();
						bundle.putByteArray("data", data);
						if(entity!=null){
							bundle.putParcelable("picUrlEntity", entity);
						}
						// Sent before caching, so the display does not wait for the PNG write.
						handler.sendMessage(msg);
						if(isRestore){
							//保存到本地
							if (SdcardUtil.isSdcardReadable()
									&& SdcardUtil.isSdcardWritable()){
								// The bytes are decoded again and written as PNG at the bare cache
								// path; isShown is false, so no ".png" is added and no toast
								// appears.
								Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
								path = context.getResources().getString(R.string.contenttemp);
								saveImage(Environment.getExternalStorageDirectory()+
										path+StoutUtils.getMD5(imgUrl),bitmap,false);
									
							}
						}
					}
					catch (Exception e)
					{
						// A failed download is reported as message 4.
						e.printStackTrace();
						handler.sendEmptyMessage(4);
					}
				}

			});
		}
	}

	public byte[] getPhotoByWeb(String pathUrl) throws Exception
	{
		URL url = new URL(pathUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5 * 1000);
		// This local only fills message 1; the field of the same name is set when the handler
		// receives it. getContentLength gives -1 when the server sends no length.
		int photoRequestTotalCount = conn.getContentLength();
		Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = photoRequestTotalCount;
        handler.sendMessage(msg);
		InputStream input = null;
		BufferedInputStream   inStream   =   null;
		input = conn.getInputStream();
		inStream = new BufferedInputStream(input);
		// Only the connect timeout is set; a read that stalls is covered by the 6 s watchdog that
		// message 1 starts.
		byte[] data = getBytes(inStream);
		
		return data;
	}

	public byte[] getBytes(BufferedInputStream inStream) throws Exception
	{
		
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		// 建立字符缓冲区  
		byte[] buffer = new byte[1024];
		
		int len = -1;
		while ((len = inStream.read(buffer)) != -1)
		{
			outstream.write(buffer, 0, len);
			Message msg = Message.obtain();
			msg.what = 2;
			msg.obj = len;
            handler.sendMessage(msg);
		}
		outstream.close();
		inStream.close();
		return outstream.toByteArray();
	}
	public boolean onTouchEvent(MotionEvent event)
	{
		// Reaches the activity only for touches that no view consumed; TouchView consumes its own,
		// so this covers taps outside the picture, such as during loading.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				click2getBitmapVisibly();
				break;
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
		}
		return super.onTouchEvent(event);
	}

	// 点击显示图片
	private void click2getBitmapVisibly()
	{
		// Trace: the overlay starts visible with the flag true, so the first toggle hides it and
		// sets false; the next shows it and sets true.
		if (isClickDisable)
		{
			if (dispalyLayout.getVisibility() != View.GONE)
			{
				Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_animation_out);
				dispalyLayout.startAnimation(alphaAnimation);
				dispalyLayout.setVisibility(View.GONE);
				// The pending auto-hide is removed on a manual hide; a show posts it again, so the
				// overlay fades 5 s later.
				handler.removeCallbacks(refreshHand);
			}
			else
			{
				Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_animation_in);
				dispalyLayout.startAnimation(alphaAnimation);
				dispalyLayout.setVisibility(View.VISIBLE);
				handler.postDelayed(refreshHand, 5*1000);
			}
		}
		else
		{
			Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_animation_in);
			dispalyLayout.startAnimation(alphaAnimation);
			dispalyLayout.setVisibility(View.VISIBLE);
			handler.postDelayed(refreshHand, 5*1000);
		}

		isClickDisable = !isClickDisable;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.imgBtnFunctionrestore1Id:
				// Frees the bitmap before closing, as the hardware back key does.
				recycle();
				finish();
				break;
			/*还原保存图片*/
			case R.id.imgBtnFunctionrestore2Id:
				// A readable saveFile.png means the picture was already saved here. The path lacks
				// ".png", so the check and the message append it.
				if(saveFile!=null&&new File(saveFile.getPath()+".png").canRead()){
					StoutUtils.showToast(ShowOriginalActivity.this, getString(R.string.noMoreRestore)+saveFile.getAbsolutePath()+".png");
				}else{
					if (!isClickRestore)
					{
						isClickRestore = true;
						// 还原操作
						try
						{
							restoreImg();
						}
						catch (IOException e)
						{
							e.printStackTrace();
							StoutUtils.showToast(ShowOriginalActivity.this, R.string.errorparam);
						}
					}
				}
				break;
		}
	}
	/** 保存图片 */
	private void restoreImg() throws IOException
	{
		// Called from onClick on the UI thread, so saveImage runs synchronously here.
		if(bitmap!=null){
			if (origUrl != null && !"".equals(origUrl))
			{
				// Posted runnables run in order after onClick returns, so this show is followed by
				// the hide that saveImage posts.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// 显示进度条  
						showRestorBarVisiable(ProgressBar.VISIBLE);
					}
				});
				/** 保存文件 */
				saveImage(Environment.getExternalStorageDirectory()+savaPath+StoutUtils.getMD5(origUrl),bitmap,true);
			}else
			{
				// 失败 
				isClickRestore = false;
				handler.post(new Runnable()  
				{

					@Override
					public void run()
					{
						// 影藏进度
						showRestorBarVisiable(ProgressBar.GONE);
						// 失败
						StoutUtils.showToast(ShowOriginalActivity.this, R.string.errorparam);
					}
				});
			}
		}else{
			handler.post(new Runnable()  
			{

				@Override
				public void run()
				{
					// 没有图片
					StoutUtils.showToast(ShowOriginalActivity.this, R.string.nobitmap);
				}
			});
			isClickRestore = false;
		}
		
	}

	/**
	 * isShown picks the mode: true is a user save (".png" appended, saveFile set, path shown in a
	 * toast), false is a silent cache write at the bare path. Both write PNG, for which the
	 * quality value has no effect. A failure in either mode shows a toast and closes the screen.
	 */
	@SuppressLint("NewApi")
	public void saveImage(String imagePath, Bitmap bitmap,boolean isShown) throws IOException 
	{  
	    try 
	    {  
	        FileOutputStream fos;  
	        // Parent directories are made first, so the stream can open in a new directory.
	        new File(imagePath).getParentFile().mkdirs();
	        if(isShown){
	        	// 创建  
	            fos = new FileOutputStream(imagePath + ".png");  
	        }else{
	        	 fos = new FileOutputStream(imagePath);  
	        }
	        boolean isCompressSuc = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); 
	        fos.close();
	        if (isCompressSuc)  
	        {
	            // 还原成功 
	            handler.post(new Runnable()  
	                {
	                    @Override  
	                    public void run()  
	                    {  
	                        // 影藏进度  
	                        showRestorBarVisiable(ProgressBar.GONE);  
	                    }  
	                });
	            if(isShown){
	            	// saveFile keeps the path without ".png"; onClick and the toast append it.
	            	saveFile = new File(imagePath);  
	            	creatFile();
	            	isRestored = false; // 还原成功    
	                  
	                handler.post(new Runnable()  
	                {  
	                  
	                   @Override  
	                   public void run()  
	                   {  
	                       // 显示 完整的路径  
	                       StoutUtils.showToast(ShowOriginalActivity.this, getString(R.string.sucrestorbitp)+saveFile.getAbsolutePath()+".png");  
	                   }  
	               });
	            }
	        }else  
	        {
	            // 失败  
	            handler.post(new Runnable()  
	            {
	                @Override  
	                public void run()  
	                {  
	                    // 影藏进度  
	                    showRestorBarVisiable(ProgressBar.GONE);  
	                    // 失败  
	                    StoutUtils.showToast(ShowOriginalActivity.this, R.string.failurerestorbitp);  
	                }  
	            });
	        }  
	        isClickRestore = false;  
	    }  
	    catch (Exception e)  
	    {  
	    	isClickRestore = false;  
	        e.printStackTrace();  
	        // 失败   
	        handler.post(new Runnable()  
	        {
	            @Override  
	            public void run()  
	            {  
	                // 影藏进度  
	                showRestorBarVisiable(ProgressBar.GONE);   
	                // 失败  
	                StoutUtils.showToast(ShowOriginalActivity.this, R.string.failurerestorbitp);  
	                // The screen also closes here when the failed write was the background cache
	                // write.
	                finish();
	            }  
	        });  
	    }
	}
	/**
	 * touchView exists only once a ViewArea was built; its image is cleared before the bitmap is
	 * recycled, so the view no longer holds it.
	 */
	private void recycle()
	{
		if (touchView != null)
		{
			touchView.setImageBitmap(null);
			if (bitmap != null&&!bitmap.isRecycled())
				bitmap.recycle();
		}
	}

	//返回时内存清理
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			recycle();
			finish();
			// Returning true consumes the back key after cleanup.
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	
	/**
	 * Centres the TouchView and gives it a starting size that fits the screen and keeps the
	 * picture's aspect ratio.
	 */
	class ViewArea extends RelativeLayout implements View.OnTouchListener
	{

		private int imgDisplayW;
		private int imgDisplayH;
		private DisplayMetrics dm;
		private int imgW;
		private int imgH;
		long lastDownTime =0;

		public ViewArea(Context context, Bitmap bm)
		{
			super(context);

			// 获取屏幕的大小
			imgDisplayW = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
			imgDisplayH = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();

			// 设置控件
			touchView = new TouchView(context, imgDisplayW,imgDisplayH);
			touchView.setOnTouchListener(this);
			touchView.setImageBitmap(bm);// 设置背景画面

			// 获取图片的大小
			imgW = bm.getWidth();
			imgH = bm.getHeight();
			int layout_w = 0, layout_h = 0;
			// Each side is first clamped to the screen on its own; the rescale below restores the
			// ratio.
			if (imgW > imgDisplayW)
			{
				layout_w = imgDisplayW;
			}
			else
			{
				layout_w = imgW;
			}

			if (imgH > imgDisplayH)
			{
				layout_h = imgDisplayH;
			}
			else
			{
				layout_h = imgH;
			}

			// Example on a 720x1280 screen: 1440x900 clamps to 720x900, then height = 900*720/1440
			// = 450. A 600x2000 picture clamps to 600x1280, then width = 600*1280/2000 = 384.
			if (imgW >= imgH)
			{
				if (layout_w == imgDisplayW)
				{
					layout_h = (int) (imgH * ((float) imgDisplayW / imgW));
				}
			}
			else
			{
				if (layout_h == imgDisplayH)
				{
					layout_w = (int) (imgW * ((float) imgDisplayH / imgH));
				}
			}

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layout_w, layout_h);

			touchView.setLayoutParams(params);
			addView(touchView);
			setGravity(Gravity.CENTER);
			if(bm!=null){
				// Hides the overlay 5 s after the picture appears.
				handler.postDelayed(refreshHand, 5*1000);
			}
		}

		// 两次按下间隔不超过2秒时切换还原界面的显示
		public boolean onTouch(View view, MotionEvent event)
		{
			
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// Two downs within 2 s toggle the overlay. lastDownTime is reset to 0 so a third
					// tap starts a new pair.
					if(System.currentTimeMillis()-lastDownTime > 2*1000){
						lastDownTime = System.currentTimeMillis();
					}else{
						lastDownTime = 0;
						click2getBitmapVisibly();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					break;
			}
			// Returning false lets TouchView's own onTouchEvent still handle drag and zoom.
			return false;
		}
	}
	
	/**
	 * 创建文件的容器 
	 */
	private void creatFile(){
	    // Requires saveFile to be set, as saveImage does just before calling this.
	    if(!saveFile.getParentFile().exists()){
	    	saveFile.getParentFile().mkdirs();
	    }
	}
	
	/**
	 * 显示是否还原的界面，5秒后自动隐藏
	 */
	class RefreshHand implements Runnable{

		@Override
		public void run()
		{
			// The overlay fades out only if it is still visible.
			boolean isHidden = dispalyLayout ==null|(dispalyLayout.getVisibility() == View.GONE);
			if(!isHidden){
				Animation alphaAnimation = AnimationUtils.loadAnimation(ShowOriginalActivity.this, R.anim.alpha_animation_out);
				dispalyLayout.startAnimation(alphaAnimation);
				dispalyLayout.setVisibility(View.GONE);	
			}
		}
		
	}
	
	/**
	 * 图片超时加载延迟
	 *
	 */
	class DelayLoading implements Runnable{
		@Override
		public void run()
		{
			// The network is checked again when the timer fires; a new download sends fresh
			// messages 1 and 2, which reschedule this task.
			boolean isNetFlag =HttpUtil.checkReqestNetworkState(ShowOriginalActivity.this);		
			if(isNetFlag){
				showFragmentImg(ShowOriginalActivity.this,pictureEntity, origUrl, handler, show_img, true);
			}else{
				StoutUtils.showToast(ShowOriginalActivity.this, R.string.checknetstate);
				finish();
			}
		}
		
	}
	
	
	//多点触控的图片显示
	class TouchView extends ImageView{
		
	/**
	 * NONE, DRAG and ZOOM are values of mode; BIGGER and SMALLER are the directions for setScale.
	 */
	static final int NONE = 0;  
	  
		static final int DRAG = 1;  
	  
		static final int ZOOM = 2;  
	  
		static final int BIGGER = 3;  
	  
		static final int SMALLER = 4;  
	  
		private TranslateAnimation trans;  
	  
		/**
		 * start_x/start_y hold the finger's offset inside the view at touch-down; stop_x/stop_y
		 * hold the last raw touch position.
		 */
		private int start_x;  
	  
		private int start_y;  
	  
		private int stop_x;  
	  
		private int stop_y;  
	  
		private int mode = NONE;  
	  
		/**
		 * Finger distance at the last zoom step; it is updated only when a step is taken, so small
		 * moves add up.
		 */
		private float beforeLenght; 
	  
		private float afterLenght;  
	  
		/**
		 * Each zoom step is 4% of the current size.
		 */
		private float scale = 0.04f;  
		/**
		 * Screen size from ViewArea, used as the bounds when the view snaps back.
		 */
		private int screenW,screenH;
	  
		public TouchView(Context context,int w,int h) {  
	  
			super(context);  
	  
			setPadding(0, 0, 0, 0);  
			screenW = w;
			screenH = h;			
		}  
	  
		@SuppressLint("NewApi")
		private float spacing(MotionEvent event) {  
	  
			// Distance between pointers 0 and 1; callers use it only when two pointers are down.
			float x = event.getX(0) - event.getX(1);  
	  
			float y = event.getY(0) - event.getY(1);  
			return FloatMath.sqrt(x * x + y * y);  
		}  
	  
		@Override
		public boolean onTouchEvent(MotionEvent event) {  
	  
			// The mask strips the pointer index, so POINTER_DOWN and POINTER_UP match for any
			// finger.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {  //判断是否单点或多点
	  
			case MotionEvent.ACTION_DOWN: 
				mode = DRAG;  
				stop_x = (int) event.getRawX(); 
				stop_y = (int) event.getRawY();  
	  
				// Example: touch at raw x 300 on a view whose left is 100 gives start_x 200; the
				// view's new left is then the raw x minus 200.
				start_x = stop_x - this.getLeft();  
	  
				start_y = stop_y - this.getTop();  
	  
				if (event.getPointerCount() == 2)  
	  
					beforeLenght = spacing(event);  
	  
				break;  
	  
			case MotionEvent.ACTION_UP:  
				int disX = 0;  
	  
				int disY = 0;
				
				// A view shorter than the screen must lie fully inside it; for example, top -50
				// gives disY -50 and the view moves to top 0.
				if (this.getHeight() <= screenH) {  
					if (this.getTop() < 0) {  
		  
						disY = this.getTop();  
						setPosition(this.getLeft(), 0, this.getRight(),0 + this.getHeight()); 
		  
					} else if (this.getBottom() >= screenH) {  
		  
						disY = this.getHeight() - screenH + this.getTop();  
		  
						setPosition(this.getLeft(), screenH - this.getHeight(),this.getRight(), screenH);
	  
					}
		  
				} else {  
					int Y1 =this.getTop();  
		  
					// For a taller view, Y2 is bottom minus screenH. Example: height 2000, screen
					// 1280, top -800 gives Y2 -80, so the bottom sits 80 px above the screen edge
					// and the view moves to top -720.
					int Y2 = this.getHeight() - screenH + this.getTop();  
		  
					if (Y1 > 0) {  
		  
						disY = Y1;  
		  
						setPosition(this.getLeft(), 0, this.getRight(),0 + this.getHeight());  
		  
					} else if (Y2 < 0) {  
		  
						disY = Y2;  
		  
						setPosition(this.getLeft(), screenH - this.getHeight(),this.getRight(), screenH); 
		  
					}  
	  
				}  
		  
				if (this.getWidth() <= screenW) {  
		  
					if (this.getLeft() < 0) {  
		  
						disX = this.getLeft();  
		  
						setPosition(0, this.getTop(), 0 + this.getWidth(),this.getBottom()); 
		  
					} else if (this.getRight() > screenW) {  
		  
						disX = this.getWidth() - screenW + this.getLeft();  
		  
						setPosition(screenW - this.getWidth(), this.getTop(), screenW,
	  
								this.getBottom());  
	  
					}  
	  
				} else {  
					int X1 =this.getLeft();  
		  
					int X2 = this.getWidth() - screenW + this.getLeft();  
		  
					if (X1 > 0) {  
		  
						disX = X1;  
		  
						setPosition(0, this.getTop(), 0 + this.getWidth(),this.getBottom());  
		  
					} else if (X2 < 0) {  
		  
						disX = X2;  
		  
						setPosition(screenW - this.getWidth(), this.getTop(), screenW, this.getBottom());  
		  
					}  
	  
				}  
	  
		
				// Example: a 90x90 view grows by 3 px on each side per pass, to 96 and then 102,
				// and the loop ends.
				while (this.getHeight() < 100 || this.getWidth() < 100) {    
					int oldW = this.getWidth();
					int oldH = this.getHeight();
				
					setScale(scale, BIGGER);  
					// 尺寸太小时按比例已无法再放大，停止以免死循环
					if (this.getWidth() == oldW || this.getHeight() == oldH)
						break;
				}  
	  
	
				if (disX != 0 || disY != 0) {  
	
					// The animation starts offset by the snap distance and slides to 0, so the
					// view glides from its old spot to the new one in 500 ms.
					trans = new TranslateAnimation(disX, 0, disY, 0);
	  
					trans.setDuration(500);  
	  
					this.startAnimation(trans);  
	  
				}  
	  
				mode = NONE; 
	  
				break;  
	  
			case MotionEvent.ACTION_POINTER_UP: 
	  
				// Lifting one finger ends zoom; the remaining finger does not drag until a new
				// touch-down.
				mode = NONE;
	  
				break;  
	  
			case MotionEvent.ACTION_POINTER_DOWN:
	  
				// Fingers closer than 10 px do not enter zoom mode.
				if (spacing(event) > 10f) {  
	  
					mode = ZOOM;  
	  
					beforeLenght = spacing(event);  
	  
				}  
	  
				break;  
	  
			case MotionEvent.ACTION_MOVE:  
		  
				if (mode == DRAG) {  
	  
				
					// The layout uses the raw point from the previous event and then stores the
					// current one, so the view trails the finger by one move event.
					setPosition(stop_x - start_x, stop_y - start_y, stop_x
	  
							+ this.getWidth() - start_x, stop_y - start_y  
	  
							+ this.getHeight());  
	  
					
					stop_x = (int) event.getRawX();  
	  
					stop_y = (int) event.getRawY();  
	  
				} else if (mode == ZOOM) {  
	  
					if (spacing(event) > 10f) {  
	  
						afterLenght = spacing(event);  
		  
						float gapLenght = afterLenght - beforeLenght; 
		  
						if (gapLenght == 0) 
		  
							break;  
		  
						// Example: distance 200, then 207 gives a gap of 7, more than 5, so one
						// BIGGER step; views 70 px wide or narrower do not zoom at all.
						if (Math.abs(gapLenght) > 5f && this.getWidth() > 70) { 
		  
							if (gapLenght > 0 ) {  
		  
								setScale(scale, BIGGER);  
		  
							} else {  
			  
								setScale(scale, SMALLER);  
	  
							}  
	  
							beforeLenght = afterLenght;  
	  
						}  
	  
					}  
	  
				}  
	  
				break;  
	  
			}  
	  
			return true;  
	  
		}  
	  
	
		/**
		 * Every edge moves by step times the current size, truncated to int. With 0.04, a 500 px
		 * wide view becomes 540 or 460.
		 */
		private void setScale(float step, int direction) {  
	  
			if (direction == BIGGER) {  
	  
		
				this.setFrame(this.getLeft() - (int) (this.getWidth() * step),
	  
						this.getTop() - (int) (this.getHeight() * step),  
		  
						this.getRight() + (int) (this.getWidth() * step),  
		  
						this.getBottom() + (int) (this.getHeight() * step));  
	  
			} else if (direction == SMALLER) {  
	  
				
				this.setFrame(this.getLeft() + (int) (this.getWidth() * step),
		  
						this.getTop() + (int) (this.getHeight() * step),  
		  
						this.getRight() - (int) (this.getWidth() * step),  
		  
						this.getBottom() - (int) (this.getHeight() * step));  
	  
			}  
	  
		}  
	  
	
		private void setPosition(int left, int top, int right, int bottom) {  
		  
			// Places the view directly with layout() rather than through its layout parameters.
			this.layout(left, top, right, bottom); 
	  
		}  
	}
	
}
