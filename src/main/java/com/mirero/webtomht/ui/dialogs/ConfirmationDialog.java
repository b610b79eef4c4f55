/*
 * Asks the user to confirm one action, with title, message and positive-button label supplied
 * through newInstance arguments. onCreateDialog reads the request id and item id back from those
 * arguments. onResume replaces the positive button's click handling, so a click hands both ids to
 * the host activity through ConfirmationDialogListener and then dismisses; the cancel button just
 * closes the dialog.
 */
package com.mirero.webtomht.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.mirero.webtomht.R;

public class ConfirmationDialog extends DialogFragment implements View.OnClickListener {

    private int mItemId;
    /**
     * Lets the host tell apart several confirmations that share one callback.
     */
    private int mRequestId;
    private String mText;

    private static final String ARG_REQUEST_ID = "arg_request_id";
    private static final String ARG_POSITIVE_BUTTON_LABEL = "arg_positive_button_label";
    private static final String ARG_DIALOG_TITLE = "arg_dialog_title";
    private static final String ARG_DIALOG_TEXT = "arg_dialog_text";
    private static final String ARG_ITEM_ID = "arg_item_id";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_confirmation, null);

        if (args != null) {
            mItemId = args.getInt(ARG_ITEM_ID);
            mRequestId = getArguments().getInt(ARG_REQUEST_ID);
            mText = getArguments().getString(ARG_DIALOG_TEXT);
        }

        ((TextView) view.findViewById(R.id.dialog_confirmation_text)).setText(mText);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // With no arguments the title is empty and the positive button falls back to the ok
        // string.
        String dialogTitle = args != null ? args.getString(ARG_DIALOG_TITLE) : "";
        String positiveButtonName = args != null ? args.getString(ARG_POSITIVE_BUTTON_LABEL) : getString(R.string.ok);

        // The positive button gets no listener here; onResume attaches this class as its click
        // handler, since AlertDialog creates its buttons only once the dialog is shown.
        return builder.setView(view)
                .setTitle(dialogTitle)
                .setPositiveButton(positiveButtonName, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final AlertDialog dialog = (AlertDialog) getDialog();
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        // getButton returns null while the dialog's buttons are not yet built, so the handler is
        // only attached once they exist.
        if(positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }
    }

    /**
     * The host activity must implement ConfirmationDialogListener, since the activity is cast to
     * it before the ids are reported.
     */
    @Override
    public void onClick(View v) {
        ((ConfirmationDialogListener) getActivity()).onConfirmationActionSubmitted(mRequestId, mItemId);
        dismiss();
    }

    /**
     * requestCode and itemId are passed back unchanged to onConfirmationActionSubmitted.
     */
    public static ConfirmationDialog newInstance(int requestCode,
                                                 String title, String text, String positiveButtonLabel, int itemId) {
        Bundle args = new Bundle();

        args.putInt(ARG_REQUEST_ID, requestCode);
        args.putString(ARG_DIALOG_TITLE, title);
        args.putString(ARG_DIALOG_TEXT, text);
        args.putString(ARG_POSITIVE_BUTTON_LABEL, positiveButtonLabel);
        args.putInt(ARG_ITEM_ID, itemId);

        ConfirmationDialog fragment = new ConfirmationDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public interface ConfirmationDialogListener {
        String getErrorMessage(String s);

        void onConfirmationActionSubmitted(int reqCode, int itemId);
    }
}
