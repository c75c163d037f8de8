/*
 * Shows one of two cause texts, chosen by the isshort argument, followed by a common action text.
 * The positive button hands control to the current UpdateFragment's continueDepartAfterShortage,
 * while the neutral button only dismisses.
 */
package com.evnotro.android.driver.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evnotro.android.driver.R;

public class StopActionWarnDialogFragment extends DialogFragment
{
    private boolean isShort;

    /**
     * The flag goes into the arguments bundle, so it survives recreation and is read back in
     * onCreateDialog.
     */
    public static StopActionWarnDialogFragment newInstance(boolean isShort)
    {
        StopActionWarnDialogFragment frag = new StopActionWarnDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("isshort", isShort);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final OrderActivity activity = (OrderActivity) getActivity();

        isShort = getArguments().getBoolean("isshort");

        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_stop_action_warn, null);

        TextView desc = (TextView) view.findViewById(R.id.stopactionwarndesc);
        // true selects the warnshort description and false the warnover one.
        String descCause = activity.getString(isShort ? R.string.dialog_stop_action_warnshort_desc :
            R.string.dialog_stop_action_warnover_desc);

        String descAct = activity.getString(R.string.dialog_stop_action_warn_desc);

        // The cause text and the action text are joined by a single space.
        desc.setText(String.format("%s %s", descCause, descAct));

        return new AlertDialog.Builder(activity).setView(view).setTitle(
                getString(R.string.dialog_stop_action_warn_title)).setPositiveButton(
                getString(R.string.dialog_stop_action_warn_btnok),
                new DialogInterface.OnClickListener()
                {
                    // activity.currFragment must be an UpdateFragment when this is pressed,
                    // because of the cast.
                    public void onClick(DialogInterface dialog,
                            int whichButton)
                    {
                        ((UpdateFragment) activity.currFragment).
                                continueDepartAfterShortage();
                    }
                }).setNeutralButton(R.string.dialog_stop_action_warn_btncancel,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dismiss();
                    }
                }).create();
    }
}
