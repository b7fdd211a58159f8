/*
 * Menu item for a program; it keeps the Program and a ProgramCallback for handlers to read back
 * through its getters, while its type and actions go to BottomSheetItem.
 */
package com.netease.cloudmusic.ui.BottomSheetDialog;

import android.content.Context;
import android.support.annotation.NonNull;

import com.netease.cloudmusic.callback.ProgramCallback;
import com.netease.cloudmusic.meta.Program;

public class ProgramBottomSheetDialog extends BottomSheetItem {

    private ProgramCallback programInfo;
    private Program program;

    /**
     * The program is stored only here and not passed to BottomSheetItem; musicAction must not be
     * null.
     */
    ProgramBottomSheetDialog(Context context, Program program, BottomSheetItem.OnItemAction action, int type, @NonNull MusicAction musicAction,
                             ProgramCallback programInfo) {
        super(context, action, type, musicAction);
        this.programInfo = programInfo;
        this.program = program;
    }

    public Program getProgram(){
        return program;
    }

    public ProgramCallback getProgramCallback() {
        return programInfo;
    }

    /**
     * Builds the item action from musicAction with createAction, then passes the given type
     * through unchanged.
     */
    public static ProgramBottomSheetDialog create(Context context, Program programInfo,
                                                  MusicAction musicAction, int type, ProgramCallback callback) {
        return new ProgramBottomSheetDialog(context, programInfo, createAction(musicAction), type, musicAction, callback);
    }
}
