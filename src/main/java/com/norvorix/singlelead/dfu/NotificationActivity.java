/*
 * Trampoline activity that relaunches DfuActivity in a new task with every extra of the intent
 * that opened it, then finishes so it stays off the back stack.
 */
package com.norvorix.singlelead.dfu;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Used when notification started service
 */
public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent newIntent = new Intent(this, DfuActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // copy extras
        final Bundle extras = getIntent().getExtras();
        newIntent.putExtras(extras);

        // start DfuActivity in a new task
        startActivity(newIntent);
        finish();
    }
}
