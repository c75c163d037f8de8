/*
 * Shows a yes/no dialog whose message and button labels are resource ids held in its arguments. It
 * acts on the answer in confirmClick according to the exact class of activity.currFragment. For a
 * SignFragment, a yes or a cancel clears the signature. For an UpdateFragment, the outcome depends
 * on that fragment's confirmQuestion and askRmaNext values.
 */
package com.evnotro.android.driver.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.UpdatableOrder;

public class SimpleConfirmDialogFragment extends DialogFragment
{
	OrderActivity activity;
	SignFragment signFragment;
	AlertDialog dialog;

	/**
	 * Takes the message, the no label and the yes label, in that order. They are kept in the
	 * arguments bundle so onCreateDialog can rebuild the dialog.
	 */
	public static SimpleConfirmDialogFragment newInstance(int mesg, int keyNo, int keyYes)
	{
		SimpleConfirmDialogFragment frag = new SimpleConfirmDialogFragment();
		Bundle args = new Bundle();
		args.putInt("msg", mesg);
		args.putInt("no", keyNo);
		args.putInt("yes", keyYes);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		activity = (OrderActivity) getActivity();

		Bundle args = getArguments();
		int mesg = args.getInt("msg");
		int keyNo = args.getInt("no");
		int keyYes = args.getInt("yes");

		dialog = new AlertDialog.Builder(activity)
				.setMessage(getString(mesg))
				.setCancelable(true)
				.setPositiveButton(getString(keyYes),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								confirmClick(true);
								dismiss();
							}
						})
				.setNegativeButton(getString(keyNo),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								confirmClick(false);
								dismiss();
							}
						}).create();

		return dialog;
	}
	
  /**
   * Cancelling without pressing a button clears a current SignFragment's signature, the same as
   * yes.
   */
  public void onCancel(DialogInterface dialog)
  {
    super.onCancel(dialog);

    if(activity.currFragment.getClass().equals(SignFragment.class))
    {
      signFragment = (SignFragment)activity.currFragment;
      signFragment.resetView();
    }

    dismiss();
  }
	
	public void confirmClick(boolean positive)
	{
		// getClass().equals matches only the exact class, not subclasses.
		if(activity.currFragment.getClass().equals(SignFragment.class))
		{
		  SignFragment currentFrag = (SignFragment)activity.currFragment;
		
		  if(positive)
		     currentFrag.resetView();
		}
		
		if(activity.currFragment.getClass().equals(UpdateFragment.class))
		{
			int confirmQuestion = ((UpdateFragment) activity.currFragment).confirmQuestion;
			int askRmaNext = ((UpdateFragment) activity.currFragment).askRmaNext;
			
			// Question 20 acts only on yes, and only when the order passes its loading check; it
			// then sends the load-done update and relabels the Done button.
			if(confirmQuestion == 20)
			{
				UpdatableOrder currOrder = activity.orderUpdate.order;
				
				if(currOrder.isAmazonScLoading())
				{
					if(positive)
					{
						currOrder.sendAmazonScLoadDone(activity);
						
						((UpdateFragment) activity.currFragment).setDoneButtonText(R.string.done_label);
					}
				}
			}
			else if(confirmQuestion == 21)
			{
				// For question 21, yes opens RMA entry. No continues according to askRmaNext: 10
				// asks for a signature, 11 updates the order and departs, and any other value does
				// nothing.
				if(positive)
					activity.changeFragment(OrderActivity.ENTER_RMA_FRAGMENT);
				else
				{
					switch(askRmaNext)
					{
						case 10:
							((UpdateFragment) activity.currFragment).getSignature();
							break;
					
						case 11:
							activity.orderUpdate.updateOrderAndDepart();
							break;
					}
				}
			}
		}
	}
}
