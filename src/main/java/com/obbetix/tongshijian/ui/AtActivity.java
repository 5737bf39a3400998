/*
 * Shows a paged list of message entries, loading each page from the server and refreshing or
 * extending the list as results arrive. onCreate shows the progress bar and builds the list;
 * requestMsg2Web checks the network and starts a thread that posts the outcome to the handler;
 * refreshHand then either replaces the list or appends to it, depending on isOnload. pageCount and
 * isOnload are the state shared across these paths: refresh sets them to 1 and false, load-more
 * advances the page and sets true, and a failed load-more steps the page back. When a request
 * fails and nothing is loaded, a retry text appears, and tapping it or touching the screen
 * requests again. Two back presses within two seconds reset a config counter and call a global
 * exit.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetix.tongshijian.adapter.FragmentsAdapter;
import com.obbetix.tongshijian.config.Config;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.PersonalEntity;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.interf.ParseCallBack;
import com.obbetix.tongshijian.util.CommonUtil;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.JsonParserUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;
import com.obbetix.tongshijian.widget.PersonalInfoListView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *         功能描述：分页加载并显示消息列表
 */
public class AtActivity extends Activity implements PersonalInfoListView.IXListViewListener,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Accumulated rows. Refresh clears and refills this list, and load-more adds to it. Its size
     * also decides whether the retry text appears after a failure.
     */
    private final ArrayList<PersonalMyFragmentEntity> fragmentslist = new ArrayList<PersonalMyFragmentEntity>();
    private TextView reClickLoadingText;
    private PersonalInfoListView infoListView;
    private FragmentsAdapter fragmentsAdapter;
    /**
     * Page number sent with each request. It starts at 1, and refresh resets it to 1, as does a
     * retry while nothing is loaded.
     */
    private int pageCount;// 很重要，不允许为0
    private String token;
    /**
     * True while the pending result comes from load-more, so refreshAdapter appends and a failure
     * steps pageCount back; false means the result replaces the list.
     */
    private boolean isOnload;

    private ThreadPoolManager manager;
    private ProgressDialog pd;// 界面显示进度框
    private ProgressBar dialogBar; // 显示圆形进度条

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.msg);
        showProgress();
        initWidget();
    }

    private void initWidget() {

        pageCount = 1;
        manager = ThreadPoolManager.getInstance();
        // Null if no token was saved; it goes as is into every request body built by UrlUtils.
        token = getSharedPreferences("userInfo", MODE_PRIVATE).getString("token", null);

        reClickLoadingText = (TextView) findViewById(R.id.reclickLoadingId);
        reClickLoadingText.setOnClickListener(this);
        infoListView = (PersonalInfoListView) findViewById(R.id.defListViewId);
        pd = new ProgressDialog(getParent());

        fragmentsAdapter = new FragmentsAdapter(this, infoListView, pd, handler, this);

        infoListView.setAdapter(fragmentsAdapter);
        infoListView.setXListViewListener(this);
        // Load-more stays off until refreshHand receives a full page of 20 items.
        infoListView.setPullLoadEnable(false);
        infoListView.setOnItemClickListener(this);

        // The first request asks for page 1 with isOnload still false, so its result replaces the
        // list.
        requestMsg2Web(pageCount);
    }

    /**
     * When the network is up, the request starts on a new thread. Offline, it stops the pull
     * indicators and the progress bar at once, and shows the retry text only when nothing is
     * loaded, so existing rows stay visible.
     */
    private void requestMsg2Web(final int page) {
        final boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
        if (isNetFlag) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    requestListMsgData(page);
                }
            }).start();

        } else {
            stopNotifySign();
            showToast(R.string.checknetstate);
            stopProgressBar();
            if (fragmentslist.size() == 0) {
                reClickLoadingText.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * 
     *         功能描述：打开所点条目的详情页
     *         返回类型：void 
     */
    private void skipMsgDetail(AdapterView<?> parent, int position) {
        // The entity is looked up through the list's own adapter and sent as a Parcelable under
        // "fragments" to ContentTextActivity; a null item shows an error toast instead.
        PersonalMyFragmentEntity entity = (PersonalMyFragmentEntity) parent.getAdapter().getItem(position);

        if (entity != null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable("fragments", entity);
            intent.putExtras(bundle);
            intent.setClass(getApplicationContext(), ContentTextActivity.class);
            startActivity(intent);
        } else {
            showToast(R.string.errorparam);
        }
    }

    /**
     * Runs on a worker thread and reports back through the handler. A parsed page arrives as what
     * 0 with the entity list in obj (empty for an empty page), or null if parsing gave no list.
     * Any exception during the request or parsing sends what 1.
     */
    private void requestListMsgData(int pageCount) {
        try {

            String msgContent = UrlUtils.getRequestMsgJsonContent(pageCount, token);

            // The reply is parsed once as a JSONObject to read its "data" field before it is
            // handed to the parser.
            final String result = HttpUtil.ByHttpPost(this, msgContent, "Message.aspx");
            // The parser does not call back for an empty page, so that page is posted here.
            if ("[]".equals(new JSONObject(result).getString("data"))) {
                handler.sendMessage(handler.obtainMessage(0, new ArrayList<PersonalMyFragmentEntity>()));
            }
            JsonParserUtil.parseMyFragment(result, new ParseCallBack<PersonalEntity>() {

                @Override
                public void parseJson(PersonalEntity t) {
                    Message msg = Message.obtain();
                    msg.obj = t.getEntitys();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            });
        } catch (IOException e) {
            // Every failure sends what 1. refreshHand turns that into an error toast and, for
            // load-more, a page rollback.
            handler.sendEmptyMessage(1);
            e.printStackTrace();
        } catch (JSONException e) {
            handler.sendEmptyMessage(1);
            e.printStackTrace();
        } catch (Exception e) {
            handler.sendEmptyMessage(1);
            e.printStackTrace();
        }
    }

    private void showProgress() {
        // 手机端显示控件进度条
        dialogBar = (ProgressBar) findViewById(R.id.progressbarId);
        // The bar is looked up again on each call. onCreate calls this after setContentView, so
        // the view exists by then.
        dialogBar.setVisibility(View.VISIBLE);

    }

    private void showToast(int resId) {
        StoutUtils.showToast(this, resId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        skipMsgDetail(parent, position);
    }

    @Override
    public void onRefresh() {
        // Offline, refresh only stops the indicators and shows a toast; pageCount and isOnload
        // keep their values.
        boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
        if (isNetFlag) {
            isOnload = false;
            pageCount = 1;
            // requestMsg2Web checks the network again and may touch views, so it runs on the UI
            // thread; it starts its own thread for the request.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestMsg2Web(pageCount);
                }
            });
        } else {
            stopNotifySign();
            showToast(R.string.checknetstate);

        }
    }

    @Override
    public void onLoadMore() {

        // The page number advances before the network check, and isOnload marks the result as a
        // page to append. Offline or on failure it goes back.
        pageCount++;
        isOnload = true;
        final boolean isNetFlag = HttpUtil.checkReqestNetworkState(this);
        if (isNetFlag) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    requestMsg2Web(pageCount);
                }
            });

        } else {
            stopNotifySign();
            showToast(R.string.checknetstate);
            pageCount--; // the next load-more asks for the same page again

        }

    }

    // 异步接收事件处理
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshHand(msg);
        }

    };

    /**
     * Runs on the thread the handler was created on. In case 0 the page size decides load-more: 0
     * items leaves the list unchanged and stops the indicators, fewer than 20 shows them and turns
     * load-more off, and exactly 20 shows them and turns it on.
     */
    protected void refreshHand(Message msg) {
        switch (msg.what) {
        case 0:
            // The bar is hidden before the list check, so it also goes away when the data is bad.
            stopProgressBar();

            @SuppressWarnings("unchecked")
            ArrayList<PersonalMyFragmentEntity> loadMsgLists = (ArrayList<PersonalMyFragmentEntity>) msg.obj;

            // Null means parsing gave no list. This is reported as a server data error, and the
            // rows on screen stay as they are.
            if (loadMsgLists == null) {
                showToast(R.string.webdataerror);
                stopNotifySign();
                break;
            }
            int size = loadMsgLists.size();
            // Example: a load-more for page 3 that returns 7 items appends them and turns
            // load-more off, while 20 items turn it on so that page 4 can be requested.
            if (size == 0) {
                infoListView.setPullLoadEnable(false);
                stopNotifySign();
            } else if (size < 20) {
                // refreshAdapter stops the pull indicators itself, so this branch needs no
                // separate call.
                refreshAdapter(loadMsgLists);
                infoListView.setPullLoadEnable(false);

            } else if (size == 20) {
                infoListView.setPullLoadEnable(true);
                refreshAdapter(loadMsgLists);
            }

            break;
        case 1:
            stopProgressBar();
            stopNotifySign();
            showToast(R.string.webdataerror);
            // Only a failed load-more rolls back. After a failed refresh, pageCount stays at 1.
            if (isOnload) {
                pageCount--; // the next load-more asks for the same page again
            }
            // The retry text appears only over an empty list; with rows on screen, the toast alone
            // reports the failure.
            if (fragmentslist.size() == 0) {
                reClickLoadingText.setVisibility(View.VISIBLE);
            }

            break;
        default:
            break;
        }

    }

    private void refreshAdapter(final ArrayList<PersonalMyFragmentEntity> loadMsgLists) {

        if (isOnload) {

            // Append path: the new page goes onto the accumulated list, and the adapter is given
            // the whole list.
            fragmentslist.addAll(loadMsgLists);
            stopNotifySign();
            fragmentsAdapter.setFragments(fragmentslist);
            fragmentsAdapter.notifyDataSetChanged();

        } else {
            // Replace path: the list is cleared and refilled, onLoad2Data records the refresh
            // time, and the adapter gets the new page list itself. Later appends set the
            // accumulated list on the adapter.
            fragmentslist.clear();
            fragmentslist.addAll(loadMsgLists);
            onLoad2Data();
            fragmentsAdapter.setFragments(loadMsgLists);
            fragmentsAdapter.notifyDataSetChanged();

        }
    }

    private void stopProgressBar() {

        // Hides the bar only when it is showing, so the repeated calls from the offline, success
        // and failure paths change nothing further.
        if (dialogBar.getVisibility() == View.VISIBLE) {
            dialogBar.setVisibility(View.GONE);
        }

    }

    private void onLoad2Data() {
        stopNotifySign();
        CommonUtil.setRefrshDate(infoListView);
    }

    private void stopNotifySign() {
        if (infoListView != null) {
            // Ends both the pull-to-refresh and the load-more indicator, so callers need not know
            // which gesture started the request.
            infoListView.stopRefresh();
            infoListView.stopLoadMore();
        }
    }

    private long exitTime = 0;// 点击退出标识

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Because exitTime starts at 0, the first press always shows the toast and records its
        // time. A second press within 2000 ms resets Config.COUNT and calls the global exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                StoutUtils.showToast(this, R.string.clickagain);
                exitTime = System.currentTimeMillis();
            } else {
                Config.COUNT = 0;
                GlobleData.getInstance().exit();
            }
            return true;// 不需要系统处理

        }
        return super.onKeyDown(keyCode, event);// 需要系统处理事件
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch acts as a retry while the retry text shows, once: the first event hides it. When
        // nothing is loaded yet, it restarts from page 1.
        if (reClickLoadingText.getVisibility() == View.VISIBLE) {
            if (fragmentslist != null && fragmentslist.size() == 0) {
                pageCount = 1;
            }
            showProgress();
            reClickLoadingText.setVisibility(View.GONE);
            requestMsg2Web(pageCount);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.reclickLoadingId:
            if (fragmentslist != null && fragmentslist.size() == 0) {
                pageCount = 1;
            }
            showProgress();
            reClickLoadingText.setVisibility(View.GONE);
            // If the network is still down, requestMsg2Web hides the bar again and shows the text
            // again when the list is empty.
            requestMsg2Web(pageCount);
            break;

        default:
            break;
        }

    }

}
