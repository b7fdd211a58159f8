package com.netease.cloudmusic.module.appwidget;

/**
 * The 4x4 player widget (type 4).
 */
public class PlayerWidgetFourFour extends PlayerWidgetProvider {

    @Override
    protected int getWidgetType() {
        return 4;
    }
}
