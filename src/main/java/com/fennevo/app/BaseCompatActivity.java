/*
 * Base activity that, on creation, casts the application object to SamApplication and stores it in
 * a protected field for subclasses.
 */
package com.fennevo.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

@SuppressLint("Registered")
public class BaseCompatActivity extends AppCompatActivity {

    protected SamApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws ClassCastException if the running application is not a SamApplication.
        this.application = (SamApplication) getApplication();
    }
}
