package com.norledor.base.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Sets getLayoutId() as the content view, then calls initLibraries, setupViews and
 * scheduleIntentHandling in that order.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initLibraries();
        setupViews();
        scheduleIntentHandling();
    }

    protected abstract int getLayoutId();

    protected void initLibraries() {
    }

    protected abstract void setupViews();

    protected void scheduleIntentHandling() {
    }
}
