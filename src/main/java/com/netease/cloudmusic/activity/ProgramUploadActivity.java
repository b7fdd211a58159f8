package com.netease.cloudmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.adapter.UploadProgramAdapter;
import com.netease.cloudmusic.meta.Program;
import com.netease.cloudmusic.meta.virtual.LocalProgram;
import com.netease.cloudmusic.service.upload.UploadManager;

/**
 * Programs being uploaded. Opened after publishing a program: lists the programs in the upload queue, the one just added ("local_program") first.
 */
public class ProgramUploadActivity extends BaseActivity {
    private UploadProgramAdapter adapter;

    public static void start(Program program, LocalProgram localProgram) {
        Intent intent = new Intent(NeteaseMusicApplication.getInstance(), ProgramUploadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("program", program);
        intent.putExtra("local_program", localProgram);
        NeteaseMusicApplication.getInstance().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.programUploading);
        setContentView(R.layout.activity_program_upload);
        ListView listView = (ListView) findViewById(R.id.programUploadList);
        listView.setEmptyView(findViewById(R.id.programUploadEmpty));
        listView.setAdapter(adapter = new UploadProgramAdapter(this));
        adapter.replaceAll(UploadManager.getInstance().getLocalPrograms());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
    }
}
