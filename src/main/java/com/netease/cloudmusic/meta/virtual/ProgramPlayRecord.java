/*
 * Records the playing of one program: its id, serial number and name, the radio id, whether it was
 * finished, and the position reached as playPostion. Each field is set through its own setter with
 * no checks, so a new record holds zeros, false and a null name until it is filled.
 */
package com.netease.cloudmusic.meta.virtual;

import java.io.Serializable;

public class ProgramPlayRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    private long programId;
    private int serial;
    private boolean complete;
    private int playPostion;
    private String programName;
    private long radioId;

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public void setPlayPostion(int playPostion) {
        this.playPostion = playPostion;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public void setRadioId(long radioId) {
        this.radioId = radioId;
    }

    public long getProgramId() {
        return programId;
    }

    public int getPlayPostion() {
        return playPostion;
    }

    public int getSerial() {
        return serial;
    }

    public String getProgramName() {
        return programName;
    }
}
