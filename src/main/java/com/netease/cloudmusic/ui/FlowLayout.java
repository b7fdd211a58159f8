package com.netease.cloudmusic.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The flow layout of the tag and keyword screens: SpecificFlowLayout under the name they use,
 * with LayoutParams to build its children's params in code.
 */
public class FlowLayout extends SpecificFlowLayout {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class LayoutParams extends SpecificFlowLayout.FlowLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
