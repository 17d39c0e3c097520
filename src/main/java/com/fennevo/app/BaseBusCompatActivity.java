package com.fennevo.app;

import android.annotation.SuppressLint;

import com.fennevo.app.util.EventBusUtils;

/**
 * An activity that is registered on the default EventBus while it is started.
 */
@SuppressLint("Registered")
public class BaseBusCompatActivity extends BaseCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        EventBusUtils.register(this);
    }

    @Override
    protected void onStop() {
        EventBusUtils.unregister(this);
        super.onStop();
    }
}
