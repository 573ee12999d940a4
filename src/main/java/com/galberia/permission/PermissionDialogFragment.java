/*
 * Shows a permission prompt built by newInstance, which packs the label, description, button
 * texts, icon resource and a settings-mode flag into the fragment arguments; initializeView reads
 * them back once the view exists. The positive button calls the listener's settings or allow
 * action according to the flag, and the negative button calls its cancel action. Both buttons do
 * nothing until setPermissionListener is called. The listener is a plain field rather than an
 * argument, so a fragment the framework recreates has none until one is set again.
 */
package com.galberia.permission;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galberia.R;

public class PermissionDialogFragment extends DialogFragment {

    /**
     * These keys are shared by newInstance and initializeView; renaming one side alone leaves the
     * view reading null or 0.
     */
    protected static String keyLabel = "label";
    protected static String keyDescription = "description";
    protected static String keyPositiveButton = "positiveButton";
    protected static String keyNegativeButton = "negativeButton";
    protected static String keyBackgroundResource = "backgroundResource";
    protected static String keySettingsAction = "settingsAction";
    protected Button btnAllow;
    protected Button btnDeny;
    protected ImageView permissionIcon;
    protected TextView permissionDescriptionTextView;
    protected TextView permissionLabelTextView;
    protected PermissionActionListener permissionActionListener;

    /**
     * Values go into arguments rather than fields so they survive when the framework recreates the
     * fragment.
     */
    public static PermissionDialogFragment newInstance(String label,
                                                       String description, String positiveButton, String negativeButton,
                                                       int backgroundResource, boolean settingsButtonAction) {
        PermissionDialogFragment fragment = new PermissionDialogFragment();
        Bundle args = new Bundle();
        args.putString(keyLabel, label);
        args.putString(keyDescription, description);
        args.putString(keyPositiveButton, positiveButton);
        args.putString(keyNegativeButton, negativeButton);
        args.putInt(keyBackgroundResource, backgroundResource);
        args.putBoolean(keySettingsAction, settingsButtonAction);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPermissionListener(PermissionActionListener permissionListener) {
        this.permissionActionListener = permissionListener;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.permission_dialog_layout, container);
        // requestFeature has to precede setting the dialog content, which DialogFragment does
        // after onCreateView, so the call belongs here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeView(view);
    }

    /**
     * This allow to initialize all necessary view component
     *
     * @param view
     */
    protected void initializeView(View view) {
        permissionLabelTextView = view.findViewById(R.id.txt_label_permission);
        permissionDescriptionTextView = view.findViewById(R.id.txt_description_permission);
        // getArguments() is non-null only for fragments made through newInstance.
        permissionDescriptionTextView.setText(getArguments().getString(
                keyDescription));
        permissionLabelTextView.setText(getArguments().getString(keyLabel));
        permissionIcon = view.findViewById(R.id.img_permission_icon);
        btnAllow = view.findViewById(R.id.btn_ok);
        btnDeny = view.findViewById(R.id.btn_cancel);
        btnAllow.setText(getArguments().getString(keyPositiveButton));
        btnDeny.setText(getArguments().getString(keyNegativeButton));
        // The icon is applied as a background from the resource id passed to newInstance.
        permissionIcon.setBackgroundResource(getArguments().getInt(
                keyBackgroundResource));

        btnAllow.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (permissionActionListener != null) {
                    // In settings mode the dialog closes only if it is cancelable. DeviceIdManager
                    // makes it non-cancelable, so it stays open while the user is in settings, and
                    // DeviceIdManager.onResume dismisses it through loadAppComponent once the
                    // permission is granted.
                    if (getArguments().getBoolean(keySettingsAction)) {
                        permissionActionListener.onSettingsButtonAction();
                        if (isCancelable()) {
                            dismissAllowingStateLoss();
                        }
                    }else{
                        permissionActionListener.onAllowButtonAction();
                        // In allow mode the dialog always closes after the listener runs;
                        // DeviceIdManager then requests the permission again.
                        dismissAllowingStateLoss();
                    }
                }
            }
        });

        btnDeny.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Without a listener the tap is ignored and the dialog stays open.
                if (permissionActionListener != null) {
                    permissionActionListener.onCancelButtonAction();
                    dismissAllowingStateLoss();
                }
            }
        });

    }

    /* (non-Javadoc)
     * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
     */
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal of the dialog, including one not started by the buttons, ends in
        // dismissAllowingStateLoss instead of the superclass handler.
        dismissAllowingStateLoss();
    }

    /**
     * DeviceIdManager implements this: allow requests the phone permission again, cancel finishes
     * the activity, and settings opens the app details screen.
     */
    public interface PermissionActionListener {
        public void onAllowButtonAction();

        public void onCancelButtonAction();

        public void onSettingsButtonAction();
    }
}
