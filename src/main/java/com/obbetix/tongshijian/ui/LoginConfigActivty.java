package com.obbetix.tongshijian.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbetix.tongshijian.config.GlobleData;
import com.obbetix.tongshijian.db.dao.UsersDao;
import com.obbetix.tongshijian.domian.UserInfo;
import com.obbetix.tongshijian.widget.LoginCornerListView;

import java.util.List;

public class LoginConfigActivty extends Activity implements View.OnClickListener {
	private LoginCornerListView user_list;
	private RelativeLayout findpassword, otheruser;
	private TextView userlogin;
	private Button edit;
	private boolean isDone = true;
	private List<UserInfo> users;
	private UserListAdapter adapter;
	UsersDao dao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GlobleData.getInstance().addActivity(this);

		setContentView(R.layout.login_config);
		user_list = (LoginCornerListView) findViewById(R.id.user_list);
		findpassword = (RelativeLayout) findViewById(R.id.lin_findpassword);
		otheruser = (RelativeLayout) findViewById(R.id.lin_otheruser);
		edit = (Button) findViewById(R.id.edit);
		edit.setOnClickListener(this);
		dao = new UsersDao(this);
		users = dao.findAll();
		userlogin = (TextView) findViewById(R.id.user);
		if (users.size() > 0) {
			edit.setVisibility(View.VISIBLE);
		} else {
			userlogin.setText("用户登陆");
			edit.setVisibility(View.GONE);
		}
		findpassword.setOnClickListener(this);
		otheruser.setOnClickListener(this);

		user_list.setAdapter(new UserListAdapter(this, users, false));
		user_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				String email = users.get(position).getEmail();

				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), LoginActivity.class);
				intent.putExtra("email", email);
				startActivity(intent);
				finish();

			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit:
			users = dao.findAll();
     		if (users.size() > 0) {
     			edit.setVisibility(View.VISIBLE);
     		} else {
     			userlogin.setText("用户登陆");
     			edit.setVisibility(View.GONE);
     		}
			if (isDone) {
				edit.setText("完成");
				adapter = new UserListAdapter(this, users, true);
				user_list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				edit.setText("编辑");
				adapter = new UserListAdapter(this, users, false);
				user_list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}

			isDone = !isDone ? true : false;

			break;
		case R.id.lin_findpassword:
			Intent intent = new Intent();
			intent.setClass(this, FindPasswordActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.lin_otheruser:
			Intent otherintent = new Intent();
			otherintent.setClass(this, LoginActivity.class);
			startActivity(otherintent);
			finish();
			break;
		default:
			break;
		}
	}

	class UserListAdapter extends BaseAdapter {
		private List<UserInfo> users;
		private Context context;
		private Boolean isdelete;

		public UserListAdapter(Context context, List<UserInfo> users, Boolean isdelete) {
			this.context = context;
			this.users = users;
			this.isdelete = isdelete;
		}

		@Override
		public int getCount() {

			return users.size();
		}

		@Override
		public Object getItem(int position) {

			return users.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = View.inflate(context, R.layout.userlist_item, null);
			TextView user_email = (TextView) view.findViewById(R.id.user_email);
			TextView user_company = (TextView) view.findViewById(R.id.user_company);
			ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
			Button delete = (Button) view.findViewById(R.id.delete);
			if (isdelete) {
				delete.setVisibility(View.VISIBLE);
				delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						dao.delete(users.get(position).getEmail());
						users = dao.findAll();
						// 列表点击事件使用的数据也要同步
						LoginConfigActivty.this.users = users;
						if (users.size() > 0) {
							edit.setVisibility(View.VISIBLE);
						} else {
							userlogin.setText("用户登陆");
							edit.setVisibility(View.GONE);
						}
						adapter = new UserListAdapter(context, users, true);
						user_list.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						isdelete = false;
					}
				});
				arrow.setVisibility(View.GONE);
			} else {
				delete.setVisibility(View.GONE);
				arrow.setVisibility(View.VISIBLE);
			}

			user_email.setText(users.get(position).getEmail());
			user_company.setText(users.get(position).getEnterpriseName());

			return view;
		}

	}
}
