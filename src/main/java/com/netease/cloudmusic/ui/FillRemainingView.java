/*
 * A transparent filler placed as a ListView row that measures itself to the height the list's
 * other visible rows leave empty, so the list looks filled to its bottom.
 */
package com.netease.cloudmusic.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class FillRemainingView extends View {

	public FillRemainingView(Context context) {
		this(context, null);
	}

	public FillRemainingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0x00000000);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(getParent() == null || !(getParent() instanceof ListView)){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		int height = 0;
		
		ListView parent = (ListView) getParent();
		// Before the list has a measured height there is nothing to fill against, so the normal
		// measure is used.
		if(parent.getMeasuredHeight() <= 0){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		int listViewHeight = parent.getMeasuredHeight();
		int headViewCount = parent.getHeaderViewsCount();
		int firstVisiblePos = parent.getFirstVisiblePosition();

		// Once the list is scrolled past its headers, the filler gets height 0. Otherwise the sum
		// skips headerCount minus firstVisiblePos leading children and leaves out the last
		// attached child. A 1000 px list with 2 headers at position 0 and rows of 100 and 200 px
		// gives 700 px.
		if(firstVisiblePos <= headViewCount){

			int startHeight = firstVisiblePos;
			int differ = headViewCount - startHeight;
			
			if(differ > 0){
				startHeight = differ;
			}else{
				startHeight = 0;
			}
			
			int visibleChildrenHeight = 0;
			for(int i = startHeight; i < parent.getChildCount() - 1; i++){
				visibleChildrenHeight += parent.getChildAt(i).getMeasuredHeight();
			}
			
			if((listViewHeight - visibleChildrenHeight) > 0){
				height = (listViewHeight - visibleChildrenHeight);
			}
			
		}
		
		// Width is forced to the full display width, and height to the computed gap exactly.
		super.onMeasure(MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

}
