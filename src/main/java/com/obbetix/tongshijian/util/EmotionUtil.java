/*
 * Replaces emotion keys in a message with image spans built from drawable resources. For each key
 * in emotions that the message contains, analysisFillString gets the key's end offsets from
 * checkKeyPosition. purposeEmotion then finds the resource id through dataHelper.findByKey and
 * sets a span at each occurrence. The String form of setText2Emotion caches the finished Spannable
 * per list position in the caller's map. count and integers are per-instance scratch state that is
 * filled during one key and reset afterwards, so calls on one instance must not overlap.
 */
package com.obbetix.tongshijian.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.obbetix.tongshijian.db.DataHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EmotionUtil {
	private List<String> emotions;
	private DataHelper dataHelper;
	private Context context;
	/**
	 * Running end offset inside checkKeyPosition's recursion; zero between keys.
	 */
	private int count;

	private boolean isAlignButtom;

	/**
	 * End offsets of the current key's occurrences, cleared after each key.
	 */
	private ArrayList<Integer> integers = new ArrayList<Integer>();

	public EmotionUtil(List<String> emotions, DataHelper dataHelper, Context context, boolean isAlignButtom) {
		this.isAlignButtom = isAlignButtom;
		this.emotions = emotions;
		this.dataHelper = dataHelper;
		this.context = context;

	}

	/**
	 * A span cached for the position is shown without parsing again, even if message differs from
	 * the cached text.
	 */
	public void setText2Emotion(String message, Handler handler, int position, TextView textView,
			Map<Integer, Spannable> strMaps) {
		SpannableString spannable = new SpannableString(message);
		Spannable span = strMaps.get(position);
		if (span != null) {
			textView.setText(span);
		} else {
			if (message != null && message.contains("[")) {
				if (emotions.size() > 0) {
					Iterator iterator = emotions.iterator();
					Spannable _span = spannable;
					while (iterator.hasNext()) {
						String keys = (String) iterator.next();
						if (message.contains(keys)) {
							// Every key sets spans on the same spannable, so _span ends up holding
							// the spans of all keys.
							_span = analysisFillString(position, handler, textView, message, spannable, keys);
						}
					}
					// Set here too, for text whose brackets hold no key that resolves to a resource.
					textView.setText(_span);
					strMaps.put(position, _span);

				} else {
					textView.setText(message);
				}
			} else {
				textView.setText(message);
			}
		}
	}

	private Spannable analysisFillString(int position, Handler handler, TextView textView, String message,
			Spannable spannable, String keys) {
		Spannable span = spannable;
		String m = spannable.toString();
		if (m.indexOf(keys) != -1) {
			// For "a[x]b[x]" and "[x]" this gives end offsets 4 and 8; subtracting the key length
			// gives starts 1 and 5.
			ArrayList<Integer> list = checkKeyPosition(m, keys);
			for (int i = 0; i < list.size(); i++) {
				int p = list.get(i);
				span = purposeEmotion(position, handler, textView, spannable, keys, p - keys.length());
			}
			// Without this reset the next key's offsets would start from the old count and include
			// the old entries.
			integers.clear();
			count = 0;
			return span;
		}
		return span;
	}

	private Spannable purposeEmotion(int position, Handler handler, TextView textView, Spannable spannable,
			String keys, int pos) {
		int res = dataHelper.findByKey(keys);
		// An id of 0 means there is no resource, so the text stays unchanged at that spot.
		if (res != 0) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), res);
			// 图片解析成Drawable
			Drawable drawable = new BitmapDrawable(bitmap);
			// 设置图片宽高
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			ImageSpan span;
			if (isAlignButtom) {
				span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
			} else {
				span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
			}
			spannable.setSpan(span, pos, keys.length() + pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(spannable);
		}

		return spannable;
	}

	/**
	 * Uses the caller's spannable with no caching; nothing is shown when spannable is null. When
	 * keys are scanned, the text is only set if a key resolves to a resource.
	 */
	public void setText2Emotion(Spannable spannable, Handler handler, String message, int position, TextView textView) {

		if (spannable != null) {
			if (message.contains("[")) {
				if (emotions != null && emotions.size() > 0) {
					Iterator iterator = emotions.iterator();
					while (iterator.hasNext()) {
						String keys = (String) iterator.next();
						if (message.contains(keys)) {
							analysisFillString(position, handler, textView, message, spannable, keys);
						}
					}

				} else {
					textView.setText(spannable);
				}
			} else {
				textView.setText(spannable);
			}
		}

	}

	/**
	 * Each recursive call searches the rest after the previous match and adds to count, so results
	 * are end offsets in the original content. The method relies on integers and count being empty
	 * first.
	 */
	public ArrayList<Integer> checkKeyPosition(String content, String key) {
		int pos = content.indexOf(key);
		if (pos != -1) {
			count += key.length() + pos;
			integers.add(count);
			String subString = content.substring(key.length() + pos);
			checkKeyPosition(subString, key);
		}
		return integers;
	}
}
