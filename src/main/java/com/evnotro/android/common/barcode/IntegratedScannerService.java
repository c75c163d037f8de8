/*
 * Handles DataWedge integrated scanners. It detects them by the presence of the DataWedge
 * autoimport folder, installs the app's bundled profile there, and relays each scan intent as the
 * same ordered BARCODE_SCANNED broadcast the Bluetooth service uses. configIntegratedScanner is
 * the setup entry point, and onHandleIntent runs on the IntentService worker thread for each
 * delivered intent.
 */
package com.evnotro.android.common.barcode;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.ui.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class supports hardware integrated scanners.  Currently, it only support DataWedge.
 */
public class IntegratedScannerService extends IntentService
{

    public IntegratedScannerService()
    {
        super("IntegratedScannerService");
    }
    
    public IntegratedScannerService(String name)
    {
        super(name);
    }

    /**
     * Currently the same check as hasDataWedge.
     */
    public static boolean hasIntegratedScanner()
    {
        return hasDataWedge();
    }
    
    public static boolean hasDataWedge()
    {
        // Detection rests only on this path existing on the device.
        File scannerConfigIntegration = new File("/enterprise/device/settings/datawedge/autoimport");
        
        return scannerConfigIntegration.exists();
    }
    
    public static void configIntegratedScanner(Context context)
    {
        if (hasIntegratedScanner())
        {
            if (hasDataWedge())
            {
                copyDataWedgeProfile(context);
            }
        }
    }

    /**
     * Copies the raw profile resource under a temporary name first. It renames the file to the
     * final name only after it is fully written and its permissions are opened to all users. Any
     * failure is reported through DtrError and not thrown to the caller.
     */
    public static void copyDataWedgeProfile(Context context)
    {
        InputStream profileIn = null;

        try
        {
            profileIn = context.getResources().openRawResource(R.raw.dwprofile_datatracfordrivers);
            File tempProfile = new File("/enterprise/device/settings/datawedge/autoimport", "_EvnotroForDrivers.profile");
            File profileOut = new File("/enterprise/device/settings/datawedge/autoimport", "dwprofile_EvnotroForDrivers.db");
            
            // Leftovers from an earlier copy are removed; a failed delete is ignored.
            tempProfile.delete();
            profileOut.delete();
            
            OutputStream profileOutStream = new FileOutputStream(tempProfile);
            try
            {
                byte [] buff = new byte[4096];
                int readLen;
                while ((readLen = profileIn.read(buff)) != -1)
                {
                    profileOutStream.write(buff, 0, readLen);
                }
                profileOutStream.flush();
            }
            finally
            {
                profileOutStream.close();
            }
            
            // The false ownerOnly argument grants read, write and execute to everyone, not just
            // this app.
            tempProfile.setReadable(true, false);
            tempProfile.setWritable(true, false);
            tempProfile.setExecutable(true, false);
            tempProfile.renameTo(profileOut);
        }
        catch (Exception e)
        {
            DtrError.report_error("Copying datawedge profile", e);
        }
        finally
        {
            try
            {
                if (profileIn != null)
                    profileIn.close();
            }
            catch (Exception e)
            {
                DtrError.report_error("Copying datawedge profile", e);
            }
        }
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action = intent.getAction();
        
        // Intents with any other action are ignored.
        if ("com.evnotro.android.driver.RECVR".equals(action))
        {
            // Unlike BluetoothService.processCode, the text is forwarded without dropping
            // non-ASCII characters. The final receiver warns unless some receiver set the result
            // code to 0.
            String barcode = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
            Intent newInt = new Intent();
            newInt.setAction("BARCODE_SCANNED");
            newInt.putExtra("code", barcode);
            newInt.setPackage(getPackageName());
            sendOrderedBroadcast(newInt, null, new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (getResultCode() != 0)
                    {
                        Common.notifyWarning(context, context.getString(R.string.barcode_no_one_recieved), 1);
                    }
                }
            }, null, -1, null, null);
        }
    }
}
