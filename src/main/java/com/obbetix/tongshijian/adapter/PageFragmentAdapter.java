/*
 * Pages a fixed list of ready-made views in a ViewPager. instantiateItem adds the view at that
 * position and returns the view itself as the page key, so isViewFromObject matches by identity
 * and destroyItem removes that same view.
 */
package com.obbetix.tongshijian.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/**
 * ViewPager 的页卡适配器：每页是列表里的一个 View（与 ExpressionViewPager.MyPagerAdapter 相同）。
 */
public class PageFragmentAdapter extends PagerAdapter {

	private List<View> views;

	public PageFragmentAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(views.get(position));
		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
