/*
 * Shows one plan in a dialog: the plan's name as the title and its description in the body, with a
 * Cancel button that only dismisses.
 */
package com.tornetia.userapp.MainActivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornetia.userapp.DatabaseObjects.Plan;
import com.tornetia.userapp.R;

public class PlanDescriptionDialogFragment extends DialogFragment {
    private Plan plan;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The caller must supply arguments holding a parcelable Plan under the key "plan"; without
        // any arguments, getArguments returns null and this line throws.
        plan = getArguments().getParcelable("plan");
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle(plan.getName())
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.dismiss();
                    }
                });

        // The view is inflated with a null parent because AlertDialog.Builder.setView attaches it
        // to the dialog itself.
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_plan_description, null);

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.planInfoLayout);
        TextView planDescTv = (TextView) v.findViewById(R.id.planDescriptionTv);

        planDescTv.setText(plan.getDescription());
        b.setView(v);
        return b.create();
    }
}
