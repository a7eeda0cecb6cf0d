package com.fennelin.lima.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import com.limatechnology.lima.android.R;

/**
 * Static helpers building dialogs and inputs for entering node names.
 */
public class DialogHelper {

	/**
	 * Builds a dialog with an embedded name input box.
	 * @param initialText The initial text to fill in the edit text
	 * @param titleRes The string resource id of the title
	 * @param positiveButtonRes The string resource id for the positive action text
	 * @param positive Click handler for the positive button, usually the action button
	 * @param negative Click handler for the negative button, usually the cancel button
	 * @return An AlertDialog built with the passed parameters
	 */
	public static AlertDialog buildNameDialog(Context context, EditText editText, final String initialText,
			@DrawableRes int iconRes, @StringRes int titleRes, @StringRes int positiveButtonRes, final DialogInterface.OnClickListener positive,
			DialogInterface.OnClickListener negative) {
		final AlertDialog dialog =
			new AlertDialog.Builder(context).setIcon(iconRes).setTitle(titleRes).setView(editText)
				.setPositiveButton(positiveButtonRes, positive).setNegativeButton(R.string.cancel_button, negative)
				.create();

		// Sets the view again with side padding from add_folder_padding_side on left and right and
		// none on top or bottom.
		dialog.setView(editText, context.getResources().getDimensionPixelSize(R.dimen.add_folder_padding_side), 0, context.getResources().getDimensionPixelSize(R.dimen.add_folder_padding_side), 0);
		// The initial text is applied after the dialog is created.
		editText.setText(initialText);

		return dialog;
	}

	/**
	 * Creates an edit text for name input, with a set of filters preset for creating valid node names.
	 * @return An EditText for node name input
	 */
	@NonNull
	public static EditText createNameInput(Context context, boolean validSlashCheck) {
		EditText editText = new EditText(context);
		// Array size must match the slots filled below. The third slot is only filled when
		// validSlashCheck is true, and setFilters receives the whole array.
		InputFilter[] inputFilters = new InputFilter[validSlashCheck ? 3 : 2];
		//Limit the name length
		inputFilters[0] = new InputFilter.LengthFilter(100);
		//Block special characters
		inputFilters[1] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				StringBuilder filtered = new StringBuilder();
				boolean changed = false;
				for (int i = start; i < end; i++) {
					if("?:\"*|/\\<>\n\t".indexOf(source.charAt(i)) > -1) {
						changed = true;
					} else {
						filtered.append(source.charAt(i));
					}
				}
				// Returning null keeps the input as typed.
				return changed ? filtered.toString() : null;
			}
		};

		//Add an extra filter that accepts all input
		if(validSlashCheck) {
			inputFilters[2] = new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					return null;
				}
			};
		}

		//Apply the filters
		editText.setFilters(inputFilters);
		return editText;
	}
}
