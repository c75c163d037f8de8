/*
 * Runs one account sync: onPerformSync fetches an auth token and the account's system record,
 * checks whether the app version changed since the last sync, then exchanges order changes with
 * the server and imports the reply. A single DtrSyncContext is passed through every step. Each
 * step records errors into it, and later steps run only while its failed flag is still false. The
 * server sync marker is kept in the account's user data and reused for incremental syncs unless a
 * full sync is requested or forced. At the end a status notification is either cleared or posted
 * with the collected messages.
 */
package com.evnotro.android.driver.comms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.OrderSync;
import com.evnotro.android.driver.model.UserData;
import com.evnotro.android.driver.ui.Common;
import com.evnotro.android.driver.ui.SyncErrorNotifyActivity;

import java.io.IOException;

import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Mutable state for one sync run, created per onPerformSync call and passed by reference to
     * OrderSync and NetworkUtil. failed is set by addMessage errors and stops later steps; partial
     * is set by addOrderMessage errors and only affects the final notification.
     */
    public static class DtrSyncContext {
        private final Context context;
        public Account me;
        public SyncResult syncResult;
        public boolean full;
        public ORDERSContentProvider.SystemData sys;
        public String authtoken;
        public boolean failed;
        public boolean partial;
        public long newOd;
        public long newDi;
        public long updatedOd;
        public long updatedDi;
        public long deletedOd;
        public long deletedDi;
        public long addedOrderId;
        public StringBuilder err_text;

        public DtrSyncContext(Context ctx, Account me, boolean full, SyncResult syncResult) {
            context = ctx;

            this.me = me;
            this.syncResult = syncResult;
            this.full = full;
            sys = null;
            authtoken = null;
            failed = false;
            partial = false;
            newOd = 0;
            newDi = 0;
            updatedOd = 0;
            updatedDi = 0;
            deletedOd = 0;
            deletedDi = 0;
            addedOrderId = -1;
            // Collects one line per message for the whole run; onPerformSync passes it to
            // SyncErrorNotifyActivity when the run fails or is partial.
            err_text = new StringBuilder(512);
        }

        public void addMessage(boolean isError, int msg) {
            addMessage(isError, msg, null);
        }

        /**
         * The OR sets failed only when isError is true and never clears it, so informational
         * messages still land in err_text without failing the run. Each call appends the resource
         * text, then json if not null, then a newline, giving one line per call.
         */
        public void addMessage(boolean isError, int msg, String json) {
            failed |= isError;
            err_text.append(context.getText(msg));
            if (json != null) {
                err_text.append(json);
            }
            err_text.append("\n");
        }

        public void addOrderMessage(boolean isError, long orderId,
                                    String product, int msg, String[] extra) {
            // Sets partial rather than failed, so an error on one order does not stop later steps
            // but still makes onPerformSync post the error notification. The line reads message
            // text, product, " - ", then extra joined with "; ".
            partial |= isError;
            err_text.append(context.getText(msg)).append(product).append(" - ");
            if (extra != null) {
                err_text.append(TextUtils.join("; ", extra));
            }
            err_text.append("\n");
        }
    }

    private final Context context;
    private final AccountManager mAccountManager;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
        mAccountManager = AccountManager.get(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras,
            String authority, ContentProviderClient provider,
            SyncResult syncResult) {

        // The "full" extra defaults to false, meaning an incremental sync from the stored marker.
        boolean full = extras.getBoolean("full", false);
        boolean hasPermission = Common.hasRequiredPerms(context);
        // Casts to the local provider object, so this adapter depends on the provider living in
        // the same process.
        ORDERSContentProvider cpc = (ORDERSContentProvider)provider.getLocalContentProvider();
        DtrSyncContext ctx = new DtrSyncContext(context, account, full, syncResult);

        // Order matters: checkForUpgrade dereferences ctx.sys, which is non-null whenever
        // getAuthAndSystem leaves failed false.
        getAuthAndSystem(ctx, mAccountManager, context);
        if (!ctx.failed) {
            checkForUpgrade(ctx);
        }
        // Without the required permissions no data is exchanged, but the run still reaches the
        // notification step and reports the permission message.
        if (!ctx.failed && hasPermission) {
            doSync(ctx, cpc);
        }

        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is 100 plus the system id, e.g. system id 3 gives 103, so a clean
        // run cancels the error notification an earlier run for the same system posted.
        if (!ctx.failed && !ctx.partial && hasPermission) {
            int update_msg = 100;
            if (ctx.sys != null) {
                update_msg += ctx.sys.id;
            }
            mgr.cancel(update_msg);
        } else {
            long when = System.currentTimeMillis();
            // The permission message takes precedence over collected sync errors, because a
            // missing permission skips doSync entirely.
            String msg = !hasPermission ? context.getString(R.string.sync_err_no_perm) : ctx.err_text.toString();

            Intent notifIntent = new Intent(context, SyncErrorNotifyActivity.class);
            notifIntent.putExtra("msg", msg);
            notifIntent.setAction("com.evnotro.android.driver.comms.SyncAdapter.SYNC_DETAIL");
            notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // With request code 0 and FLAG_UPDATE_CURRENT, each new notification replaces the
            // extras of the earlier pending intent, so the detail screen shows the latest run's
            // message.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification note = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_update_error)
                .setContentIntent(contentIntent)
                .setContentTitle(context.getText(R.string.partial_update_title))
                .setContentText(context.getText(R.string.partial_update_text))
                .setWhen(when).build();
            int update_msg = 100;
            if (ctx.sys != null) {
                update_msg += ctx.sys.id;
            }
            mgr.notify(update_msg, note);
        }
    }

    public static void getAuthAndSystem(DtrSyncContext ctx, AccountManager acctMgr, Context context) {
        try {
            // With notifyAuthFailure true, the account manager may raise its own notification if
            // credentials are needed; this call blocks the sync thread, and a null token is
            // treated as failure.
            ctx.authtoken = acctMgr.blockingGetAuthToken(ctx.me, "com.evnotro.android.dtrweb", true);
            if (ctx.authtoken == null) {
                ctx.syncResult.stats.numAuthExceptions++;
                ctx.addMessage(true, R.string.login_activity_unkfail);
                return;
            }
            ctx.sys = UserData.getSystem(context, ctx.me, false);
            // When no system record is found, the cached token is invalidated and fetched fresh,
            // then the lookup is retried once; a second null marks a database error and fails the
            // run.
            if (ctx.sys == null) {
                acctMgr.invalidateAuthToken("com.evnotro.android.dtrweb", ctx.authtoken);
                ctx.authtoken = acctMgr.blockingGetAuthToken(ctx.me, "com.evnotro.android.dtrweb", true);
                if (ctx.authtoken == null) {
                    ctx.syncResult.stats.numAuthExceptions++;
                    ctx.addMessage(true, R.string.login_activity_unkfail);
                    return;
                }
                ctx.sys = UserData.getSystem(context, ctx.me, false);
                if (ctx.sys == null) {
                    ctx.syncResult.databaseError = true;
                    ctx.addMessage(true, R.string.sync_err_no_sys);
                }
            }
        } catch (OperationCanceledException e) {
            ctx.syncResult.stats.numAuthExceptions++;
            ctx.addMessage(true, R.string.sync_err_cancel);
        } catch (AuthenticatorException e) {
            ctx.syncResult.stats.numAuthExceptions++;
            ctx.addMessage(true, R.string.sync_err_auth);
        } catch (IOException e) {
            ctx.syncResult.stats.numAuthExceptions++;
            ctx.addMessage(true, R.string.sync_err_io);
        }
    }

    private void checkForUpgrade(DtrSyncContext ctx) {
        // Stays -1 if the package lookup throws, which then counts as a version change.
        int ver = -1;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo app = pm.getPackageInfo(context.getPackageName(), 0);
            ver = app.versionCode;
        } catch (PackageManager.NameNotFoundException e) {} // shouldn't be possible...just ignore it.
        // A version mismatch forces a full sync: clearing checksum and set_driver_called and
        // setting full before doSync runs makes doSync skip the stored marker. These changes to
        // sys are written back only by UserData.setSystem inside doSync.
        if (ctx.sys.last_ver_sent != ver) {
            // If an upgrade occurred, re-send driver-called and re-download all data
            ctx.addMessage(false, R.string.sync_phone_upgrade);
            ctx.sys.set_driver_called = false;
            ctx.sys.checksum = null;
            ctx.full = true;
            ctx.sys.last_ver_sent = ver;
        }
    }


    private void doSync(DtrSyncContext ctx, ORDERSContentProvider provider) {
        OrderSync.OutboundChanges og = null;
        OrderSync.InboundChanges ig = null;
        String last_sync = null;

        // On a full sync last_sync stays null, so no marker is passed to the server call.
        if (!ctx.full) {
            last_sync = getServerSyncMarker(ctx.me);
        }
        try {
            og = OrderSync.getChanges(context, ctx, provider);
            ig = NetworkUtil.syncOrders(context, ctx, last_sync, og);
            // A null inbound result skips the import and leaves the stored marker unchanged;
            // changesDone is still told whether inbound data arrived.
            if (ig != null) {
                last_sync = OrderSync.importChanges(context, ctx, provider, ig);
                // The marker returned by importChanges is saved in the account for the next
                // incremental run and copied into sys.checkpoint before sys is persisted below.
                setServerSyncMarker(ctx.me, last_sync);
                ctx.sys.checkpoint = last_sync;
            }
            OrderSync.changesDone(context, ctx, provider, og, ig != null);
            // Reached only when no exception occurred, so the version and flags changed by
            // checkForUpgrade are kept only after a sync that gets this far.
            UserData.setSystem(context, ctx.sys);
        } catch (OperationCanceledException e) {
            ctx.syncResult.stats.numAuthExceptions++;
            ctx.addMessage(true, R.string.sync_err_cancel);
        } catch (AuthenticatorException e) {
            ctx.syncResult.stats.numAuthExceptions++;
            ctx.addMessage(true, R.string.sync_err_auth);
        } catch (AuthenticationException e) {
            ctx.syncResult.stats.numAuthExceptions++;
            ctx.addMessage(true, R.string.sync_err_auth);
        } catch (IOException e) {
            DtrError.report_error("Performing sync", e);
            ctx.syncResult.stats.numAuthExceptions++;
            ctx.addMessage(true, R.string.sync_err_io);
        } catch (RemoteMessage.MalformedJsonException e) {
            DtrError.report_error("Performing sync", e);
            ctx.syncResult.stats.numParseExceptions++;
            ctx.addMessage(true, R.string.sync_err_json);
        } catch (RemoteException e) {
            DtrError.report_error("Performing sync", e);
            ctx.addMessage(true, R.string.sync_err_internal);
        } catch (ParseException e) {
            DtrError.report_error("Performing sync", e);
            ctx.syncResult.stats.numParseExceptions++;
            ctx.addMessage(true, R.string.sync_err_json);
        } catch (JSONException e) {
            DtrError.report_error("Performing sync", e);
            ctx.syncResult.stats.numParseExceptions++;
            ctx.addMessage(true, R.string.sync_err_json);
        } catch (OperationApplicationException e) {
            DtrError.report_error("Performing sync", e);
            ctx.addMessage(true, R.string.sync_err_internal);
        } catch (NetworkUtil.SyncError e) {
            // SyncError and NetError carry a server or network message that is appended after the
            // resource text.
            ctx.syncResult.stats.numIoExceptions++;
            ctx.addMessage(true, R.string.sync_err_dtrerr, e.getMessage());
        } catch (NetworkUtil.NetError e) {
            ctx.syncResult.stats.numIoExceptions++;
            ctx.addMessage(true, R.string.sync_err_net, e.getMessage());
        } finally {
            // Runs on success and on every caught failure, so the change payloads built for this
            // run are deleted and not carried into a later run.
            if (ig != null && ig.changes != null) ig.changes.delete();
            if (og != null && og.changes != null) og.changes.delete();
        }
    }

    private String getServerSyncMarker(Account account) {
        // Returns the marker saved by setServerSyncMarker for this account, or null if none was
        // stored.
        return mAccountManager.getUserData(account, "com.evnotro.android.driver.marker");
    }

    private void setServerSyncMarker(Account account, String marker) {
        mAccountManager.setUserData(account, "com.evnotro.android.driver.marker", marker);
    }
}
