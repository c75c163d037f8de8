/*
 * Shows a titled warning in the shared stop-action warning layout, with the fixed
 * dialog_stop_action_reqex_desc text and a single button that only dismisses it.
 */
package com.evnotro.android.driver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.evnotro.android.driver.R;

public class StopActionRequireExDialogFragment extends DialogFragment
{
    /**
     * Takes no arguments, so the dialog carries no state across recreation.
     */
    public static StopActionRequireExDialogFragment newInstance()
    { 
        return new StopActionRequireExDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent because AlertDialog hosts it through setView.
        View view = inflater.inflate(R.layout.dialog_stop_action_warn, null);

        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).setTitle(
                getString(R.string.dialog_stop_action_reqex_title)).setPositiveButton(
                getString(R.string.dialog_stop_action_reqex_btnok),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,
                                    int whichButton)
                            {
                                dismiss();
                            }
                        }).create();
        
        // The text is filled in after create(); the dialog holds this same view object, so the
        // text still shows.
        TextView desc = (TextView) view.findViewById(R.id.stopactionwarndesc);
        String descCause = activity.getString(R.string.dialog_stop_action_reqex_desc);       
        desc.setText(descCause);
        
        return dialog;
    }
}
