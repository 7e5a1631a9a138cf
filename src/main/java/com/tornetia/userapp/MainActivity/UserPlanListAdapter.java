/*
 * Renders each UserPlan the user holds as a card built from the matching system Plan. The
 * constructor loads the system plan list once from DatabaseManager. getView finds the plan with
 * the same id and hands it to PlanUIHelper for the texts. It fills up to eight description lines
 * plus a balance, and finally setStatusIcon sets the icon and may hide the balance for pending
 * plans.
 */
package com.tornetia.userapp.MainActivity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tornetia.userapp.DatabaseManager;
import com.tornetia.userapp.DatabaseObjects.Plan;
import com.tornetia.userapp.DatabaseObjects.UserPlan;
import com.tornetia.userapp.R;
import com.tornetia.userapp.Utilities.PlanUIHelper;

import java.util.ArrayList;

public class UserPlanListAdapter extends ArrayAdapter<UserPlan> {

    private ArrayList<UserPlan> values;
    private Context context;
    private DatabaseManager databaseManager;
    private ArrayList<Plan> systemPlans;

    public UserPlanListAdapter(Context context, ArrayList<UserPlan> values) {

        // The resource id is -1 because getView inflates small_plan_list_cell itself and never
        // uses the base class's row creation.
        super(context, -1, values);
        this.values = values;
        this.context = context;

        databaseManager = new DatabaseManager(context);
        // Read once here, so plans added to the database after construction are not seen by this
        // adapter.
        this.systemPlans = databaseManager.getPlanList();

    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        UserPlan plan = values.get(position);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.small_plan_list_cell, parent, false);

        //get the system plan object that this plan points to
        Plan systemPlan = null;
        // Stops at the first plan whose id equals the user plan's planId; if none matches,
        // systemPlan stays null and is passed on as is.
        for (Plan p : systemPlans){
            if (p.getId() == plan.getPlanId()){
                systemPlan = p;
                break;
            }
        }

        TextView planNameTv = rowView.findViewById(R.id.planNameTv);

        TextView line1Tv = rowView.findViewById(R.id.line1);
        TextView line2Tv = rowView.findViewById(R.id.line2);
        TextView line3Tv = rowView.findViewById(R.id.line3);
        TextView line4Tv = rowView.findViewById(R.id.line4);
        TextView line5Tv = rowView.findViewById(R.id.line5);
        TextView line6Tv = rowView.findViewById(R.id.line6);
        TextView line7Tv = rowView.findViewById(R.id.line7);
        TextView line8Tv = rowView.findViewById(R.id.line8);

        TextView remainingBalanceTv = rowView.findViewById(R.id.remainingBalanceTv);
        TextView planStatusTv = rowView.findViewById(R.id.planStatusIcon);

        PlanUIHelper uiHelper = new PlanUIHelper(systemPlan, context);

        planNameTv.setText(uiHelper.getName());

        line1Tv.setText(context.getString(R.string.every_rental));

        if (uiHelper.planIsTotallyFree()) {
            line2Tv.setText(context.getString(R.string.free));
            line2Tv.setTextSize(34.0f);
            line3Tv.setVisibility(View.GONE);
            line4Tv.setVisibility(View.GONE);
            line5Tv.setVisibility(View.GONE);
            line6Tv.setVisibility(View.GONE);
            remainingBalanceTv.setVisibility(View.GONE);
        } else {

            String line3text;
            if(uiHelper.shouldShowFreePeriods()){
                line2Tv.setText(uiHelper.getFreePeriodsText());
                line3text = context.getString(R.string.then_first);
            } else {
                line1Tv.setVisibility(View.GONE);
                line2Tv.setVisibility(View.GONE);
                line3text = context.getString(R.string.first);
            }


            if(uiHelper.shouldShowFreePeriodRefillIncrement()){
                line3Tv.setText(line3text);
                line4Tv.setText(uiHelper.getIncrementFreeRefillText());
            } else {
                line3Tv.setVisibility(View.GONE);
                line4Tv.setVisibility(View.GONE);
            }

            line5Tv.setText(context.getString(R.string.thereafter));
            line6Tv.setText(uiHelper.getThereafterText());

        }

        if (uiHelper.usesDateBasedExpiration()) {
            line7Tv.setText(R.string.valid_til);
            line8Tv.setText(uiHelper.getExpirationString());
        } else {
            line7Tv.setText(R.string.valid_for);
            line8Tv.setText(uiHelper.getDurationAsString());
        }

        // The text is set even when this view was hidden above, and the hidden state still holds.
        remainingBalanceTv.setText(context.getString(R.string.Remainingbalance) + plan.getFreePeriodBalanceString(systemPlan));

        setStatusIcon(remainingBalanceTv, plan.getState(getContext()), planStatusTv);

        return rowView;

    }

    /**
     * Maps the plan state to an icon token: ACTIVE, both pending states, REJECTED and EXPIRED each
     * get one, and any other state hides the icon. Pending states also hide the balance view.
     */
    private void setStatusIcon(TextView remaingBalanceTv, UserPlan.UserPlanState planState,
                                      TextView planStatusTv){

        switch (planState){
            case ACTIVE:
                planStatusTv.setText("{fa-check-circle}");
                break;
            case EMAIL_AUTH_PENDING:
            case ADMIN_AUTH_PENDING:
                remaingBalanceTv.setVisibility(View.GONE);
                planStatusTv.setText("{fa-hourglass}");
                break;
            case REJECTED:
                planStatusTv.setText("{fa-ban}");
                break;
            case EXPIRED:
                planStatusTv.setText("{fa-calendar-times-o}");
                break;
            default:
                planStatusTv.setVisibility(View.GONE);
                break;
        }

    }

}
