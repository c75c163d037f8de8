/*
 * Fills a list preference with the scanner choices in a fixed order. None comes first, then the
 * paired Bluetooth devices that ScannerParser recognises, sorted by name. DataWedge follows if
 * present, and the camera is last. Device addresses make BluetoothService.shouldStartService start
 * the Bluetooth service, while "", "*dwedge*" and "*camera*" do not.
 */
package com.evnotro.android.common.barcode;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class ScannerDevicePreference extends ListPreference
{
    public ScannerDevicePreference(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = null;
        // Stays 0 without an adapter, so the paired-device loop is skipped while pairedDevices is
        // still null.
        int btCnt = 0;
        if (adapter != null)
        {
             pairedDevices = adapter.getBondedDevices();
             btCnt = pairedDevices.size();
        }
        
        ArrayList<Scanner> knownScanners = new ArrayList<Scanner>(btCnt);
        
        if (btCnt > 0) 
        {
            for (BluetoothDevice dev : pairedDevices)
            {
                ScannerParser.ScannerDesc desc = ScannerParser.getDeviceSupport(dev);
                if (desc != null)
                {
                    Scanner scanner = new Scanner(desc.name, dev.getAddress());
                    knownScanners.add(scanner);
                }
            }
        }

        Collections.sort(knownScanners);
        
        int extraOptions = 0;
        if (IntegratedScannerService.hasDataWedge())
            ++extraOptions;
        
        // Two slots for None and Camera plus one for DataWedge. For example, two recognised
        // scanners with DataWedge present give 5 entries: None, both scanners, DataWedge, Camera.
        CharSequence[] entries      = new CharSequence[knownScanners.size() + 2 + extraOptions];
        CharSequence[] entryValues  = new CharSequence[knownScanners.size() + 2 + extraOptions];
        
        int availableDevices = 0;
        entries[availableDevices] = "None";
        entryValues[availableDevices] = "";
        ++availableDevices;
        
        for (Scanner known : knownScanners)
        {
            entries[availableDevices] = known.first;
            entryValues[availableDevices] = known.second;
            ++availableDevices;
        }

        if (IntegratedScannerService.hasDataWedge())
        {
            entries[availableDevices] = "Motorola DataWedge Scanner";
            entryValues[availableDevices] = "*dwedge*";
            ++availableDevices;
        }
        
        entries[availableDevices] = "Camera (low volume only)";
        entryValues[availableDevices] = "*camera*";

        this.setEntries(entries);
        this.setEntryValues(entryValues);
    }

    /**
     * Name and address pair ordered by name only. Equal names keep their bonded-set order because
     * Collections.sort is stable.
     */
    private static class Scanner extends Pair<String, String> implements Comparable<Scanner>
    {
        Scanner(String name, String addr)
        {
            super(name, addr);
        }

        @Override
        public int compareTo(Scanner another)
        {
            return first.compareTo(another.first);
        }
    }
}
