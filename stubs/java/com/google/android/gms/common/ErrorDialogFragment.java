/* Stand-in for Google Play Services (not served by any registry): the dialog for a services error; reads the code from argument "dialog_error". Only the members the app calls. */
package com.google.android.gms.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class ErrorDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int code = getArguments() == null ? 0 : getArguments().getInt("dialog_error");
        return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), code, 0);
    }
}
