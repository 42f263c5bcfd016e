/*
 * Relays each lifecycle, result, permission, configuration and focus callback of the game's
 * Activity to the HiveActivity static method of the same name, passing itself and the callback's
 * arguments, always after the platform's own handling. ExampleHost builds this activity first and
 * keeps it at the bottom of its stack, drives its lifecycle, and delivers answers from other apps
 * and dialogs through these callbacks.
 */
package com.galvivo.example;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.galvivo.HiveActivity;

/** The game's Activity: each of its callbacks relays to HiveActivity, as a game hosting the SDK does. */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The platform's method runs first; skipping a super call in these lifecycle methods makes
        // Android throw SuperNotCalledException.
        super.onCreate(savedInstanceState);
        HiveActivity.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        HiveActivity.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        HiveActivity.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HiveActivity.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        HiveActivity.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        HiveActivity.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ExampleHost.close destroys this activity last, after every activity the SDK started over
        // it.
        HiveActivity.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        HiveActivity.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from activities the SDK started, and from other apps, arrive here through
        // ExampleHost's callOnActivityResult.
        HiveActivity.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // ExampleHost.answerPermissions reaches this through dispatchActivityResult, with every
        // permission either granted or denied together.
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        HiveActivity.onConfigurationChanged(this, newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        HiveActivity.onSaveInstanceState(this, outState);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        HiveActivity.onMultiWindowModeChanged(this, isInMultiWindowMode, newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // ExampleHost's start calls windowFocusChanged(true) once, after resume and visible.
        HiveActivity.onWindowFocusChanged(this, hasFocus);
    }
}
