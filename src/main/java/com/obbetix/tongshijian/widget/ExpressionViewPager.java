/*
 * Lays out a ViewPager with two dot indicators, which it finds after inflation from the child ids
 * pager, dotnot and dotnselected. Callers pass the page views to setPageViews and then call
 * initViewPager. That call attaches an adapter that shows those views directly and a listener that
 * swaps the dot images when page 0 or 1 is selected. The adapter reads the stored list on each
 * call, so setPageViews must come before initViewPager, or getCount has no list to size.
 */
package com.obbetix.tongshijian.widget;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obbetix.tongshijian.ui.R;

import java.util.ArrayList;

public class ExpressionViewPager extends LinearLayout implements View.OnClickListener{

	public ExpressionViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private ViewPager mViewPager;

	@Override
	protected void onFinishInflate() {
		// Runs after inflation has added the children, so these lookups can find the pager and the
		// dots; until then all three fields are null.
		mViewPager = (ViewPager)findViewById(R.id.pager);
		dotnot = (ImageView) findViewById(R.id.dotnot);
		dotselect =(ImageView) findViewById(R.id.dotnselected);

	}
	/**
	 * 初始化控件
	 */
	public void initViewPager() {
		mViewPager.setOnPageChangeListener(new MyPagerOnPageChangeListener());
		mViewPager.setAdapter(new MyPagerAdapter());


	}

	private ArrayList<View> views;


	public void setPageViews(ArrayList<View> viewlist) {
		// Keeps the caller's list reference, which the adapter indexes by page position.
		this.views = viewlist;

	}




	//ViewPager的PagerAdapter
	private class MyPagerAdapter extends PagerAdapter {


		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(views.get(position));
			// The page view itself serves as the key object, and isViewFromObject matches it by
			// identity.
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// Returns null, so no pager state is saved or restored.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
	//页卡切换监听
	private class MyPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Only two pages are handled: page 0 gives dotselect the selected image, and page 1
			// moves it to dotnot. Any other position leaves the dots as they were.
			if (position==0) {
				dotselect.setImageResource(R.drawable.search_radio_sel);
				dotnot.setImageResource(R.drawable.search_radio);
			}
			if (position==1) {
				dotselect.setImageResource(R.drawable.search_radio);
				dotnot.setImageResource(R.drawable.search_radio_sel);
			}

		}

	}
	private ImageView dotselect;

	private ImageView dotnot;
	@Override
	public void onClick(View v) {
		if(views.size()==0){//如果加入的页卡个数是0则返回
			return;
		}
		switch (v.getId()) {
			case R.drawable.search_radio:

				break;
			case R.drawable.search_radio_sel:

				break;
		}
	}

}
