/*
 * Declares three boolean state queries: enabled, selected and checked.
 */
package com.netease.cloudmusic.callback;

public interface ClickStateFlags {
    boolean isEnabled();

    boolean isSelected();

    boolean isChecked();
}
