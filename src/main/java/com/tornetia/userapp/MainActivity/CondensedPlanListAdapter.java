/*
 * Builds one row of a condensed plan list, with all the text coming from a PlanUIHelper wrapped
 * around the Plan. Rows can be recycled through convertView, so every field is first made visible
 * again, and then the plan's conditions hide the lines that do not apply. A totally free plan
 * shows one large "free" line. Other plans show optional free periods, an optional refill
 * increment and a "thereafter" rate. Every plan also gets an expiry date or duration and an
 * optional footnote about email or administrator requirements.
 */
package com.tornetia.userapp.MainActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tornetia.userapp.DatabaseObjects.Plan;
import com.tornetia.userapp.R;
import com.tornetia.userapp.Utilities.PlanUIHelper;

import java.util.ArrayList;

public class CondensedPlanListAdapter extends ArrayAdapter<Plan> {

    private Context context;
    private ArrayList<Plan> values;

    public CondensedPlanListAdapter(Context context, ArrayList<Plan> values) {
        // The -1 layout id is not used for rows, because getView is overridden and inflates its
        // own layout.
        super(context, -1, values);
        this.values = values;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // values is the same list given to the base adapter, so position indexes it the same way
        // getCount counts it.
        Plan p = values.get(position);
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A row is inflated only when there is no view to reuse. A reused view keeps the previous
        // plan's visibility and text sizes, which is why the resets below are needed.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.condensed_membership_list_view_item, parent, false);
        }

        TextView planNameTv = (TextView) convertView.findViewById(R.id.planNameTv);
        TextView planPriceTv = (TextView) convertView.findViewById(R.id.planPriceTv);
        TextView line1Tv = (TextView) convertView.findViewById(R.id.line1);
        TextView line2Tv = (TextView) convertView.findViewById(R.id.line2);
        TextView line3Tv = (TextView) convertView.findViewById(R.id.line3);
        TextView line4Tv = (TextView) convertView.findViewById(R.id.line4);
        TextView line5Tv = (TextView) convertView.findViewById(R.id.line5);
        TextView line6Tv = (TextView) convertView.findViewById(R.id.line6);
        TextView line7Tv = (TextView) convertView.findViewById(R.id.line7);
        TextView line8Tv = (TextView) convertView.findViewById(R.id.line8);
        TextView requiresEmailTv = (TextView) convertView.findViewById(R.id.requiresEmailTv);

        // Every view starts visible so that a line hidden for an earlier plan in a recycled row
        // does not stay hidden for this one.
        planNameTv.setVisibility(View.VISIBLE);
        planPriceTv.setVisibility(View.VISIBLE);
        line1Tv.setVisibility(View.VISIBLE);
        line2Tv.setVisibility(View.VISIBLE);
        line3Tv.setVisibility(View.VISIBLE);
        line4Tv.setVisibility(View.VISIBLE);
        line5Tv.setVisibility(View.VISIBLE);
        line6Tv.setVisibility(View.VISIBLE);
        line7Tv.setVisibility(View.VISIBLE);
        line8Tv.setVisibility(View.VISIBLE);
        requiresEmailTv.setVisibility(View.VISIBLE);

        PlanUIHelper uiHelper = new PlanUIHelper(p, getContext());
        planNameTv.setText(uiHelper.getName());

        // Names longer than 15 characters get a smaller text size so they fit; others get the
        // layout's size back, since a recycled row may have been shrunk.
        if (uiHelper.getName().toString().length() > 15) {
            planNameTv.setTextSize(15.0F);
        } else {
            planNameTv.setTextSize(18.0F);
        }

        planPriceTv.setText(uiHelper.getPriceAsString());
        line1Tv.setText(context.getString(R.string.every_rental));

        if (uiHelper.planIsTotallyFree()) {
            line2Tv.setText(context.getString(R.string.free));
            line2Tv.setTextSize(34.0F);
            line3Tv.setVisibility(View.GONE);
            line4Tv.setVisibility(View.GONE);
            line5Tv.setVisibility(View.GONE);
            line6Tv.setVisibility(View.GONE);
        } else {
            // The layout's size, in case a recycled row showed a totally free plan.
            line2Tv.setTextSize(14.0F);
            String line3text;
            if (uiHelper.shouldShowFreePeriods()) {
                line2Tv.setText(uiHelper.getFreePeriodsText());
                line3text = context.getString(R.string.then_first);

            } else {
                line2Tv.setVisibility(View.GONE);
                line3text = context.getString(R.string.first);
            }

            if (uiHelper.shouldShowFreePeriodRefillIncrement()) {
                line3Tv.setText(line3text);
                line4Tv.setText(uiHelper.getIncrementFreeRefillText());
            } else {
                // When no refill increment applies, both lines are hidden and the line3text chosen
                // above is not used.
                line3Tv.setVisibility(View.GONE);
                line4Tv.setVisibility(View.GONE);
            }

            line5Tv.setText(context.getString(R.string.thereafter));

            if (uiHelper.noFreeTimeEveryRental()) {
                line5Tv.setVisibility(View.GONE);
            }
            line6Tv.setText(uiHelper.getThereafterText());
        }

        if (uiHelper.usesDateBasedExpiration()) {
            line7Tv.setText(context.getString(R.string.valid_til));
            line8Tv.setText(uiHelper.getExpirationString());
        } else {
            line7Tv.setText(context.getString(R.string.valid_for));
            line8Tv.setText(uiHelper.getDurationAsString());
        }

        // The footnote is built in order: the envelope part for a specific email, then the
        // administrator note appended right after it. A plan needing both shows "{fa-envelope}
        // <email text>{fa-user} Administrator approval...". The braced tokens are passed through
        // as plain text.
        String footnoteText = "";

        if (p.requiresSpecificEmail()) {
            footnoteText = "{fa-envelope} " + uiHelper.getValidEmailString(this.context);
        }

        if (p.isAdminAuthRequired()) {
            footnoteText = footnoteText + "{fa-user} Administrator approval is required to use this plan.";
        }

        // The footnote view is hidden only when neither condition holds, so it never shows an
        // empty footnote.
        if (!p.requiresSpecificEmail() && !p.isAdminAuthRequired()){
            requiresEmailTv.setVisibility(View.GONE);
        } else {
            requiresEmailTv.setText(footnoteText);
        }

        return convertView;
    }
}
