package com.netease.cloudmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.netease.cloudmusic.coolpad.R;
import com.netease.cloudmusic.fragment.RadioDetailFragment;
import com.netease.cloudmusic.meta.Radio;

/**
 * A radio's details (RadioDetailFragment). The header's cover picture fills the page's background, and the title bar fades in as the list scrolls up.
 */
public class RadioDetailActivity extends MiniPlayerBaseActivity {
    private RadioDetailFragment radioDetailFragment;
    private ImageView background;

    public static void launch(Context context, long radioId) {
        start(context, radioId);
    }

    public static void start(Context context, long radioId) {
        Intent intent = new Intent(context, RadioDetailActivity.class);
        intent.putExtra("radioId", radioId);
        context.startActivity(intent);
    }

    public static void start(Context context, Radio radio) {
        Intent intent = new Intent(context, RadioDetailActivity.class);
        intent.putExtra("radioId", radio.getRadioId());
        intent.putExtra("radio", radio);
        context.startActivity(intent);
    }

    public static void launch(Context context, Radio radio) {
        start(context, radio);
    }

    /**
     * Opens the radio at the program that is playing
     */
    public static void startWithProgram(Context context, long radioId, long programId) {
        Intent intent = new Intent(context, RadioDetailActivity.class);
        intent.putExtra("radioId", radioId);
        intent.putExtra("programId", programId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.radioDetail);
        setContentView(R.layout.activity_radio_detail);
        background = (ImageView) findViewById(R.id.radioDetailBackground);
        radioDetailFragment = (RadioDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (radioDetailFragment == null) {
            radioDetailFragment = (RadioDetailFragment) Fragment.instantiate(this, RadioDetailFragment.class.getName());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, radioDetailFragment).commitNow();
        }
        bindRadio();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        bindRadio();
    }

    private void bindRadio() {
        Radio radio = (Radio) getIntent().getSerializableExtra("radio");
        if (radio == null) {
            // opened with an id only: the fragment's first load reads the radio's detail
            radio = new Radio(getIntent().getLongExtra("radioId", 0));
        }
        radioDetailFragment.setRadio(radio);
        radioDetailFragment.setRadioId(radio.getRadioId());
        radioDetailFragment.reload(getIntent().getExtras());
    }

    /**
     * A subscription's broadcast (RadioSubscribeTask) refreshes the page's subscribe button
     */
    @Override
    public void onRadioAction(Radio radio, int action) {
        super.onRadioAction(radio, action);
        radioDetailFragment.onRadioUpdated(radio, action);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        background.setImageBitmap(bitmap);
    }

    /**
     * @param ratio how much of the header has scrolled away (0 to 1); the title bar's background fades in by it
     */
    public void updateTitleBar(float ratio, float titleHeight, float visibleHeight) {
        Drawable toolbarBackground = getToolbar() == null ? null : getToolbar().getBackground();
        if (toolbarBackground != null) {
            toolbarBackground.mutate().setAlpha((int) (255 * ratio));
        }
        background.setTranslationY(visibleHeight - titleHeight);
    }
}
