package com.netease.cloudmusic.ui.BottomSheetDialog;

public class BottomSheetListView extends android.widget.ListView {
    public BottomSheetListView(android.content.Context context) {
        super(context);
    }

    public BottomSheetListView(android.content.Context context, android.util.AttributeSet attrs) {
        super(context, attrs);
    }
}
