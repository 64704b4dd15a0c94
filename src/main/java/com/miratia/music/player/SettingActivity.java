/*
 * Settings screen whose two rows each open their own sub-screen; nothing is read or saved here.
 */
package com.miratia.music.player;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.miratia.music.player.base.BaseActivity;

/**
 * Settings: opens the fade duration and the rescan screens. The back button uses onButtonBack.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // init runs after setContentView because it looks up the rows in that layout; before it,
        // findViewById would return null.
        init();
    }

    @Override
    protected void init() {
        findViewById(R.id.settingFade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from this activity, so no new-task flag is needed, and the settings
                // screen stays below it in the back stack.
                startActivity(new Intent(SettingActivity.this, FadeActivity.class));
            }
        });
        findViewById(R.id.settingRescan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, RescanActivity.class));
            }
        });
    }
}
