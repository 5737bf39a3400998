/*
 * Turns post text into a SpannableStringBuilder with clickable links for web addresses and
 * @-mentions. dealWeiboString sends text containing "@" or a link prefix to exuteComplexChars and
 * returns any other text as a plain builder. exuteComplexChars wraps qualifying matches in anchor
 * tags and renders them into the given TextView with Html.fromHtml. It then rebuilds that text
 * with one MyURLSpan and one colour span per link. A tapped link opens WebViewActivity for an
 * address, or forwardClass with the matching user's id for a mention.
 */
package com.obbetix.tongshijian.util;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.obbetix.tongshijian.domian.AllUserEntity;
import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;
import com.obbetix.tongshijian.ui.R;
import com.obbetix.tongshijian.ui.WebViewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DealStringUtil {
	ArrayList<AllUserEntity> atusers;
	ArrayList<String> allUserNames;
	Class<?> forwardClass;
	Context context;
	String weiboContent;
	PersonalMyFragmentEntity entity;
	int color;

	TextView textView;

	public DealStringUtil(Context context, ArrayList<AllUserEntity> atusers, Class<?> forwardClass, String weiboContent,
			TextView textView) {
		this.context = context;
		this.atusers = atusers;
		this.forwardClass = forwardClass;
		this.weiboContent = weiboContent;
		this.textView = textView;
		// The link colour is read once from resources and used for every link span this instance
		// builds.
		color = context.getResources().getColor(R.color.personal_listview_html_color);
	}

	public DealStringUtil(Context context, ArrayList<String> allUserNames, ArrayList<AllUserEntity> atusers,
			Class<?> forwardClass, String weiboContent, TextView textView) {
		this.context = context;
		this.allUserNames = allUserNames;
		this.atusers = atusers;
		this.forwardClass = forwardClass;
		this.weiboContent = weiboContent;
		this.textView = textView;
		color = context.getResources().getColor(R.color.personal_listview_html_color);
	}

	/**
	 * The result is null when the TextView text produced by Html.fromHtml is not Spannable, so
	 * callers must handle null.
	 */
	public SpannableStringBuilder dealWeiboString(boolean isShowAtFunction) {
		SpannableStringBuilder builder = null;
		if (weiboContent.contains("@")) {
			builder = exuteComplexChars(isShowAtFunction);
		} else if (weiboContent.contains("http://")) {
			builder = exuteComplexChars(isShowAtFunction);
		} else if (weiboContent.contains("https://")) {
			builder = exuteComplexChars(isShowAtFunction);
		} else if (weiboContent.contains("www.")) {
			builder = exuteComplexChars(isShowAtFunction);
		} else {
			builder = new SpannableStringBuilder(weiboContent);
		}
		return builder;
	}

	private SpannableStringBuilder exuteComplexChars(boolean isShowAtFunction) {
		Pattern pattern = null;
		// With isShowAtFunction set, only mentions such as "@Tom-1" or "@张三" are matched and web
		// addresses stay plain text.
		if (isShowAtFunction) {
			pattern = Pattern.compile("(@[\\u4e00-\\u9fa5\\w\\-]+)");
		} else {
			// A link is a prefix, one or more "label." parts, more host characters, then optional
			// path and query characters.
			String str = "(http://|https://|www.)([\\w\\-]+\\.)+[a-z0-9A-Z_\\-\\.]+([a-z0-9A-Z_\\-\\./?％&=]*)?";
			pattern = Pattern.compile(str + "|(@[\\u4e00-\\u9fa5\\w\\-]+)");
		}
		String html = weiboContent;
		Matcher matcher;
		List<String> names = new ArrayList<String>();
		if (html != null && !"".equals(html)) {
			matcher = pattern.matcher(html);
			while (matcher.find()) {
				// A match qualifies if it is a known name without its '@' or starts with a link
				// prefix; with no name list (first constructor) only links qualify.
				if ((allUserNames != null && allUserNames.contains(matcher.group().substring(1))) | matcher.group()
						.startsWith("http://") | matcher.group().startsWith("https://") | matcher.group()
						.startsWith("www.")) {
					String matching = matcher.group().toString();
					// String.replace wraps every occurrence at once, so in "@A hi @A" the second
					// find of "@A" is skipped; without this check it would be wrapped twice.
					if (!names.contains(matcher.group())) {
						html = html.replace(matching, "<a href=" + matching + ">" + matching + "</a>");
					}
					names.add(matcher.group());
				}
			}
			// Html.fromHtml turns each anchor into a URLSpan, which the loop below reads back.
			textView.setText(Html.fromHtml(html));
			MovementMethod method = LinkMovementMethod.getInstance();
			textView.setMovementMethod(method);
			CharSequence text = textView.getText();
			if (text instanceof Spannable) {
				int end = text.length();
				Spannable sp = (Spannable) textView.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder builder = new SpannableStringBuilder(text);
				// Removing the copied spans leaves MyURLSpan as the only click handler, and this
				// also drops any other spans that Html produced.
				builder.clearSpans();
				for (URLSpan url : urls) {
					MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
					// Both spans use the original URLSpan offsets; the colour comes from the
					// separate span because updateDrawState only turns off the underline.
					builder.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					builder.setSpan(new ForegroundColorSpan(color), sp.getSpanStart(url), sp.getSpanEnd(url),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				return builder;
			}
		}
		return null;
	}

	/**
	 * Click target for one link. The stored text decides between the web view and a user lookup,
	 * and the lookup uses the outer instance's context, atusers and forwardClass.
	 */
	class MyURLSpan extends ClickableSpan {
		private String mUrl;

		public MyURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
			// The flag is cleared before any check, so later taps do nothing until other code sets
			// it back to true.
			if (Constant.isCanOnclicked) {
				Constant.isCanOnclicked = false;
				if (mUrl == null | "".equals(mUrl)) {
					return;
				}
				String newUrl = mUrl.toString();
				if (newUrl == null | "".equals(newUrl)) {
					return;
				}
				if ((newUrl.startsWith("http://") | newUrl.startsWith("https://") | newUrl.startsWith("www."))) {
					Intent intent = new Intent();
					intent.setClass(context, WebViewActivity.class);
					intent.putExtra("toUrl", newUrl);
					context.startActivity(intent);
				} else {
					if (atusers != null) {
						// Drops the leading '@' and opens the first user in atusers whose name
						// matches; if none matches, nothing happens.
						String _newUrl = mUrl.toString().substring(1);
						Intent intent = new Intent();
						for (int i = 0; i < atusers.size(); i++) {
							if (_newUrl.equals(atusers.get(i).getUserName())) {
								intent.setClass(context, forwardClass);
								intent.putExtra("useId", atusers.get(i).getUserId());
								context.startActivity(intent);
								return;
							}

						}
					}

				}
			}
		}

		@Override
		public CharacterStyle getUnderlying() {
			return super.getUnderlying();
		}

	}
	
}
