/*
 * Shows one of the user's e-mail addresses as a row with a delete button, inflating
 * account_email_view into itself. Pressing delete opens a confirmation dialog, and on confirmation
 * the stored e-mail list is read again. Only when that list holds more than one address is the
 * hosting MainActivity's progress dialog shown and CloudHelper asked to delete this address.
 * Otherwise a toast explains that one address must remain.
 */
package com.tornetia.userapp.Utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.DatabaseObjects.UserEmail;
import com.tornetia.userapp.MainActivity.AccountInformationFragment;
import com.tornetia.userapp.MainActivity.MainActivity;
import com.tornetia.userapp.R;
import com.tornetia.userapp.cloud.CloudHelper;

import java.util.ArrayList;

public class AccountEmailView extends LinearLayout {

    private Context context;
    private EditText emailEditText;
    private Button deleteButton;
    private UserEmail userEmail;
    private AccountInformationFragment accountInformationFragment;


    /**
     * accountInformationFragment must be attached to a MainActivity when the user confirms,
     * because its activity is cast to reach the progress dialog.
     */
    public AccountEmailView(Context context, UserEmail userEmail, AccountInformationFragment accountInformationFragment) {
        super(context);
        this.context = context;
        this.userEmail = userEmail;
        this.accountInformationFragment = accountInformationFragment;
        init();

    }

    private void init(){
        // Inflating into this makes the layout's children part of this view, so findViewById below
        // finds them.
        inflate(context, R.layout.account_email_view, this);
        emailEditText = findViewById(R.id.emailEditText);
        deleteButton = findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteEmailDialog();
            }
        });

        emailEditText.setText(userEmail.getEmail());


    }

    private void showDeleteEmailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.DeleteEmail));
        builder.setMessage(context.getString(R.string.Areyousureyouwanttoremovethisemail) + " " + userEmail.getEmail());
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ArrayList<UserEmail> userEmails = ApplicationSettings.getUserEmails(context);
                // The count comes from ApplicationSettings at click time, so a list with exactly
                // one address blocks the deletion.
                if (userEmails.size() > 1){

                    ((MainActivity) accountInformationFragment.getActivity()).getProgressDialog().show();

                    CloudHelper cloudHelper = new CloudHelper(context);
                    cloudHelper.deleteEmail(context, userEmail.getEmail());
                } else {
                    Toast.makeText(context, context.getString(R.string.Youmusthaveatleastoneemailassociatedwithyouraccount), Toast.LENGTH_LONG).show();
                }

            }
        });

        // Cancel uses the neutral slot and closes the dialog without any deletion.
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Builds an informational dialog with only an OK button, which closes it.
     */
    private void showLastEmailDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.CannotRemoveEmail));
        builder.setMessage(context.getString(R.string.Youmusthaveatleastoneemailassociatedwithyouraccount));
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }
}
