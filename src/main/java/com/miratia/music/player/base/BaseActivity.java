/*
 * Base for the app's screens: each lifecycle step and each activity result is handed to static
 * calls on b, and onStart requests the full_ad entry when MusicUtils.shouldShowFullAd allows it.
 * Subclasses supply init and can use showToast for short messages from string resources.
 */
package com.miratia.music.player.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.android.client.b;
import com.miratia.music.player.util.MusicUtils;

/**
 * Base Activity
 */

public abstract class BaseActivity extends AppCompatActivity {
    public void onButtonBack(View v) {
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the superclass setup, so the activity is already created when it is passed to
        // b.
        b.a(this, new b.a());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (MusicUtils.shouldShowFullAd()) {
            b.b("full_ad");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        b.b(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        b.c();
    }

    @Override
    protected void onStop() {
        super.onStop();
        b.b();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result reaches b before the superclass dispatches it to fragments.
        b.a(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected abstract void init();

    protected void showToast(int msgId) {
        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
    }

}
