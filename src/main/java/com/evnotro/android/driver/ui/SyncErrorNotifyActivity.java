/*
 * Reads the msg string extra from its launching intent once, in onCreate, and puts it in the
 * messages view of sync_error_activity; no other state is kept.
 */
package com.evnotro.android.driver.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.evnotro.android.driver.R;

/**
 * Activity which displays sync error messages passed in the "msg" extra.
 */
public class SyncErrorNotifyActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_error_activity);
       
        TextView messages = (TextView)findViewById(R.id.messages);

        String msg = getIntent().getStringExtra("msg");
        messages.setText(msg);
    }
}
