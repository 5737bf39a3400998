/*
 * Watches an EditText to cap its length and to show a counter in a second TextView. onTextChanged
 * records the current length, then afterTextChanged hides or shows the counter and trims the text
 * once that recorded length passes num. When the counter is shown, the EditText also gets this
 * object as its long-click listener, which shows a toast.
 */
package com.obbetix.tongshijian.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obbetix.tongshijian.ui.R;

public class ControlCharCountUtils implements TextWatcher, View.OnLongClickListener {
	private int editStart;
	private Context context;
	private EditText mEditText;
	TextView beyongTextView;
	/**
	 * The cap is compared with lengthAfterChange, which onTextChanged sets before afterTextChanged
	 * runs.
	 */
	int num = 150;// 最多字数
	private int len; // EditText总字符数
	private int lengthAfterChange; // 记录EditText总字数
	private int editEnd; // 记录光标的结束位置
	static Editable es;

	public ControlCharCountUtils(Context context, EditText mEditText, TextView beyongTextView) {
		this.context = context;
		this.mEditText = mEditText;
		this.beyongTextView = beyongTextView;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		lengthAfterChange = mEditText.getText().length();
	}

	@Override
	public void afterTextChanged(Editable s) {
		len = s.length();
		editStart = mEditText.getSelectionStart();
		editEnd = mEditText.getSelectionEnd();
		if (len < 290) {
			beyongTextView.setVisibility(View.GONE);
		} else if (len >= 290 && len <= 300) {
			beyongTextView.setVisibility(View.VISIBLE);
			beyongTextView.setText("" + (150 - len));
			mEditText.setOnLongClickListener(this);
		}
		// Typing the 151st character gives lengthAfterChange 151, so the character before the
		// cursor is deleted.
		if (lengthAfterChange > num) {
			s.delete(editStart - 1, editEnd);
			int tempSelection = editStart;
			// setText fires this watcher again; the length is then no longer over num, so the
			// trimming is not repeated.
			mEditText.setText(s);
			mEditText.setSelection(tempSelection);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		StoutUtils.showToast(context, R.string.noMoreCopy);
		// Returning false leaves the long click unconsumed, so the view's default long-click
		// handling still runs after the toast.
		return false;
	}

}
