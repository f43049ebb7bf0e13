/*
 * Shows an AlertDialog whose title, message and two button labels are string resource ids kept in
 * the fragment arguments, so they survive recreation. The fragment handles its own buttons and
 * forwards each press to a Listener chosen at click time: the target fragment when one is set,
 * otherwise the hosting activity. Whichever is chosen must implement Listener, or the cast throws
 * ClassCastException.
 */
package com.at.ewalk.commons.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Asks the user to confirm an action; the button pressed is told to the listener: the target
 * fragment when one is given, else the activity.
 */
public class ConfirmationDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	public interface Listener {
		void onPositiveButtonClick(ConfirmationDialogFragment dialog);

		void onNegativeButtonClick(ConfirmationDialogFragment dialog);

		void onNeutralButtonClick(ConfirmationDialogFragment dialog);
	}

	/** The listener is the target fragment, else the activity, which must then be a Listener. */
	public static ConfirmationDialogFragment newInstance(FragmentActivity activity, Fragment targetFragment, int titleId,
			int messageId, int positiveId, int negativeId) {
		ConfirmationDialogFragment dialog = new ConfirmationDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("title", titleId);
		arguments.putInt("message", messageId);
		arguments.putInt("positive", positiveId);
		arguments.putInt("negative", negativeId);
		dialog.setArguments(arguments);
		if (targetFragment != null) {
			// The fragment manager keeps the target fragment across recreation, which lets onClick
			// still find it later.
			dialog.setTargetFragment(targetFragment, 0);
		}
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = requireArguments();
		// No neutral button is set, so presses from this dialog reach onClick as BUTTON_POSITIVE
		// or BUTTON_NEGATIVE.
		return new AlertDialog.Builder(requireContext())
				.setTitle(arguments.getInt("title"))
				.setMessage(arguments.getInt("message"))
				.setPositiveButton(arguments.getInt("positive"), this)
				.setNegativeButton(arguments.getInt("negative"), this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The listener is resolved on each click rather than stored, because after recreation both
		// the fragment and the activity are new instances.
		Listener listener = (Listener) (getTargetFragment() != null ? getTargetFragment() : getActivity());
		if (which == DialogInterface.BUTTON_POSITIVE) {
			listener.onPositiveButtonClick(this);
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			listener.onNegativeButtonClick(this);
		} else {
			listener.onNeutralButtonClick(this);
		}
	}
}
