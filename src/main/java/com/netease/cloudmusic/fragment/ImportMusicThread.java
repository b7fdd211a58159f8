/*
 * Runs one playlist import on its own thread and records the outcome in the shared DXImportState
 * that SessionManager keeps under "importState". Running threads register in a session-wide list
 * stored under "importThreadsKey". A constructor creates that list when it is absent, and the last
 * thread to leave removes it. After the import, the thread sets the per-source state, records the
 * last import type and state together, and sends local broadcasts so listeners learn the result.
 */
package com.netease.cloudmusic.fragment;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.data.api.PlaylistImporter;
import com.netease.cloudmusic.meta.DXImportState;
import com.netease.cloudmusic.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

class ImportMusicThread extends Thread{
    private int importType;
    private String accountName;
    private String accessKey;
    private String secret;
    private List<Thread> threads;
    /**
     * The thread list is looked up or created here, on the caller's thread, so threads built while
     * the list exists share it.
     */
    public ImportMusicThread(int importType,String accountName,String accessKey,String secret){
        super();
        setName(ImportMusicThread.class.getName()+"#"+importType);
        this.importType=importType;
        threads = (List<Thread>) SessionManager.getInstance().get("importThreadsKey");
        if (threads == null) {
            threads = new ArrayList<Thread>();
            SessionManager.getInstance().put("importThreadsKey", threads);
        }
        this.accountName=accountName;
        this.accessKey=accessKey;
        this.secret=secret;
    }

    @Override
    public void run() {
        // Registration happens inside run, so a thread that was built but never started is never
        // in the list.
        synchronized (threads){
            threads.add(this);
        }
        DXImportState state=(DXImportState)SessionManager.getInstance().get("importState");
        // Without a state object there is nowhere to record the result, so the thread unregisters
        // and exits without importing.
        if(state==null){
            synchronized (threads){
                threads.remove(this);
                if(threads.size()==0){
                    SessionManager.getInstance().remove("importThreadsKey");
                }
            }
            return;
        }
        // importType picks the setter: 1 uses setDoubanImportState, 2 uses setXiamiImportState,
        // and any other value uses setDuomiImportState. Success stores 3 and also sends the
        // IMPORT_MUSIC_DONE broadcast.
        if(new PlaylistImporter().importPlaylist(importType, accountName, accessKey,secret)){
            if(importType==1){
                state.setDoubanImportState(3);
            }else if(importType==2){
                state.setXiamiImportState(3);
            }else{
                state.setDuomiImportState(3);
            }
            LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(new Intent("com.netease.cloudmusic.action.IMPORT_MUSIC_DONE"));
        }else{
            // Failure stores 4 for the same source and sends no done broadcast.
            if(importType==1){
                state.setDoubanImportState(4);
            }else if(importType==2){
                state.setXiamiImportState(4);
            }else{
                state.setDuomiImportState(4);
            }

        }
        // Reads back the value just written for this source, 3 or 4, so it can be recorded as the
        // last import state.
        int lastImportState=importType==1?
                state.getDoubanImportState():importType==2?
                state.getXiamiImportState():state.getDuomiImportState();
        // Locking the state keeps the last type and last state set as a pair for any code that
        // locks the same object.
        synchronized (state){
            state.setLastImportState(lastImportState);
            state.setLastImportType(importType);
        }
        LocalBroadcastManager.getInstance(NeteaseMusicApplication.getInstance()).sendBroadcast(new Intent("com.netease.cloudmusic.action.IMPORT_MUSIC_STATE_CHANGED"));
        // The last thread to leave removes the list from the session, so the next constructor
        // creates a fresh one.
        synchronized (threads){
            threads.remove(this);
            if(threads.size()==0){
                SessionManager.getInstance().remove("importThreadsKey");
            }
        }
    }
}
