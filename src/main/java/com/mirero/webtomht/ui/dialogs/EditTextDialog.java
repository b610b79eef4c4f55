/*
 * Lets the user type or edit one text value, optionally prefilled with an original value, and
 * returns it with a request code and item id. onCreateDialog fills the field and hint from the
 * arguments and registers the dialog as its own text watcher, which clears any shown error and
 * toggles the clear button as the text changes. onResume takes over the positive button so onClick
 * can validate before closing: blank input shows an error, a target fragment implementing
 * EditTextDialogListener may reject the value with its own message, and otherwise the listener
 * receives the result and the dialog dismisses. onDismiss unregisters the watcher.
 */
package com.mirero.webtomht.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mirero.webtomht.R;

public class EditTextDialog extends DialogFragment implements View.OnClickListener, TextWatcher {

    private int mItemId;
    /**
     * Null when no original text was supplied; it is passed back unchanged with the result.
     */
    private String mOriginalText;

    //Dialog text view
    private TextInputEditText mNameTextView;
    private TextInputLayout mTextInputLayout;
    private View       mClearButton;

    private static final String ARG_REQUEST_ID             = "arg_request_id";
    private static final String ARG_POSITIVE_BUTTON_LABEL  = "arg_positive_button_label";
    private static final String ARG_DIALOG_TITLE           = "arg_dialog_title";
    private static final String ARG_ORIGINAL_TEXT_VALUE    = "arg_original_text";
    private static final String ARG_ITEM_ID                = "arg_item_id";
    private static final String ARG_EDIT_HINT              = "arg_edit_hint";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_text_value, null);

        mNameTextView = view.findViewById(R.id.dialog_create_edit_folder_name);
        mTextInputLayout = view.findViewById(R.id.text_input_layout);

        if (args != null) {
            mOriginalText = args.getString(ARG_ORIGINAL_TEXT_VALUE, null);
            mItemId = args.getInt(ARG_ITEM_ID);

            ((TextView) view.findViewById(R.id.dialog_text_current_value)).setText(args.getString(ARG_ORIGINAL_TEXT_VALUE));
            mTextInputLayout.setHint(args.getString(ARG_EDIT_HINT));

            if (mOriginalText != null) {
                mNameTextView.setText(mOriginalText);
                // Puts the cursor after the prefilled text so the user can keep typing at its end.
                mNameTextView.setSelection(mNameTextView.getText().length());
            }
        }

        // Registered after the prefill, so setting the original text does not run onTextChanged,
        // which uses mClearButton before setClearButton has assigned it.
        mNameTextView.addTextChangedListener(this);
        setClearButton(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String dialogTitle = args != null ? args.getString(ARG_DIALOG_TITLE) : "";
        String positiveButtonName = args != null ? args.getString(ARG_POSITIVE_BUTTON_LABEL) : getString(R.string.ok);

        return builder.setView(view)
                .setTitle(dialogTitle)
                .setPositiveButton(positiveButtonName, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Initial visibility follows the prefilled text; clearing sets an empty string, which through
     * onTextChanged hides the button again.
     */
    private void setClearButton(View view) {
        mClearButton = view.findViewById(R.id.dialog_text_clear);
        mClearButton.setOnClickListener(v -> mNameTextView.setText(""));
        if (mNameTextView.getText().length() == 0) {
            mClearButton.setVisibility(View.GONE);
        } else {
            mClearButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // Together with the visible soft input mode this opens the keyboard on the input field
            // when the dialog appears.
            mTextInputLayout.requestFocus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final AlertDialog dialog = (AlertDialog) getDialog();
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        // Attaching the click handler to the button itself keeps the dialog open when validation
        // fails, rather than closing on every press.
        if(positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // For example input of three spaces counts as empty and shows the blank-name error,
        // leaving the dialog open.
        String userInput = mNameTextView.getText().toString();
        if (isEmpty(userInput)) {
            showError(getString(R.string.name_cant_be_blank));
        } else {
            int reqCode = getArguments().getInt(ARG_REQUEST_ID);
            // Only the target-fragment path asks getErrorMessage; a non-null message is shown and
            // the dialog stays open. Without such a target the activity must implement
            // EditTextDialogListener and receives the input unchecked.
            if (getTargetFragment() != null && getTargetFragment() instanceof EditTextDialogListener) {
                String errorMessage = ((EditTextDialogListener) getTargetFragment()).getErrorMessage(userInput);
                if (errorMessage != null) {
                    showError(errorMessage);
                } else {
                    ((EditTextDialogListener) getTargetFragment()).onDialogActionSubmitted(reqCode, userInput, mOriginalText, mItemId);
                    dismiss();
                }
            } else {
                ((EditTextDialogListener) getActivity()).onDialogActionSubmitted(reqCode, userInput, mOriginalText, mItemId);
                dismiss();
            }
        }
    }

    private void showError(String error) {
        if (mTextInputLayout != null) {
            mTextInputLayout.setError(error);
        }
    }

    /**
     * Only space characters are removed, so "a b" is not empty while a string of tabs is; text
     * must be non-null.
     */
    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text.replace(" ", ""));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The view may not exist if the dialog was dismissed before onCreateDialog built it.
        if (mNameTextView != null) {
            mNameTextView.removeTextChangedListener(this);
        }
    }

    /**
     * requestCode, originalText and itemId come back unchanged in onDialogActionSubmitted.
     */
    public static EditTextDialog newInstance(int requestCode, String originalText,
                                             String title, String positiveButtonLabel, String hint, int itemId) {
        Bundle args = new Bundle();

        args.putInt(ARG_REQUEST_ID, requestCode);
        args.putString(ARG_DIALOG_TITLE, title);
        args.putString(ARG_POSITIVE_BUTTON_LABEL, positiveButtonLabel);
        args.putString(ARG_EDIT_HINT, hint);
        args.putString(ARG_ORIGINAL_TEXT_VALUE, originalText);
        args.putInt(ARG_ITEM_ID, itemId);

        EditTextDialog fragment = new EditTextDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //NOP
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Passing null clears the error, so any error disappears as soon as the user edits the
        // text.
        showError(null);
        mClearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void afterTextChanged(Editable s) {
       //NOP
    }

    public interface EditTextDialogListener {
        String getErrorMessage(String s);

        /**
         * newName is the raw field text, including any leading or trailing spaces.
         */
        void onDialogActionSubmitted(int reqCode, String newName, String originalText, int itemId);
    }

}
