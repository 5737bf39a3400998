/*
 * Throttles image loading in a ListView by scroll state. While the list is flung or dragged it
 * locks the shared ImageLoader. When scrolling stops, it limits loading to the rows on screen and
 * unlocks the loader.
 */
package com.obbetix.tongshijian.widget;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obbetix.tongshijian.util.ImageLoader;

public class ImplListenerListView implements OnScrollListener {
	
	private BaseAdapter adapter;
	
	private ListView listView;
	
	private ImageLoader syncImageLoader;
	
	public ImplListenerListView(BaseAdapter adapter,ListView listView,ImageLoader imageLoader){
		this.adapter = adapter;
		this.listView = listView;
		this.syncImageLoader = imageLoader;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		 switch (scrollState) {  
	        case OnScrollListener.SCROLL_STATE_FLING: 
	        	 syncImageLoader.lock();  
	             break;  
	        case OnScrollListener.SCROLL_STATE_IDLE:  
	            loadImage();  
	            break;  
	        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	        	syncImageLoader.lock();  
	            break;  
	        default:  
	            break;  
	        }  
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	private void loadImage() {  
		/** 调用ImageLoader的locked() 和 unlock() 确保了ImageLoader在滑动不会加载图片，停下来时才加载显示框内的图片*/
		
        int start = listView.getFirstVisiblePosition();  
        int end = listView.getLastVisiblePosition();  
        // Clamps the last index to the adapter's final row. With 20 items and a last visible
        // position of 20, end becomes 19.
        if (end >= adapter.getCount()) {  
            end = adapter.getCount() - 1;  
        }  
        // The limit is set before unlocking, so the loader resumes with the visible range already
        // in place.
        syncImageLoader.setLoadLimit(start, end);  
       syncImageLoader.unlock();  
    }  

}
