/*
 * Shows the scanner connection state and a timestamped log of CONNECTION_LOG broadcasts; it is
 * opened from the BluetoothService notification. The starting state comes from the intent's
 * connected extra. While the activity is resumed, the receiver appends a row for each message and
 * updates the icon when a connected extra is present. times and msgs hold the rows so they can be
 * saved and rebuilt after the activity is recreated.
 */
package com.evnotro.android.common.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evnotro.android.driver.R;

import java.util.ArrayList;

public class ScannerNotifActivity extends Activity
{    
    ImageView icon          = null;
    TextView title          = null;
    TableLayout table       = null;
    
    boolean currConnected   = false;
    /**
     * Parallel to msgs: index i of both lists forms one table row.
     */
    ArrayList<String> times = new ArrayList<String>();
    ArrayList<String> msgs  = new ArrayList<String>();
    
    private boolean barcodeRecvRegistered = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.scanner_notify_activity);

        icon  = (ImageView) this.findViewById(R.id.stateIcon);
        title = (TextView) this.findViewById(R.id.stateLabel);
        table = (TableLayout) this.findViewById(R.id.messages);
        
        currConnected = this.getIntent().getBooleanExtra("connected", false);
        setState(currConnected);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("CONNECTION_LOG");
        filter.setPriority(100);
        // Registered only between onResume and onPause, so messages broadcast while the activity
        // is not in front are not recorded.
        registerReceiver(receiver, filter);
        barcodeRecvRegistered = true;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putBoolean("connected", currConnected);
        outState.putStringArrayList("times", times);
        outState.putStringArrayList("msgs", msgs);
        
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Runs after onCreate, so the saved state replaces the one read from the launch intent. Each
     * saved row is re-added to the freshly inflated table, and because receiveLog only draws, the
     * lists are not doubled.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        currConnected = savedInstanceState.getBoolean("connected", false);
        times = savedInstanceState.getStringArrayList("times");
        msgs = savedInstanceState.getStringArrayList("msgs");
        
        setState(currConnected);
        for (int i=0; i<times.size(); ++i)
        {
            receiveLog(times.get(i), msgs.get(i));
        }
        
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        if (barcodeRecvRegistered)
        {
            unregisterReceiver(receiver);
            barcodeRecvRegistered = false;
        }
    }
    
    /**
     * Adds a row to the table without touching times or msgs; callers record the entry themselves
     * when it must survive recreation.
     */
    public void receiveLog(String time, String log)
    {
        TableRow row = new TableRow(this);
        TextView timeView = new TextView(this);
        timeView.setText(time);
        row.addView(timeView, 0);

        TextView logView = new TextView(this);
        logView.setText(log);
        logView.setPadding(10, 0, 0, 0);
        row.addView(logView, 1);
        
        table.addView(row);
    }
    
    public void setState(Boolean connected)
    {
        if (connected)
        {
            icon.setImageResource(R.drawable.ic_stat_barcode_found);
            title.setText("Scanner connected");
        }
        else
        {
            icon.setImageResource(R.drawable.ic_stat_barcode_searching);
            title.setText("Waiting for scanner...");
        }
    }
    
    BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String msg = intent.getStringExtra("msg");
            if (msg != null)
            {
                Time now = new Time();
                now.setToNow();
                // Time of arrival on a 12-hour clock, for example 3:07:09 PM; %l pads single-digit
                // hours with a space.
                String time = now.format("%l:%M:%S %p");
                receiveLog(time, msg);
                times.add(time);
                msgs.add(msg);
            }
            // Only setState broadcasts carry this extra, so log-only messages leave the state
            // alone.
            if (intent.hasExtra("connected"))
            {
                currConnected = intent.getBooleanExtra("connected", false);
                setState(currConnected);
            }
        }
    };
}
