/*
 * Bundles a Radio, a Program and an int type in one serializable entry. The setters store each
 * value as given, so either reference stays null until set and type starts at zero.
 */
package com.netease.cloudmusic.meta.virtual;

import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.Radio;
import java.io.Serializable;

public class RadioAndPrgSpotEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private Radio radio;
    private Program program;
    private int type;

    public Radio getRadio() {
        return radio;
    }

    public Program getProgram() {
        return program;
    }

    public int getType() {
        return type;
    }

    public void setRadio(Radio radio) {
        this.radio = radio;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    public void setType(int type) {
        this.type = type;
    }
}
