package com.tornetia.userapp.MainActivity;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.R;

/**
 * Row 0 is the logo header and row 1 a large centred title; neither can be clicked. Later rows are
 * normal menu entries.
 */
public class NavigationDrawerListViewAdapter extends ArrayAdapter {
    private Context context;
    private int resource;
    private String[] menuItems;

    public NavigationDrawerListViewAdapter(Context context, int resource, String[] menuItems) {
        super(context, resource, menuItems);
        this.context = context;
        this.resource = resource;
        this.menuItems = menuItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated when no recycled view is passed in, and for the first two rows or
        // in place of one of theirs, since those rows change views that the other rows leave as
        // they are.
        if (convertView == null || position < 2 || !convertView.isEnabled()) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(resource, parent, false);
        }

        TextView menuItemTextView = (TextView) convertView.findViewById(R.id.menuItemTextView);
        boolean darkText = ApplicationSettings.getDarkThemeEnabled(getContext());
        // The dark text colour is applied only with the dark theme; otherwise the layout's colour
        // stays.
        if (darkText) {
            menuItemTextView.setTextColor(getContext().getResources().getColor(R.color.dark_text_color));
        }
        ImageView img = (ImageView) convertView.findViewById(R.id.iconImageView);
        // The text of row 0 is hidden, so menuItems[0] is never shown. Zero padding lets the logo
        // fill the row.
        if (position == 0) {
            menuItemTextView.setVisibility(View.GONE);
            img.setImageResource(R.drawable.ic_launcher);
            //Dont allow this section to be clicked.
            convertView.setEnabled(false);
            convertView.setOnClickListener(null);
            LinearLayout container = (LinearLayout) convertView.findViewById(R.id.drawer_item_container);
            container.setPadding(0, 0, 0, 0);
        } else if (position == 1) {
            img.setVisibility(View.GONE);
            //Dont allow this section to be clicked.
            convertView.setEnabled(false);
            convertView.setOnClickListener(null);

            // TextView.setTextSize takes scaled pixels, so this is 27sp.
            menuItemTextView.setTextSize(27);
            menuItemTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            menuItemTextView.setText(menuItems[position]);

        } else {
            img.setVisibility(View.GONE);
            menuItemTextView.setText(menuItems[position]);
        }

        return convertView;
    }
}
