package com.netease.cloudmusic.module.appwidget;

/**
 * The 4x1 player widget (type 1).
 */
public class PlayerWidget extends PlayerWidgetProvider {

    @Override
    protected int getWidgetType() {
        return 1;
    }
}
