/*
 * Single-method callback through which a Program result is handed back.
 */
package com.netease.cloudmusic.callback;

import com.netease.cloudmusic.meta.Program;

public interface ProgramCallback {
    void onProgramResult(Program program);
}
