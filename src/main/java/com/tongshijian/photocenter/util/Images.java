/*
 * Holds the loaded entries in a static list shared by every caller and exposes them through an
 * adapter whose item is the first picture's small-image address.
 */
package com.tongshijian.photocenter.util;

import com.obbetix.tongshijian.domian.PersonalMyFragmentEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片中心的数据：已加载的全部条目，缩略图地址取每条的第一张小图。
 */
public class Images {

	private static List<PersonalMyFragmentEntity> personLists = new ArrayList<PersonalMyFragmentEntity>();

	public static void setPersonLists(List<PersonalMyFragmentEntity> lists) {
		personLists = lists;
	}

	public final static ImageWorker.ImageWorkerAdapter imageThumbWorkerUrlsAdapter = new ImageWorker.ImageWorkerAdapter() {
		@Override
		public Object getItem(int num) {
			// Unlike getItemObject, this throws for a bad index or an entry with no pictures.
			return personLists.get(num).getPictures().get(0).getSmallPic();
		}

		@Override
		public int getSize() {
			return personLists.size();
		}

		@Override
		public PersonalMyFragmentEntity getItemObject(int num) {
			return num >= 0 && num < personLists.size() ? personLists.get(num) : null;
		}
	};
}
