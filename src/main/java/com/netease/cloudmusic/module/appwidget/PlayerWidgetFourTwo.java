package com.netease.cloudmusic.module.appwidget;

/**
 * The 4x2 player widget (type 2).
 */
public class PlayerWidgetFourTwo extends PlayerWidgetProvider {

    @Override
    protected int getWidgetType() {
        return 2;
    }
}
