/*
 * A compose screen that posts new content, forwards content, replies to content or a comment, or
 * sends feedback, chosen by an int mode from the launching intent. init reads the mode and intent
 * extras, sets the title and visible controls, and fills the ids that the requests need. The user
 * builds the text with typing, emoji grids and @user/@group picker results, and can attach a
 * compressed photo. Tapping send shows a progress dialog, and processLogic runs one send method on
 * a ThreadPoolManager worker. That method posts a Message to handler on the main thread, which
 * dismisses the dialog and then either finishes the screen or shows a toast; fields such as val,
 * id, rid, foward, group and file are written on the main thread and read by the worker.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbetix.tongshijian.adapter.AtAdapter;
import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.util.CommonUtil;
import com.obbetix.tongshijian.util.Constant;
import com.obbetix.tongshijian.util.Expression;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.util.ThreadPoolManager;
import com.obbetix.tongshijian.util.UrlUtils;
import com.obbetix.tongshijian.widget.AtListView;
import com.obbetix.tongshijian.widget.ExpressionViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Registers itself as the click listener for every control and as the item listener of both emoji
 * grids.
 */
public class ReportContentActivity extends Activity implements OnClickListener, OnItemClickListener {
    private Button cancel;
    private Button report;

    private GridView gridview;
    private GridView gridview2;
    /**
     * True while the emoji panel is hidden, so the next tap on the emoji button opens it; false
     * while the panel is showing.
     */
    private Boolean isExpression = true;

    /**
     * Compressed cache copy of the chosen picture written by showPhoto and handed to the upload in
     * reportContent; null until a picture loads.
     */
    private File file = null;
    private LinearLayout expression;

    // @用户
    private static final int ATUSER = 3022;
    // @群组
    private static final int ATGROUP = 3024;

    /**
     * Request codes for startActivityForResult; all four must differ so onActivityResult can route
     * each result.
     */
    private static final int CAMERA_WITH_DATA = 3023;
    private static final int PHOTO_PICKED_WITH_DATA = 3021;
    private EditText medEditText;
    private ImageButton reportphoto;
    private ImageButton atperson;
    private ImageView espre;
    private TextView title;
    /**
     * Request body built by the last send method that ran, on the worker thread.
     */
    private String request;
    /**
     * Mode from the Constant.CONTENT extra; it picks the title, visible controls, send method,
     * progress text and handler case.
     */
    private int tag;
    private String token;
    /**
     * Trimmed editor text captured in processLogic on the main thread and read by the worker;
     * replaced with a fixed caption when only a picture is sent.
     */
    private String val;
    private SharedPreferences sp;
    private ImageView mimImageView;
    /**
     * Created fresh on every send tap; handler dismisses it for each message it receives.
     */
    private ProgressDialog pd;
    /**
     * Output file of the last camera capture; the handler deletes it after a successful post
     * (message 1).
     */
    private String path;
    private ThreadPoolManager manager;
    private ArrayList<View> views;
    private LinearLayout myLinearLayout;
    private LinearLayout ln_transmit;
    private ImageButton isTransmitBtn;
    /**
     * Forward toggle state; foward holds the same value as the string "true" or "false" for the
     * request.
     */
    private Boolean isTransmit = false;
    private TextView repalyTo;
    /**
     * Entry passed in by the REPLAY and REPLAYCOMMENT modes and forwarded to ContentTextActivity
     * after a successful reply; null in other modes.
     */
    private PersonalMyFragmentEntity fragments;

    private void showToast(int resId) {
        StoutUtils.showToast(getApplicationContext(), resId);
    }

    private String transaction = "addFragment";
    /**
     * Target fragment ID for forward and reply requests; stays empty in modes that do not read the
     * "fragmentID" extra.
     */
    private String id = "";
    private String foward = "";
    /**
     * ID of the comment being answered; stays empty for a plain reply, so replayContent sends ""
     * there.
     */
    private String rid = "";
    private String group = "";

    // 图片类型 默认是normal!
    private String fragtype = "normal";

    ArrayList<String> oldnameLists = new ArrayList<String>();
    /**
     * Created during construction on the main thread, so handleMessage runs there; msg.what picks
     * the outcome and every case starts by dismissing pd.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            pd.dismiss();
            switch (msg.what) {
            // Sent only by reportContent on success. The toast uses the application context, so it
            // still shows after finish().
            case 1:// 发表成功
                ReportContentActivity.this.finish();
                showToast(R.string.reportsuccess);
                if (path != null) {
                    deletePic(path);
                }

                break;
            // Sent by reportContent on failure and by every other send method when its request
            // throws.
            case 0:// 发表失败
                showToast(R.string.reportfail);
                break;
            case Constant.FORWARD:
                // forward
                try {
                    // The response body must be JSON with a "code" key; a null body, malformed
                    // JSON or a missing key throws and ends in the failure toast below.
                    String data = (String) msg.obj;
                    JSONObject jsonObjectForward = new JSONObject(data);
                    boolean success = jsonObjectForward.getString("code").equals("success");
                    if (success) {
                        // Static flag left in GlobleData for another screen to read after this one
                        // finishes.
                        GlobleData.ISSUCCESSFORWARD = true;
                        ReportContentActivity.this.finish();
                    } else {
                        StoutUtils.showToast(ReportContentActivity.this.getApplicationContext(),
                                R.string.forwardFragFailure);
                    }
                } catch (Exception e) {
                    StoutUtils.showToast(ReportContentActivity.this.getApplicationContext(), R.string.forwardFragFailure);
                }
                break;

            case Constant.REPLAY:
                // replay
                try {
                    String data = (String) msg.obj;
                    JSONObject jsonObjectReplay = new JSONObject(data);
                    boolean success = jsonObjectReplay.getString("code").equals("success");
                    if (success) {
                        // The value is discarded, but getString throws when "data" is absent, so a
                        // reply without it counts as a failure.
                        jsonObjectReplay.getString("data");
                        // On success it opens ContentTextActivity with the same fragments entry
                        // and closes this screen.
                        Intent replay = new Intent(getApplicationContext(), ContentTextActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("fragments", fragments);
                        replay.putExtras(bundle);
                        ReportContentActivity.this.startActivity(replay);
                        ReportContentActivity.this.finish();
                    } else {
                        StoutUtils.showToast(ReportContentActivity.this.getApplicationContext(),
                                R.string.reportFragFailure);
                    }
                } catch (Exception e) {
                    StoutUtils.showToast(ReportContentActivity.this.getApplicationContext(), R.string.reportFragFailure);
                }
                break;

            case Constant.REPLAYMESSAGE:
                // 举报
                try {
                    String data = (String) msg.obj;
                    JSONObject jsonObjectReplay = new JSONObject(data);
                    boolean success = jsonObjectReplay.getString("code").equals("success");
                    if (success) {
                        // Static flag left in GlobleData for another screen to read after this one
                        // finishes.
                        GlobleData.ISSUCCESSREPORT = true;
                        ReportContentActivity.this.finish();
                    } else {
                        StoutUtils.showToast(ReportContentActivity.this.getApplicationContext(),
                                R.string.reportFragFailure);
                    }
                } catch (Exception e) {
                    StoutUtils.showToast(ReportContentActivity.this.getApplicationContext(), R.string.reportFragFailure);
                }
                break;
            case Constant.ADVICE:
                // 反馈
                try {
                    String data = (String) msg.obj;
                    JSONObject jsonObjectReplay = new JSONObject(data);
                    boolean success = jsonObjectReplay.getString("code").equals("success");
                    // Unlike forward and reply, a feedback success shows its own toast before
                    // finishing.
                    if (success) {
                        StoutUtils.showToast(ReportContentActivity.this.getApplicationContext(), R.string.submitInfoSuc);
                        ReportContentActivity.this.finish();
                    } else {
                        StoutUtils
                                .showToast(ReportContentActivity.this.getApplicationContext(), R.string.submitInfoFailure);
                    }
                } catch (Exception e) {
                    StoutUtils.showToast(ReportContentActivity.this.getApplicationContext(), R.string.submitInfoFailure);
                }
                break;
            }
        }
    };


    /**
     * Deletes the file only when it exists; the result of delete() is ignored.
     */
    protected void deletePic(String picPath) {
        File file = new File(picPath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Registers this activity with the GlobleData singleton before init wires the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_content);
        GlobleData.getInstance().addActivity(this);
        init();
    }

    /**
     * Binds the views, reads the token and mode, configures the screen per mode and attaches
     * listeners; it must run before any click handler, since those use the fields set here.
     */
    private void init() {

        cancel = (Button) findViewById(R.id.report_cancel);
        report = (Button) findViewById(R.id.report);
        medEditText = (EditText) findViewById(R.id.et_reportContent);
        title = (TextView) findViewById(R.id.title_content);
        reportphoto = (ImageButton) findViewById(R.id.ib_reportphoto);
        atperson = (ImageButton) findViewById(R.id.ib_atperson);
        espre = (ImageView) findViewById(R.id.ib_espre);
        mimImageView = (ImageView) findViewById(R.id.iv_image);
        expression = (LinearLayout) findViewById(R.id.expression);

        myLinearLayout = (LinearLayout) findViewById(R.id.ln_text);
        myLinearLayout.setOnClickListener(this);

        ln_transmit = (LinearLayout) findViewById(R.id.ln_transmit);
        isTransmitBtn = (ImageButton) findViewById(R.id.imagebt_transmit);
        repalyTo = (TextView) findViewById(R.id.tv_transmit);

        sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Token saved under "userInfo"; null when none was saved, and then it goes into requests
        // as null.
        token = sp.getString("token", null);

        manager = ThreadPoolManager.getInstance();

        // 图片类型 默认是normal!
        fragtype = "normal";

        // 判断是 回复评论还是发表评论
        Intent intent = getIntent();
        // A missing extra gives Constant.ADD. A tag that matches none of the cases below keeps the
        // defaults, and processLogic sends it through reportContent.
        tag = intent.getIntExtra(Constant.CONTENT, Constant.ADD);

        String userName = intent.getStringExtra("userName");

        switch (tag) {

        case Constant.FORWARD:
            reportphoto.setVisibility(View.GONE);
            ln_transmit.setVisibility(View.VISIBLE);
            // The label becomes the string resource, three spaces, then the name; a missing
            // "userName" extra prints as "null" under string concatenation.
            repalyTo.setText(R.string.replayTo);
            String s = repalyTo.getText().toString();
            repalyTo.setText(s + "   " + userName);
            // 转发
            id = intent.getStringExtra("fragmentID");
            // isTransmit is still false here, so forwarding starts as "false" until the user taps
            // the toggle.
            foward = isTransmit.toString();
            // 设置标题
            title.setText("转发动态");
            break;

        case Constant.REPLAYMESSAGE:
            reportphoto.setVisibility(View.GONE);
            ln_transmit.setVisibility(View.GONE);
            transaction = "replyFragment";
            // 举报评论
            id = intent.getStringExtra("fragmentID");
            rid = intent.getStringExtra("replayId");
            // This mode hides the toggle and fixes foward to "false", so its requests never
            // forward.
            foward = "false";
            // 设置标题
            title.setText("回复评论");
            break;

        // Feedback needs no fragment ID; it keeps the photo button and hides the forward toggle.
        case Constant.ADVICE:
            reportphoto.setVisibility(View.VISIBLE);
            ln_transmit.setVisibility(View.GONE);
            // 反馈
            title.setText("提交反馈");
            break;
        case Constant.REPLAY:
            reportphoto.setVisibility(View.GONE);
            ln_transmit.setVisibility(View.VISIBLE);
            transaction = "replyFragment";
            // 发表评论
            id = intent.getStringExtra("fragmentID");
            foward = isTransmit.toString();
            // 设置标题
            title.setText("发表评论");
            // Kept so the handler can pass it on to ContentTextActivity after the reply succeeds.
            fragments = getIntent().getParcelableExtra("fragments");
            break;
        case Constant.REPLAYCOMMENT:
            reportphoto.setVisibility(View.GONE);
            ln_transmit.setVisibility(View.VISIBLE);
            transaction = "replyFragment";
            // 回复评论
            id = intent.getStringExtra("fragmentID");
            // Comment ID comes from the "rid" extra here, while REPLAYMESSAGE reads it from
            // "replayId".
            rid = intent.getStringExtra("rid");
            fragments = getIntent().getParcelableExtra("fragments");
            // 转发
            foward = isTransmit.toString();
            // 设置标题
            title.setText("回复评论");
            break;
        }

        // ln_text is wired earlier in this method; these remaining listeners route through onClick
        // by view ID.
        cancel.setOnClickListener(this);
        report.setOnClickListener(this);
        reportphoto.setOnClickListener(this);
        atperson.setOnClickListener(this);
        espre.setOnClickListener(this);
        ln_transmit.setOnClickListener(this);
    }

    /**
     * Runs on the main thread after pd is shown. With empty text and no preview image it dismisses
     * pd and shows a prompt; otherwise it queues one send task on the pool. For example, blank
     * text with a picture chosen passes the check, and the worker then sends the fixed caption.
     */
    protected void processLogic() {

        val = medEditText.getText().toString().trim();

        if (TextUtils.isEmpty(val) && mimImageView.getDrawable() == null) {
            pd.dismiss();
            showToast(R.string.reportinput);

        } else {
            manager.addTask(new Runnable() {
                @Override
                public void run() {
                    // 如果分享的是图片，则把编辑框中的内容设定为“分享图片”
                    if (TextUtils.isEmpty(val) && mimImageView.getDrawable() != null) {
                        val = "分享图片";
                    }
                    // REPLAY, REPLAYCOMMENT and REPLAYMESSAGE all go through replayContent, which
                    // picks the handler code from tag.
                    switch (tag) {
                    case Constant.FORWARD:
                        forwardContent();
                        break;
                    case Constant.ADVICE:
                        advice();
                        break;
                    case Constant.REPLAY:
                    case Constant.REPLAYCOMMENT:
                        replayContent();
                        break;
                    case Constant.REPLAYMESSAGE:
                        // 此处需要传递一个value为回复评论的Id
                        replayContent();
                        break;
                    default:
                        reportContent();
                        break;
                    }
                }
            });
        }
    }

    /**
     * Runs on the worker thread. It prefixes the feedback with labelled SDK, model, OS release and
     * app version parts, each ending in ";", and posts it as JSON to "Feedback.aspx". The raw
     * response goes to the handler as ADVICE, and an exception sends 0.
     */
    protected void advice() {

        Message message = Message.obtain();

        String sdk = Build.VERSION.SDK;
        String model = Build.MODEL;
        String release = Build.VERSION.RELEASE;
        String appVersion = CommonUtil.getAppVersionName(this);

        sdk = "sdk号：" + sdk + ";";
        model = "手机型号：" + model + ";";
        release = "android系统版本号：" + release + ";";
        appVersion = "周事间版本号：" + appVersion + ";";

        String content = "反馈内容：" + val;

        // JSONObject.quote wraps the combined text in quotes and escapes it as a JSON string; the
        // token is placed between literal quotes without escaping.
        request = "{\"source\":\"android\",\"content\":" + JSONObject.quote(sdk + model + release + appVersion + content)
                + ",\"token\":\"" + token + "\"}";

        try {
            String resultForward = HttpUtil.ByHttpPost(getApplicationContext(), request, "Feedback.aspx");

            message.what = Constant.ADVICE;
            message.obj = resultForward;
            handler.sendMessage(message);
        } catch (Exception e) {
            message.what = 0;
            handler.sendMessage(message);
        }
    }

    /**
     * Runs on the worker thread and uploads token, text, fragtype and the cached picture file in
     * one HttpUtil call. Its boolean result becomes message 1 or 0, and no response body is passed
     * on.
     */
    protected void reportContent() {

        Message message = Message.obtain();

        Boolean isSuccess = HttpUtil.ByHttpPost(this, token, val, fragtype, file);
        if (isSuccess == true) {
            message.what = 1;
            handler.sendMessage(message);
        } else {
            message.what = 0;
            handler.sendMessage(message);
        }
    }

    /**
     * Builds the forward request from token, text, fragment ID, forward flag and group, and sends
     * it to "Fragment.aspx". The raw response goes to the handler as FORWARD, and any exception
     * sends 0.
     */
    protected void forwardContent() {
        Message message = Message.obtain();
        request = UrlUtils.getFowardFragment(token, val, id, foward, group);
        try {
            String resultForward = HttpUtil.SendRequest(getApplicationContext(), request, "Fragment.aspx");

            message.what = Constant.FORWARD;
            message.obj = resultForward;
            handler.sendMessage(message);
        } catch (Exception e) {
            message.what = 0;
            handler.sendMessage(message);
        }
    }

    /**
     * Shared by every reply mode. It builds the request with rid and group, sends it to
     * "Fragment.aspx", and tags the response REPLAYMESSAGE or REPLAY according to tag so the
     * handler shows the matching result.
     */
    protected void replayContent() {
        Message message = Message.obtain();
        request = UrlUtils.getReplyFragment(token, val, id, foward, rid, group);
        try {
            String result = HttpUtil.SendRequest(getApplicationContext(), request, "Fragment.aspx");

            if (tag == Constant.REPLAYMESSAGE) {
                message.what = Constant.REPLAYMESSAGE;
            } else {
                message.what = Constant.REPLAY;
            }
            message.obj = result;
            handler.sendMessage(message);
        } catch (Exception e) {
            message.what = 0;
            handler.sendMessage(message);
        }
    }

    /**
     * Dispatches every control in this screen by view ID; each branch that leaves the editor hides
     * the soft keyboard first.
     */
    @Override
    public void onClick(View view) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        switch (view.getId()) {
        case R.id.report_cancel:
            imm.hideSoftInputFromWindow(medEditText.getWindowToken(), 0);
            this.finish();
            break;

        case R.id.report:
            // With no network it only shows a toast; no dialog is created, so the handler never
            // sees a message from this tap.
            if (HttpUtil.checkReqestNetworkState(this)) {

                // The progress dialog's default content is replaced by a custom layout sized to
                // the progressdialogwidth dimension.
                pd = new ProgressDialog(this);
                pd.show();
                LayoutInflater inflater = LayoutInflater.from(this);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) this.getResources().getDimension(
                        R.dimen.progressdialogwidth), ViewGroup.LayoutParams.WRAP_CONTENT);
                View dialogView = inflater.inflate(R.layout.progressdialog_def, null);
                TextView progressMessageTextView = (TextView) dialogView.findViewById(R.id.progressMessageTextId);
                pd.setContentView(dialogView, params);

                if (tag == Constant.REPLAYCOMMENT) {
                    progressMessageTextView.setText("正在回复评论...");
                } else if (tag == Constant.REPLAY) {
                    progressMessageTextView.setText("正在发表评论...");
                } else if (tag == Constant.FORWARD) {
                    progressMessageTextView.setText("正在转发评论...");
                } else if (tag == Constant.ADVICE) {
                    progressMessageTextView.setText("正在提交反馈...");
                } else {
                    progressMessageTextView.setText("正在发布动态...");
                }

                // Clears the shared @-picker selection state before sending, but only when both
                // static collections exist.
                if (GlobleData.ISCHECKEDMAP != null && GlobleData.NAMELISTS != null) {
                    GlobleData.ISCHECKEDMAP.clear();
                    GlobleData.NAMELISTS.clear();
                }
                // 隐藏键盘
                // The keyboard is hidden before processLogic, which may dismiss pd again straight
                // away on empty input.
                imm.hideSoftInputFromWindow(medEditText.getWindowToken(), 0);
                processLogic();
            } else {
                showToast();
            }
            break;

        // Tapping the text area forces the keyboard up, hides the emoji panel and resets
        // isExpression so the next emoji tap opens it again.
        case R.id.ln_text:
            // 弹出软键盘
            if (imm.isActive()) {
                imm.showSoftInput(medEditText, InputMethodManager.SHOW_FORCED);
            }
            expression.setVisibility(View.GONE);
            isExpression = true;
            break;

        case R.id.ib_reportphoto:
            imm.hideSoftInputFromWindow(medEditText.getWindowToken(), 0);
            doPickPhotoAction();
            break;

        case R.id.ib_atperson:
            imm.hideSoftInputFromWindow(medEditText.getWindowToken(), 0);
            showAT();
            break;

        case R.id.ib_espre:

            // The emoji button toggles: the first tap builds and shows the panel and hides the
            // keyboard, and the next hides the panel and brings the keyboard back.
            if (isExpression) {
                initExpression();
                isExpression = false;
                imm.hideSoftInputFromWindow(medEditText.getWindowToken(), 0);
            } else {
                expression.setVisibility(View.GONE);
                isExpression = true;
                // 弹出软键盘
                if (imm.isActive()) {
                    imm.showSoftInput(medEditText, InputMethodManager.SHOW_FORCED);
                }

            }
            break;
        case R.id.ln_transmit:

            // The image and foward are set for the new state before isTransmit flips; starting
            // from false, it shows sameshare, sets "true", then isTransmit becomes true.
            if (isTransmit) {
                isTransmitBtn.setBackgroundResource(R.drawable.sameunshare);
                foward = "false";
            } else {
                isTransmitBtn.setBackgroundResource(R.drawable.sameshare);
                foward = "true";
            }
            isTransmit = !isTransmit;
            break;
        default:
            break;
        }
    }

    /**
     * Shows the panel and builds a two-page emoji pager, with one 8-column grid per icon set, then
     * adds the pager to the panel. On a 720 px wide display each column is 720 / 8 = 90 px.
     */
    private void initExpression() {
        expression.setVisibility(View.VISIBLE);
        ExpressionViewPager baseViewPagerWithTab = (ExpressionViewPager) View.inflate(this,
                R.layout.expressionviewpager, null);
        views = new ArrayList<View>();

        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        gridview = new GridView(this);
        gridview.setNumColumns(8);
        Display display = getWindowManager().getDefaultDisplay();

        gridview.setColumnWidth(display.getWidth() / 8);

        gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridview.setGravity(Gravity.CENTER);

        // Each adapter pairs an icon array with a code array by index, so the code array must be
        // at least as long as the icon array.
        gridview.setAdapter(new ImageAdapter(Expression.in3, Expression.expressionString1));
        gridview.setLayoutParams(param);
        gridview.setOnItemClickListener(this);

        gridview.setSelector(R.drawable.gridviewselector);
        views.add(gridview);
        gridview2 = new GridView(this);
        gridview2.setNumColumns(8);
        gridview2.setColumnWidth(display.getWidth() / 8);
        gridview2.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridview2.setAdapter(new ImageAdapter(Expression.in4, Expression.expressionString2));
        gridview2.setOnItemClickListener(this);
        gridview2.setGravity(Gravity.CENTER);
        gridview2.setLayoutParams(param);
        gridview2.setSelector(R.drawable.gridviewselector);
        views.add(gridview2);

        baseViewPagerWithTab.setPageViews(views);
        baseViewPagerWithTab.initViewPager();
        expression.addView(baseViewPagerWithTab);

    }

    /**
     * Shows a two-item chooser. Item 0 starts the camera only when external storage is mounted,
     * otherwise it shows a toast; item 1 opens the gallery picker.
     */
    private void doPickPhotoAction() {
        Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
        String[] choices = new String[] { getString(R.string.take_photo), getString(R.string.pick_photo) };
        // Builder.show() creates the dialog, and setContentView below swaps its content for the
        // custom list layout.
        final Dialog dialog = new AlertDialog.Builder(dialogContext).show();// 创建对话框样式、初始化
        AtAdapter adapter = new AtAdapter(this, choices);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.at_dialog, null);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.ATtitleTextId);
        dialogTitle.setText(R.string.attachToContact);
        AtListView listView = (AtListView) dialogView.findViewById(R.id.atListViewId);
        listView.setAdapter(adapter);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) this.getResources().getDimension(
                R.dimen.alertdialogwidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(dialogView, params);
        dialog.show();
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                switch (position) {
                case 0:
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                        doTakePhoto();// 用户点击了从照相机获取
                    } else {
                        StoutUtils.showToast(getApplicationContext(), R.string.noSDCard);
                    }
                    break;
                case 1:
                    doPickPhotoFromGallery();// 从相册中去获取
                    break;
                }
            }
        });
    }

    /**
     * Picks a directory, tongshijian/image on mounted external storage or else the app's files
     * directory. It names the output "<current millis>.png" and stores the path in path before
     * starting the camera, so onActivityResult can read the same file back.
     */
    protected void doTakePhoto() {
        try {
            // Launch camera to take photo
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);

            File PHOTO_DIR = null;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                PHOTO_DIR = new File(Environment.getExternalStorageDirectory(), "tongshijian/image");
                if (!PHOTO_DIR.exists()) {
                    PHOTO_DIR.mkdirs();// 创建照片的存储目录
                }
            } else {
                PHOTO_DIR = getFilesDir();// 获取系统目录
            }
            path = PHOTO_DIR.getPath() + "/" + System.currentTimeMillis() + ".png";
            // EXTRA_OUTPUT makes the camera write the full image to this file, which is why the
            // CAMERA_WITH_DATA result ignores the returned intent's data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));

            startActivityForResult(intent, CAMERA_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            StoutUtils.showToast(getApplicationContext(), R.string.photoPickerNotFoundText);
        }
    }

    protected void doPickPhotoFromGallery() {
        try {
            // Launch picker to choose photo
            final Intent intent = getPhotoPickIntent();
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            StoutUtils.showToast(getApplicationContext(), R.string.photoPickerNotFoundText);
        }
    }

    /**
     * Generic content chooser limited to image MIME types; its result comes back under
     * PHOTO_PICKED_WITH_DATA.
     */
    public static Intent getPhotoPickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Only RESULT_OK is handled; a cancelled pick or capture leaves the text, picture and group
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case PHOTO_PICKED_WITH_DATA:// 从相册中选取照片
                String selectedImagePath = null;
                // The content URI is turned into a file path through the MediaStore DATA column,
                // because showPhoto reads the image by path.
                Uri uri = data.getData();
                selectedImagePath = getPath(uri);
                showPhoto(selectedImagePath);
                mimImageView.setVisibility(View.VISIBLE);
                fragtype = "picture";
                break;
            case CAMERA_WITH_DATA:// 用户从相机获取图片
                showPhoto(path);
                fragtype = "picture";

                break;
            case ATUSER:// @用户
                // Appends only names not picked before, joined with no separator, then moves the
                // caret to the end. For example, with "@a" already kept and "@a","@b" returned,
                // only "@b" is appended.
                ArrayList<String> nameLists = data.getExtras().getStringArrayList("backNameLists");
                StringBuilder newNames = new StringBuilder();
                for (int i = 0; i < nameLists.size(); i++) {
                    if (!oldnameLists.contains(nameLists.get(i))) {
                        newNames.append(nameLists.get(i));
                        oldnameLists.add(nameLists.get(i));
                    }
                }
                medEditText.setText(medEditText.getText().toString() + newNames.toString());
                medEditText.setSelection(medEditText.getText().toString().length());
                break;
            case ATGROUP:// @ 群组
                // group is replaced by the latest pick while the text keeps every pick, so
                // requests carry only the last group chosen.
                group = data.getExtras().getString("backNameGroup");
                medEditText.setText(medEditText.getText().toString() + group);
                medEditText.setSelection(medEditText.getText().toString().length());
                break;
            }
        }
    }

    /**
     * Loads a downscaled bitmap from the given path, writes it to the cache as JPEG, and shows it
     * in the preview.
     */
    private void showPhoto(String path) {
        try {
            Bitmap comp = StoutUtils.getimage(path); // 加载图片并对图片进行压缩
            // The compressed bitmap is written to a copy of the same name in the cache, so the
            // upload sends this JPEG at quality 100 and a picked file stays as it was. Any
            // exception is swallowed, and a picture that does not load leaves the previous preview
            // and file, or none, in place.
            if (comp == null) {
                return;
            }
            // The cache copy keeps the source file's name, so picking another file with the same
            // name overwrites it.
            file = new File(getCacheDir(), new File(path).getName());
            FileOutputStream os = new FileOutputStream(file);
            if (comp.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
                os.flush();
                os.close();
            }
            mimImageView.setImageBitmap(comp);
        } catch (Exception e) {

        }
    }

    /**
     * Queries the MediaStore DATA column for the URI through an activity-managed cursor and
     * returns the value from the first row.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Serves one emoji page: in holds icon resource IDs and expressionString holds the text codes
     * inserted for them, matched by index.
     */
    public class ImageAdapter extends BaseAdapter {
        public Integer[] in;
        public String[] expressionString;

        public ImageAdapter(Integer[] icons, String[] codes) {
            in = icons;
            expressionString = codes;
        }

        public int getCount() {
            return in.length;
        }

        public Object getItem(int position) {
            // Returns the icon resource ID boxed as an Integer.
            return in[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Builds a new cell on each call instead of reusing convertView. The cell is a square of
         * width / 8 with a centred icon of width / 16; on a 720 px display that gives a 90 px cell
         * with a 45 px icon. Tapping the cell appends that position's code and moves the caret to
         * the end.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            LinearLayout lin = new LinearLayout(ReportContentActivity.this);
            lin.setBackgroundResource(R.drawable.gridviewselector);
            lin.setGravity(Gravity.CENTER);
            Display display = getWindowManager().getDefaultDisplay();

            lin.setLayoutParams(new AbsListView.LayoutParams(display.getWidth() / 8, display.getWidth() / 8));

            ImageView button = new ImageView(ReportContentActivity.this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(display.getWidth() / 16,
                    display.getWidth() / 16);
            button.setLayoutParams(params);
            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setImageResource(in[position]);
            lin.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    medEditText.setText(medEditText.getText().toString() + expressionString[position]);
                    medEditText.setSelection(medEditText.getText().toString().length());
                }
            });
            lin.addView(button);

            return lin;
        }
    }

    /**
     * Item clicks from both grids arrive here and do nothing; emoji insertion happens in the cell
     * listener set in ImageAdapter.getView.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Shows a two-item chooser. Item 0 opens the contact picker and item 1 the group picker, each
     * with "from@Activity" set to true, and their results return through ATUSER or ATGROUP.
     */
    private void showAT() {

        Context dialogContext = new ContextThemeWrapper(ReportContentActivity.this, android.R.style.Theme_Light);
        String[] choices = new String[] { "@用户", "@群组" };
        AtAdapter adapter = new AtAdapter(ReportContentActivity.this, choices);
        final Dialog dialog = new AlertDialog.Builder(dialogContext).show();

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.at_dialog, null);

        AtListView listView = (AtListView) dialogView.findViewById(R.id.atListViewId);

        listView.setAdapter(adapter);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int) this.getResources().getDimension(
                R.dimen.alertdialogwidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(dialogView, params);
        dialog.show();
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                switch (position) {
                case 0:
                    // AtUser
                    Intent atuserIntent = new Intent(getApplicationContext(), AllContactsActivity.class);
                    atuserIntent.putExtra("from@Activity", true);

                    startActivityForResult(atuserIntent, ATUSER);

                    break;
                case 1:
                    // AtGroup
                    Intent atgroupIntent = new Intent(getApplicationContext(), AllGroupActivity.class);
                    atgroupIntent.putExtra("from@Activity", true);
                    startActivityForResult(atgroupIntent, ATGROUP);
                    break;
                default:
                    break;
                }

            }
        });
    }

    /**
     * Shown when the network check before sending fails.
     */
    private void showToast() {
        StoutUtils.showToast(getApplicationContext(), R.string.checknetstate);
    }
}
