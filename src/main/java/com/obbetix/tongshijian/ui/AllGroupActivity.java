/*
 * Shows the full list of groups from the server, lets the user join or quit a group and open its
 * member list, or, when opened to pick a group, returns the chosen group's name to the caller.
 * onCreate checks the network and calls getdata, which posts a request on a worker thread and
 * hands the reply to handle on the UI thread; handle fills data and builds a GroupAdapter. Row
 * buttons run JoinGroup or ExitGroup on worker threads, and these post result codes back to
 * handle, which updates the row's membership flag and redraws. The data list, selectIndex and
 * dialogBar are shared between the UI thread and these workers.
 */
package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.util.HttpUtil;
import com.obbetix.tongshijian.util.StoutUtils;
import com.obbetix.tongshijian.widget.LoginCornerListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllGroupActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Every request here (allgroup, doJoinGroup, exitGroup) is posted to this same relative path,
     * and the "transaction" field of the JSON body tells them apart.
     */
    public static String path = "Groups.aspx";

    /**
     * Message.what codes that worker threads send to handle. SUCCESS carries the raw JSON reply in
     * obj, and EGSUCCESS, JOINSUCCESS and WAITCHECK carry the row position.
     */
    public static final int SUCCESS = 1;       // 获取群组数据成功
    public static final int NET_FAIL = 2;      // 网络连接失败
    public static final int FAIL = 3;          // 操作失败，不提示
    public static final int EGSUCCESS = 4;     // 退出群组成功 
    public static final int JOINSUCCESS = 5;   // 加入群组成功
    public static final int WAITCHECK = 6;     // 等待验证
    /**
     * Looked up lazily by startProgressNoticefy and showProgress, so it stays null until the first
     * load starts; stopProgressBar and onTouchEvent both allow for that.
     */
    private ProgressBar dialogBar;
    private TextView reClickLoadingText;

    private ImageButton backhome;                   // 返回首页
    private ImageButton back;                       // 返回
    private LoginCornerListView mlistView;
    private TextView title;                         // 标题

    /**
     * Created only when a SUCCESS reply is handled. EGSUCCESS and JOINSUCCESS call
     * notifyDataSetChanged on it, and those codes come only from row buttons, which exist only
     * after the adapter is set.
     */
    GroupAdapter groupAdaper;
    /**
     * Read from the "from@Activity" extra, which defaults to false. In picker mode the back button
     * replaces the home button, the row buttons are hidden, and an item click returns a result.
     */
    private Boolean isVisiable;                     // 从其他Activity跳转过来选择群组时为True
    private int selectIndex = 0;                    // 选中对象的索引


    /**
     * Each map holds five String values: GroupID, GroupName, IsPrivate, IsGroupUser and IsCreator,
     * the last three being "Y"/"N" flags. Rows are appended on each SUCCESS and never cleared, and
     * adapter positions are indices into this list.
     */
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(); // 数据集合
    public String token;                             // 用户token

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with GlobleData so that skipMainActiivity can later finish this screen
        // together with the others.
        GlobleData.getInstance().addActivity(this);
        setContentView(R.layout.my_add_group);
        // The token is null when none is stored, and requests are still sent with it.
        token = getSharedPreferences("userInfo", MODE_PRIVATE).getString("token", null);

        // Must run before the network check, because the offline branch uses reClickLoadingText.
        initView();

        boolean isNetFlag = HttpUtil.checkReqestNetworkState(AllGroupActivity.this);
        if (isNetFlag) {
            getdata();
        } else {
            showToast(R.string.checknetstate);
            // Data starts empty, so on first creation the retry text always appears here.
            if (data.size() == 0) {
                reClickLoadingText.setVisibility(View.VISIBLE);
            }
            // dialogBar has not been looked up on this path, so this call does nothing.
            stopProgressBar();
        }
    }

    // 初始化布局文件
    private void initView() {
        backhome = (ImageButton) findViewById(R.id.ib_backhome);
        backhome.setOnClickListener(this);

        back = (ImageButton) findViewById(R.id.ib_back);
        back.setOnClickListener(this);

        mlistView = (LoginCornerListView) findViewById(R.id.lv_group);

        title = (TextView) findViewById(R.id.tv_title);
        title.setText("所有群组");

        reClickLoadingText = (TextView)findViewById(R.id.reclickLoadingId);
        reClickLoadingText.setOnClickListener(this);

        Intent intent = getIntent();
        if (intent != null) {
            isVisiable = intent.getBooleanExtra("from@Activity", false); // 从其他Activity跳转过来选择群组时为True
            if (isVisiable) {
                backhome.setVisibility(View.GONE);
                back.setVisibility(View.VISIBLE);
            }
        }
        mlistView.setOnItemClickListener(this);

    }

    // 网络获取 群组数据
    private void getdata() {
        // The progress bar is shown on the UI thread before the worker starts, and handle hides it
        // again for every message.
        startProgressNoticefy();

        new Thread(new Runnable() {
            public void run() {
                Message message = new Message();
                String info = "";

                try {
                    // The body is built by string concatenation, so a null token becomes the text
                    // null, e.g.
                    // {"source":"android","transaction":"allgroup","pagesize":"1000","pagenum":"1","token":"null"}.
                    // With pagesize 1000 and pagenum 1, one request asks for up to 1000 groups.
                    String data = "{\"source\":\"android\",\"transaction\":\"allgroup\",\"pagesize\":\"" + pagesize + "\",\"pagenum\":\"" + pagenum + "\",\"token\":\"" + token + "\"}";
                    info = HttpUtil.ByHttpPost(getApplicationContext(), data, path);

                    // A null reply is reported as NET_FAIL, the same as an exception.
                    if (info != null) {
                        message.obj = info;
                        message.what = SUCCESS;
                        handle.sendMessage(message);
                    } else {
                        message.what = NET_FAIL;
                        handle.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    message.what = NET_FAIL;
                    handle.sendMessage(message);
                }

            }
        }).start();
    }

    // 数据接收
    private Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every code, including FAIL and WAITCHECK, so any reply ends the spinner and
            // shows the list.
            stopProgressBar();
            mlistView.setVisibility(View.VISIBLE);

            int index = 0;
            switch (msg.what) {
                case SUCCESS:
                    String info = (String) msg.obj;

                    JSONObject obj;
                    try {
                        obj = new JSONObject(info);
                        // A missing "data" array or a missing key in any element throws and leads
                        // to the LoadContent toast. Rows added before the failing element stay in
                        // data, but no new adapter is set.
                        JSONArray jsonArray = obj.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject j = (JSONObject) jsonArray.opt(i);
                            Map<String, Object> map = new HashMap<String, Object>();

                            map.put("GroupID", j.getString("GroupID"));
                            map.put("GroupName", j.getString("GroupName"));
                            map.put("IsPrivate", j.getString("IsPrivate"));   // 私有Y 公开N
                            map.put("IsGroupUser", j.getString("IsGroupUser"));
                            map.put("IsCreator", j.getString("IsCreator"));
                            data.add(map);
                        }
                        // A new adapter is set on each successful load instead of notifying the
                        // existing one.
                        groupAdaper = new GroupAdapter(getApplicationContext());
                        mlistView.setAdapter(groupAdaper);

                    } catch (Exception e) {
                        showToast(R.string.LoadContent);
                    }

                    break;
                case FAIL:
                    break;
                case NET_FAIL:
                    showToast(R.string.checknetstate);
                    // A failed join or quit while groups are already listed only shows the toast,
                    // because the retry text appears only when nothing is loaded.
                    if(data.size() == 0) {
                        reClickLoadingText.setVisibility(View.VISIBLE);
                    }
                    break;
                case EGSUCCESS:
                    // obj holds the boxed row position, and toString then parseInt turns it back
                    // into an index. Setting IsGroupUser to "N" makes getView hide quit and show
                    // join on the next redraw.
                    index = Integer.parseInt(msg.obj.toString());
                    Map<String, Object> map = data.get(index);
                    map.put("IsGroupUser", "N");
                    data.set(index, map);
                    groupAdaper.notifyDataSetChanged();
                    showToast(R.string.exitGroup);
                    break;

                case JOINSUCCESS:
                    index = Integer.parseInt(msg.obj.toString());
                    Map<String, Object> mm = data.get(index);
                    mm.put("IsGroupUser", "Y");
                    data.set(index, mm);
                    groupAdaper.notifyDataSetChanged();
                    showToast(R.string.addGroup);
                    break;
                // The list is left unchanged, so the row keeps its join button while the request
                // awaits approval.
                case WAITCHECK:
                    showToast(R.string.waitCheck);
                    break;
            }

        }
    };

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id, for the home button, the back button and the retry
        // text.
        switch (v.getId()) {
            case R.id.ib_backhome:
                skipMainActiivity();
                break;
            case R.id.ib_back:
                this.finish();
                break;
            case R.id.reclickLoadingId:
                // Shows the bar and hides the retry text before reloading; getdata then shows the
                // bar again, which has no extra effect.
                showProgress();
                reClickLoadingText.setVisibility(View.GONE);
                getdata();
                break;
        }
    }

    // 加入群组
    private void JoinGroup(final int position) {
        String info = "";
        Message message = new Message();
        // Reads the shared list from the worker thread and trims the id before it goes into the
        // request body.
        String groupid = ((String) data.get(position).get("GroupID")).trim();

        try {
            String data = "{\"source\":\"android\",\"transaction\":\"doJoinGroup\",\"token\":\"" + token + "\",\"groupid\":\"" + groupid + "\"}";
            info = HttpUtil.ByHttpPost(getApplicationContext(), data, path);
            if (info != null) {
                JSONObject obj = new JSONObject(info);
                String code = obj.getString("code");
                if (code.equals("success")) { // 成功了哈
                    message.obj = position;
                    message.what = JOINSUCCESS;
                } else if(code.equals("waitCheck")){
                    message.obj = position;
                    message.what = WAITCHECK;
                }else {
                    message.what = FAIL;
                }
                handle.sendMessage(message);
            } else {
                message.what = NET_FAIL;
                handle.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            message.what = NET_FAIL;
            handle.sendMessage(message);
        }

    }

    // 退出群组
    private void ExitGroup(final int position) {
        String info = "";
        Message message = new Message();
        String groupid = ((String) data.get(position).get("GroupID")).trim();

        try {
            String data = "{\"source\":\"android\",\"transaction\":\"exitGroup\",\"token\":\"" + token + "\",\"groupid\":\"" + groupid + "\"}";
            info = HttpUtil.ByHttpPost(getApplicationContext(), data, path);

            if (info != null) {

                JSONObject obj = new JSONObject(info);
                String code = obj.getString("code");
                if (code.equals("success")) { // 成功了哈
                    message.obj = position;
                    message.what = EGSUCCESS;
                } else {
                    message.what = FAIL;
                }
                handle.sendMessage(message);

            } else {
                message.what = NET_FAIL;
                handle.sendMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            message.what = NET_FAIL;
            handle.sendMessage(message);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // In picker mode the caller receives the name wrapped as "@" + name + " ", so a group
        // named Team is returned as "@Team ". Outside picker mode row taps do nothing, and actions
        // go through the row buttons.
        if (isVisiable) {
            Bundle bundle = new Bundle();
            bundle.putString("backNameGroup", "@" + data.get(position).get("GroupName") + " ");
            Intent intent = new Intent(); // 创建一个意图对象,携带了一些任务数据
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent); // 设置了响应码和意图对象
            this.finish();
        }
    }


    // 群组列表 适配器
    class GroupAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        private GroupAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String isprivate = ((String) data.get(position).get("IsPrivate")).trim();
            // A new row is inflated on every call, so no visibility set on an earlier row carries
            // over. The holder is stored as a tag but is not read back.
            convertView = mInflater.inflate(R.layout.add_groupitem, null);
            HolderView holderview = new HolderView();

            holderview.groupName = (TextView) convertView.findViewById(R.id.tv_groupname);
            holderview.groupMember = (Button) convertView.findViewById(R.id.bt_member);
            holderview.quit = (Button) convertView.findViewById(R.id.bt_quit);
            holderview.join = (Button) convertView.findViewById(R.id.bt_join);
            holderview.join.setText("加入");
            holderview.quit.setText("退出");
            holderview.groupLockIcon = (ImageView) convertView.findViewById(R.id.groupLockIcon);

            // Each button keeps its row position as a tag, and the click listeners parse it back
            // to find the group.
            holderview.quit.setTag(position);
            holderview.groupMember.setTag(position);
            holderview.join.setTag(position);
            convertView.setTag(holderview);

            // The lock icon stays visible only when the trimmed IsPrivate flag is exactly "Y".
            if (!isprivate.equals("Y")) {
                holderview.groupLockIcon.setVisibility(View.INVISIBLE);
            }

            // The first matching case decides the buttons. Picker mode hides all three; a creator
            // sees only members; a member sees members and quit; anyone else sees members and
            // join.
            if (isVisiable) {
                holderview.join.setVisibility(View.GONE);
                holderview.groupMember.setVisibility(View.GONE);
                holderview.quit.setVisibility(View.GONE);
            } else if (((String) data.get(position).get("IsCreator")).equals("Y")) {
                holderview.quit.setVisibility(View.GONE);
                holderview.join.setVisibility(View.GONE);
            } else if (((String) data.get(position).get("IsGroupUser")).trim().equals("Y")) {
                holderview.join.setVisibility(View.GONE);
            } else {

                holderview.quit.setVisibility(View.GONE);
            }

            holderview.groupName.setText((String) data.get(position).get("GroupName"));

            // 退出群组
            holderview.quit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // selectIndex is set from the tapped button's tag and read later by the
                    // worker thread, so it holds the row of the most recent quit or join tap.
                    selectIndex = Integer.parseInt(v.getTag().toString());

                    LayoutInflater inflater = LayoutInflater.from(AllGroupActivity.this);
                    View contentView = inflater.inflate(R.layout.notifydialog, null);

                    TextView titleText = (TextView) contentView.findViewById(R.id.notifyTitleTextId);
                    TextView mesText = (TextView) contentView.findViewById(R.id.notifyMsgTextId);
                    titleText.setText("退出群组");
                    mesText.setText("确认退出群组吗?");

                    Button okBtn = (Button) contentView.findViewById(R.id.btnOkId);
                    Button cancelBtn = (Button) contentView.findViewById(R.id.btnCancelId);

                    okBtn.setText("是");
                    cancelBtn.setText("否");

                    // The builder shows an empty dialog first, and its content is then replaced by
                    // the custom view at the fixed width taken from the dimension resource.
                    final Dialog dialog = new AlertDialog.Builder(AllGroupActivity.this)
                            .show();
                    int width = (int) getResources().getDimension(R.dimen.alertdialogwidth);
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                            width,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    dialog.setContentView(contentView, layoutParams);
                    dialog.show();

                    okBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The worker cancels the dialog and calls ExitGroup with whatever
                            // selectIndex holds when the thread runs.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.cancel();
                                    ExitGroup(selectIndex);
                                }
                            }
                            ).start();

                        }
                    });

                    cancelBtn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });
                }
            });

            // 加入群组
            holderview.join.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectIndex = Integer.parseInt(v.getTag().toString());

                    // Joining starts at once, with no confirmation dialog, unlike quitting.
                    new Thread(new Runnable() {
                        public void run() {
                            JoinGroup(selectIndex);
                        }
                    }).start();
                }
            });

            holderview.groupMember.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // GroupMemberActivity receives the untrimmed GroupID as its "GroupID" extra.
                    intent.setClass(getApplicationContext(), GroupMemberActivity.class);
                    int position = Integer.parseInt(v.getTag().toString());
                    String groupID = (String) data.get(position).get("GroupID");

                    intent.putExtra("GroupID", groupID);

                    System.out.println(v.getTag().toString() + "++++++++++++++++++++v.getTag().toString()");
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    class HolderView {
        public TextView groupName;
        public Button groupMember, quit;
        public Button join;
        public ImageView groupLockIcon;

    }

    /**
     * These are used only in the getdata request body. Field initializers run before onCreate, so
     * they are set by the time getdata reads them.
     */
    private int pagesize = 1000, pagenum = 1;

    /**
     * Finishes every activity registered in GlobleData, this one included, clears the list, and
     * then starts MainActivity.
     */
    private void skipMainActiivity() {
        List<Activity> multyActivitys = GlobleData.multyActivitys;
        for (Activity activity : multyActivitys) {
            if(activity != null) {
                activity.finish();
            }
        }
        multyActivitys.clear();

        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Has the same body as showProgress: it finds the bar on first use and then makes it visible.
     */
    private void startProgressNoticefy() {
        if(dialogBar == null) {
            dialogBar = (ProgressBar)findViewById(R.id.progressbarId);
        }
        dialogBar.setVisibility(View.VISIBLE);
    }

    /**
     * The null check covers the case where no load has started yet, as in the offline branch of
     * onCreate.
     */
    private void stopProgressBar() {
        if(dialogBar != null) {
            dialogBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch that reaches the activity and lifts while no group has loaded and none is
        // loading restarts the load and hides the retry text.
        if(event.getAction() == MotionEvent.ACTION_UP && data != null && data.size() == 0
                && (dialogBar == null || dialogBar.getVisibility() != View.VISIBLE)) {
            showProgress();
            reClickLoadingText.setVisibility(View.GONE);
            getdata();
        }
        return super.onTouchEvent(event);
    }

    private void showProgress() {
        if(dialogBar == null) {
            dialogBar = (ProgressBar)findViewById(R.id.progressbarId);
        }
        dialogBar.setVisibility(View.VISIBLE);
    }

    /**
     * Passes a string resource id through to StoutUtils with this activity as the context.
     */
    private void showToast(int messageId) {
        StoutUtils.showToast(this, messageId);
    }
}
