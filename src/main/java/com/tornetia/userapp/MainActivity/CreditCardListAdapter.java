/*
 * Shows one saved payment card per row: the card brand's icon, the last four digits and the expiry
 * month and year, all taken from a UserPayment.
 */
package com.tornetia.userapp.MainActivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornetia.userapp.DatabaseObjects.UserPayment;
import com.tornetia.userapp.R;

import java.util.ArrayList;

public class CreditCardListAdapter extends ArrayAdapter<UserPayment> {
    private Context context;
    private ArrayList<UserPayment> values;

    public CreditCardListAdapter(Context context, ArrayList<UserPayment> values) {
        super(context, -1, values);
        this.values = values;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //get the credit card values.
        UserPayment cc = values.get(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so each row starts
        // from the layout's defaults.
        View rowView = inflater.inflate(R.layout.credit_card_list_cell, parent, false);
        TextView cardLastFourTv = (TextView) rowView.findViewById(R.id.last4TextView);
        TextView expirationTv = (TextView) rowView.findViewById(R.id.expirationTextView);
        ImageView logoImageView = (ImageView) rowView.findViewById(R.id.ccLogoImageView);

        logoImageView.setBackgroundResource(cc.getCardIcon());
        // %04d pads the stored number back to four digits, so 42 is shown as "*0042".
        cardLastFourTv.setText("*" + String.format("%04d", cc.getLastFour()));
        expirationTv.setText(context.getString(R.string.expiration) + ": " + cc.getExpMonth() + "/" + cc.getExpYear());
        return rowView;
    }


}
