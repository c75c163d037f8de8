/*
 * Keeps a Bluetooth barcode scanner connected in the background and turns its byte stream into
 * barcode broadcasts. Callers use the static startScanner, stopScanner and scannerChanged helpers,
 * which send intents to the service. onStartCommand compares the selected address with currDevice,
 * then either keeps the running Worker or stops it and starts a new one. The Worker thread loops
 * over connect, which opens an RFCOMM socket, calls read until the link drops, then closes the
 * socket and sleeps before the next try. Progress and errors go out as CONNECTION_LOG broadcasts,
 * and each parsed barcode goes out as an ordered BARCODE_SCANNED broadcast.
 */
package com.evnotro.android.common.barcode;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import com.evnotro.android.common.ByteMessage;
import com.evnotro.android.common.Util;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.ui.Common;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothService extends Service
{
    /**
     * Address of the selected scanner. The initial text matches no real selection, so a first
     * start command with a real address takes the stop-and-restart branch of onStartCommand.
     */
    String currDevice = "Not a valid scanner choice";
    /**
     * Current connection thread, or null when none is running. onStartCommand also treats a thread
     * that has finished as absent and starts a new one.
     */
    volatile Worker worker = null;
    
    /**
     * Thread that owns one device's socket for its whole life. It repeats connect attempts until
     * cancel clears alive or an exception ends run.
     */
    public static class Worker extends Thread
    {
        /**
         * Checked by the run and read loops and cleared by cancel from another thread, which is
         * why it is volatile.
         */
        volatile boolean alive = true;
        BluetoothDevice device = null;
        /**
         * Socket of the attempt in progress. connect creates it and nulls it in its finally block,
         * and cancel may close it from a helper thread.
         */
        BluetoothSocket socket = null;
        ScannerParser.Parser parser = null;
        final Context context;
        /**
         * When true, connect builds the socket through the reflective createRfcommSocket call on
         * channel 1 instead of the service-record lookup. connect flips it after a service
         * discovery failure.
         */
        boolean useDiscoveryWorkaround = false;

        NotificationManager notifMgr = null;

        public Worker(BluetoothDevice device_, ScannerParser.Parser parser_, Context context_)
        {
            context = context_;

            device = device_;
            parser = parser_;
            
            notifMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        
        /**
         * Stops the worker from any thread. Clearing alive ends the loops, interrupt wakes the
         * 10-second sleep in connect, and closing the socket unblocks a pending connect or read.
         * The close runs on a helper thread joined for at most one second, so a close that never
         * returns cannot hold the caller indefinitely.
         */
        public void cancel()
        {
            alive = false;
            interrupt();
            if (socket != null)
            {
                Thread cancelOp = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Read once: the worker clears the field when it leaves connect().
                            BluetoothSocket s = socket;
                            if (s != null)
                            {
                                s.close();
                                socket = null;
                            }
                        }
                        catch (IOException e)
                        {
                        }
                    }
                });
                cancelOp.start();
                try
                {
                    cancelOp.join(1000);
                }
                catch (InterruptedException e)
                {
                }
                if (cancelOp.isAlive())
                {
                    logEvent("Critical error - it appears there is a bug in your Bluetoooth implementation.  An operation is hanging and will not complete.  You can try disabling your bluetooth adapter or rebooting to clear this problem.");
                    
                    //rather than attempt to shutdown cleanly, just kill the process.  This thread
                    //is hung on a system call and the device is in a bad state anyway.  Just
                    //kill it, the user can try reenabling their bluetooth hardware or rebooting
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }

        /**
         * Calls connect repeatedly while alive; each call covers one connection or failed attempt
         * plus the pause after it. An InterruptedException, which cancel causes through interrupt
         * during the sleep, ends the thread quietly. An IOException escaping connect is logged and
         * also ends it.
         */
        @Override
        public void run()
        {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            try
            {
                // read from the connection
                int attemptCount = 0;
                boolean timeoutAttempts = Build.VERSION.SDK_INT <= 8;
                while (alive)
                {
                    boolean success = connect(uuid);
                    ++attemptCount;

                    //on Android 2.2 and below, connect attempts are limited
                    if (timeoutAttempts && (success || attemptCount >= 20))
                    {
                        logEvent("Too many connect attempts, stopping connect attempts, tap the scan button to restart the connect attempts.");

                        // Stopping the service also runs onDestroy, which cancels this worker
                        // through stopWorker.
                        alive = false;
                        stopScanner(context);
                    }
                }
            }
            catch (InterruptedException e)
            {
            }
            catch (IOException e)
            {
                logError(e);
            }
        }

        /**
         * Replaces notification id 1, the same id the service used for its foreground
         * notification, with a connected or searching version. It also broadcasts the state and
         * ticker text as CONNECTION_LOG, so an open ScannerNotifActivity updates its icon and log.
         */
        public void setState(boolean connected)
        {
            int icon;
            String ticker;
            String msg;
            if (connected)
            {
                icon = R.drawable.ic_stat_barcode_found;
                ticker = "Scanner connected";
                msg = "Connected to scanner";
            }
            else
            {
                icon = R.drawable.ic_stat_barcode_searching;
                ticker = "Scanner connection lost";
                msg = "Waiting for scanner...";
            }

            long when = System.currentTimeMillis();

            Intent notifIntent = new Intent(context, ScannerNotifActivity.class);
            notifIntent.setAction("com.evnotro.android.common.barcode.ScannerNotifyActivity.notify");
            notifIntent.putExtra("connected", connected);
            notifIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT with request code 0 makes the pending intent carry the latest
            // connected extra each time the state changes.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new NotificationCompat.Builder(context)
            .setContentIntent(contentIntent)
            .setContentTitle(ticker)
            .setContentText(msg)
            .setWhen(when)
            .setSmallIcon(icon)
            .build();
            // Ongoing and no-clear, so the user cannot swipe the status away while the worker
            // runs.
            notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            
            notifMgr.notify(1, notification);

            Intent broadcast = new Intent();
            broadcast.setAction("CONNECTION_LOG");
            broadcast.putExtra("connected", connected);
            broadcast.putExtra("msg", ticker);
            broadcast.setPackage(context.getPackageName());
            context.sendBroadcast(broadcast);
        }

        /**
         * Broadcasts only the exception message, with no connected extra. If the message is null,
         * the activity's receiver adds no row and leaves the state alone.
         */
        public void logError(Exception ee)
        {
            String msg = ee.getMessage();
            Intent intent = new Intent();
            intent.setAction("CONNECTION_LOG");
            intent.putExtra("msg", msg);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }

        public void logEvent(String msg)
        {
            Intent intent = new Intent();
            intent.setAction("CONNECTION_LOG");
            intent.putExtra("msg", msg);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }

        /**
         * Runs one connection attempt and returns whether the socket connected; on success the
         * call does not return until read ends. Each path that finds an adapter closes and clears
         * the socket in finally and then sleeps 10 seconds, so attempts are spaced out. cancel's
         * interrupt turns that sleep into an InterruptedException that ends run.
         */
        public boolean connect(UUID uuid) throws IOException, InterruptedException
        {
            boolean connected = false;
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null)
            {
                logEvent("Bluetooth adapter not available");
                // With no adapter, cancel clears alive so run's loop ends after this call. The
                // socket is null here, so cancel starts no close thread.
                cancel();
            }
            else
            {
                // Discovery is stopped before the socket is made, so it does not run alongside the
                // connect.
                if (adapter.isDiscovering())
                {
                    logEvent("Cancelling bluetooth discovery to enable connection");
                    adapter.cancelDiscovery();
                }

                if (!useDiscoveryWorkaround)
                {
                    socket = device.createRfcommSocketToServiceRecord(uuid);
                }
                else
                {
                    try
                    {
                        // Reflective lookup of a socket call that takes an RFCOMM channel number.
                        // Any reflection failure resets the flag, so the next attempt goes back to
                        // the standard method.
                        Method method = device.getClass().getMethod("createRfcommSocket", new Class[]
                        { int.class });
                        socket = (BluetoothSocket)method.invoke(device, 1);
                    }
                    catch (SecurityException e)
                    {
                        useDiscoveryWorkaround = false;
                    }
                    catch (NoSuchMethodException e)
                    {
                        useDiscoveryWorkaround = false;
                    }
                    catch (IllegalArgumentException e)
                    {
                        useDiscoveryWorkaround = false;
                    }
                    catch (IllegalAccessException e)
                    {
                        useDiscoveryWorkaround = false;
                    }
                    catch (InvocationTargetException e)
                    {
                        useDiscoveryWorkaround = false;
                    }

                    if (socket == null)
                    {
                        logEvent("Unable to get socket to bluetooth stack.");
                    }
                }
                try
                {
                    if (socket != null)
                    {
                        socket.connect();
                        // State is published only after connect succeeds; read then holds this
                        // thread until the link drops or alive clears.
                        setState(true);
                        connected = true;
                        read();
                    }
                }
                catch (IOException e)
                {
                    logError(e);
                    String msg = e.getMessage();
                    // Only this exact message toggles the method. With the flag false, the next
                    // attempt uses reflection; if that also fails with the same message it
                    // switches back, so attempts alternate between the two methods.
                    if (msg != null && msg.equals("Unable to start Service Discovery"))
                    {
                        useDiscoveryWorkaround = !useDiscoveryWorkaround;

                        if (useDiscoveryWorkaround)
                            logEvent("Problem connecting to scanner, attempting alternate connection method");
                        else
                            logEvent("Alternate connection method failed, reverting to standard method");
                    }
                }
                finally
                {
                    try
                    {
                        if (socket != null)
                            socket.close();
                    }
                    catch (IOException e)
                    {
                    }
                    // Cleared so that cancel, which reads this field, does not try to close a
                    // finished socket.
                    socket = null;
                }
                //avoid spinning on reconnect attempts
                sleep(10000);
            }

            return connected;
        }

        /**
         * Pulls bytes into one 8192-byte ByteMessage and, after each read, asks the parser for
         * barcodes until it returns null, so one chunk can yield several codes. The loop stops
         * when alive clears or after 100 reads in a row return zero bytes. Any non-empty read
         * resets the counter: 99 empty reads followed by one with data start the count again from
         * 0. The stream is closed and the disconnected state published whether the loop ends
         * normally or by an IOException.
         */
        public void read() throws IOException
        {
            if (socket != null)
            {
                InputStream stream = socket.getInputStream();
                ByteMessage msg = new ByteMessage(8192);
                try
                {
                    int emptyReadCount = 0;
                    while (alive && emptyReadCount < 100)
                    {
                        int readCount = msg.readFrom(stream);
                        if (readCount == 0)
                        {
                            ++emptyReadCount;
                        }
                        else
                        {
                            emptyReadCount = 0;
                        }

                        String code = parser.getBarcode(msg);
                        while (code != null)
                        {
                            processCode(context, code);
                            code = parser.getBarcode(msg);
                        }
                    }
                    if (emptyReadCount >= 100)
                        logEvent("Too many empty reads - reseting connection");
                }
                catch (IOException e)
                {
                    logError(e);
                }
                finally
                {
                    stream.close();
                    setState(false);
                }
            }
        }

        /**
         * Sends the code, with non-ASCII characters dropped, as an ordered BARCODE_SCANNED
         * broadcast limited to this package. The final receiver runs last with whatever result
         * code the other receivers left. The code starts at -1, so unless some receiver sets it to
         * 0 the user gets a warning; with no receivers at all it stays -1 and the warning shows.
         */
        public static void processCode(Context context, String code)
        {
            Intent intent = new Intent();
            intent.setAction("BARCODE_SCANNED");
            intent.putExtra("code", Util.dropNonAscii(code));
            intent.setPackage(context.getPackageName());
            context.sendOrderedBroadcast(intent, null, new BroadcastReceiver()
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

    /**
     * Starts the service only when shouldStartService accepts the selection. The empty, camera and
     * DataWedge values from ScannerDevicePreference are ignored here.
     */
    public static void startScanner(Context context, String scannerSelection)
    {
        if (shouldStartService(scannerSelection))
        {
            Intent intent = new Intent(context, BluetoothService.class);
            intent.putExtra("scannerSelection", scannerSelection);
            context.startService(intent);
        }
    }

    public static void stopScanner(Context context)
    {
        Intent intent = new Intent(context, BluetoothService.class);
        context.stopService(intent);
    }

    /**
     * Unlike startScanner, this always sends the command. Switching to a non-Bluetooth choice
     * therefore reaches onStartCommand, which stops the worker and lets startScan stop the
     * service.
     */
    public static void scannerChanged(Context context, String scannerSelection)
    {
        Intent intent = new Intent(context, BluetoothService.class);
        intent.putExtra("scannerSelection", scannerSelection);
        context.startService(intent);
    }
    
    /**
     * False for null, empty, "*camera*" or "*dwedge*"; every other string is treated as a device
     * address.
     */
    public static boolean shouldStartService(String currDevice)
    {
        return !(currDevice == null || currDevice.equals("") || currDevice.equals("*camera*") || currDevice.equals("*dwedge*"));
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
    }

    /**
     * Stopping the service cancels the worker and removes the foreground notification.
     */
    @Override
    public void onDestroy()
    {
        stopWorker();
        stopForeground(true);
    }
    
    /**
     * START_STICKY is returned when the selection is unchanged or startScan started a worker. A
     * null intent and startScan refusals stop the service with START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int result = START_NOT_STICKY; //NOT_STICKY means Android will not restart the service if the process dies
        if (intent == null)
        {
            //null means we were restarted by Android without parameters, so just stop
            stopSelf();
            result = START_NOT_STICKY;
        }
        else
        {
            String newDevice = intent.getStringExtra("scannerSelection");
            // A repeated command for the same address keeps the running worker. A null or
            // different address goes to the else branch; for example, a null extra sets currDevice
            // to null, and startScan then stops the service.
            if (newDevice != null && newDevice.equals(currDevice))
            {
                //if we're supposed to be running but we are not, let's try to recover and start
                if (worker == null || !worker.isAlive())
                    startScan(currDevice);
                result = START_STICKY;
            }
            else
            {
                //stop the worker and restart only if it's configuration data (device) changed
                stopWorker();
                currDevice = newDevice;
                result = startScan(currDevice);
            }
        }

        return result;
    }

    /**
     * Waits at most 500 ms for the thread to end after cancel, then drops the reference whether or
     * not it has finished.
     */
    private void stopWorker()
    {
        if (worker != null)
        {
            worker.cancel();
            try
            {
                worker.join(500);
            }
            catch (InterruptedException e)
            {
                //we are already shutting down, interruption is not relevent
            }
            worker = null;
        }
    }
    
    /**
     * Starts a worker only when four conditions hold: the selection is a device address, the
     * adapter exists, it is enabled, and ScannerParser supplies a parser for that device. In every
     * other case the service stops itself. The foreground notification is shown before the thread
     * starts, so setState later replaces it under the same id.
     */
    private int startScan(String currDevice)
    {
        int result = START_NOT_STICKY; //NOT_STICKY means Android will not restart the service if the process dies
        if (shouldStartService(currDevice))
        {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null)
            {
                stopSelf();
            }
            else if (!adapter.isEnabled())
            {
                stopSelf();
            }
            else
            {
                // The selection string is used directly as the remote device's address.
                BluetoothDevice dev = adapter.getRemoteDevice(currDevice);
                ScannerParser.ScannerDesc desc = ScannerParser.getDeviceSupport(dev);
                if (desc == null || desc.parser == null)
                {
                    stopSelf();
                }
                else
                {
                    ScannerParser.Parser parser = desc.parser;
                    showNotification();
                    startThread(dev, parser);
                    result = START_STICKY;
                }
            }
        }
        else
        {
            stopSelf();
        }

        return result;
    }

    /**
     * Puts the service in the foreground with an ongoing searching notification under id 1, which
     * the worker's setState later replaces.
     */
    private void showNotification()
    {
        long when = System.currentTimeMillis();
        Intent notifIntent = new Intent(this, ScannerNotifActivity.class);
        notifIntent.putExtra("connected", false);
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
        .setContentIntent(contentIntent)
        .setContentTitle("Scanner Service Started")
        .setContentText("Waiting for scanner...")
        .setWhen(when)
        .setSmallIcon(R.drawable.ic_stat_barcode_searching)
        .build();
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        startForeground(1, notification);
    }
    
    /**
     * The lowest thread priority keeps the blocking socket loop from competing with the UI thread.
     */
    private void startThread(BluetoothDevice dev, ScannerParser.Parser parser)
    {
        worker = new Worker(dev, parser, this);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }
}
