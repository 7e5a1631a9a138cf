/*
 * Shows and edits the user's account details, and serves as the registration form while the stored
 * auth token is "NOAUTH". onCreateView reads stored settings to pick between the two modes and
 * fills the name and phone fields. In registered mode it also lists the stored email addresses as
 * AccountEmailView rows. The apply button either stores the email and sends a registration, or
 * sends a name update through CloudHelper. Server outcomes arrive as local broadcasts to
 * emailUpdatedReceiver, which dismisses MainActivity's progress dialog and rebuilds the email
 * rows. The receiver lives from onCreateView until onDestroyView, and the registered flag set
 * first in onCreateView steers validation and change tracking.
 */
package com.tornetia.userapp.MainActivity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.DatabaseObjects.UserEmail;
import com.tornetia.userapp.R;
import com.tornetia.userapp.Utilities.AccountEmailView;
import com.tornetia.userapp.cloud.CloudHelper;
import com.tornetia.userapp.cloud.UserRegistrationWrapper;
import com.github.jjobes.htmldialog.HtmlDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInformationFragment extends Fragment
{
	private EditText emailEditText;
	private EditText firstNameEditText, lastNameEditText;
	private EditText phoneNumberEditText;
	private TextView tosTextView;
	/**
	 * Set in onCreateView before the field watcher, the validator map or the apply handler is
	 * built, because all three read it.
	 */
	private boolean registrationComplete = false;
	/**
	 * Only takes effect when registrationComplete is also true, since the unregistered branch
	 * hides the reverification views again.
	 */
	private boolean needsReverification = false;
	private TextView reverifyEmailTextView;
	private Button reverifyEmailButton;

	private MainActivity mainActivity;

	/**
	 * Holds the stored addresses that emailViews draws; redrawEmails clears and reloads it.
	 */
	private ArrayList<UserEmail> emails;
	/**
	 * Created only in registered mode, and redrawEmails iterates it, so it stays null when the
	 * form is used for registration.
	 */
	private ArrayList<AccountEmailView> emailViews;
	private TextView validEmailsTextView;
	/**
	 * Kept so that an EMAIL_ADD_SUCCESS broadcast can close the dialog; it stays null until the
	 * add-email menu item is used.
	 */
	private AddEmailDialogFragment addEmailDialogFragment;

	private LinearLayout mainLayout;

	/**
	 * JSON keys read by getUserUpdateJSON when it builds the name update.
	 */
	private final String FIRST_NAME_FIELD = "firstName";
	private final String LAST_NAME_FIELD = "lastName";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
		// this fragment.
		setHasOptionsMenu(true);

		//Register for view updates
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(emailUpdatedReceiver,
				emailUpdatedIntentFilter());

		//check to see if we are registered yet
		String authToken = ApplicationSettings.getAuthToken(getActivity());
		// The comparison ignores case, so any capitalisation of "NOAUTH" counts as not registered.
		registrationComplete = !authToken.equalsIgnoreCase("NOAUTH");

		needsReverification = ApplicationSettings.getEmailAboutToExpire(getActivity());

		//Set the title depending on whether we are registered
		AppCompatActivity activity = (AppCompatActivity) getActivity();

		View view = inflater.inflate(R.layout.fragment_modify_account, container, false);

		reverifyEmailTextView = (TextView) view.findViewById(R.id.reverifyTextView);
		reverifyEmailButton = (Button) view.findViewById(R.id.reverifyEmailNowButton);

		if(!needsReverification) {
			hideReverificationViews();
		}
		else
		{
			// The listener is attached only in this branch, so the button does nothing while it is
			// hidden.
			reverifyEmailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle args = new Bundle();
					args.putBoolean("accountInfoFragment", true);
					AccountExpiredEmailFragment newFragment = new AccountExpiredEmailFragment();
					newFragment.setArguments(args);
					((MainActivity) getActivity()).updateCurrentFragment(newFragment);
				}
			});
		}

		// In dark theme the title is wrapped in an HTML font tag and converted with Html.fromHtml
		// to colour the text; otherwise plain text is used.
		if(registrationComplete)
		{
			if (ApplicationSettings.getDarkThemeEnabled(getActivity())) {
				activity.getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#555555\"> " + getActivity().getString(R.string.drawer_item_5) + "  </font>"));
			} else {
				activity.getSupportActionBar().setTitle(getString(R.string.drawer_item_5));
			}

		}
		else
		{
			if (ApplicationSettings.getDarkThemeEnabled(getActivity())) {
				activity.getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#555555\"> "+ getActivity().getString(R.string.user_info_actionbar) +" </font>"));
			} else {
				activity.getSupportActionBar().setTitle(getActivity().getString(R.string.user_info_actionbar));
			}


			// Hides the reverification prompt again during registration, even if the expiry
			// setting is true.
			hideReverificationViews();
		}

		// In registered mode this list is replaced by a second read in the else branch below, so
		// it survives only for the unregistered form.
		emails = ApplicationSettings.getUserEmails(getActivity());

		Context context = getActivity();

		// Cached here because registerUser, updateUserInfromation and getUserUpdateJSON pass it to
		// CloudHelper and ApplicationSettings.
		mainActivity = (MainActivity) getActivity(); //In this context, the getActivity() method returns a MainActivity
		String firstName = ApplicationSettings.getUserFirstName(context);
		String lastName = ApplicationSettings.getUserLastName(context);
		String email = ApplicationSettings.getUserEmail(context);
		String phoneNumber = ApplicationSettings.getUserPhoneNumber(context);

		firstNameEditText       = (EditText) view.findViewById(R.id.firstNameEditText);
		lastNameEditText        = (EditText) view.findViewById(R.id.lastNameEditText);
		emailEditText           = (EditText) view.findViewById(R.id.emailEditText);
		phoneNumberEditText 	= (EditText) view.findViewById(R.id.phoneNumberEditText);
		mainLayout              = (LinearLayout) view.findViewById(R.id.mainAccountLayout);
		validEmailsTextView     = (TextView) view.findViewById(R.id.validEmailsTextView);
		tosTextView             = (TextView) view.findViewById(R.id.tosTextView);

		Button applyChangesButton = (Button) view.findViewById(R.id.applyAccountChangesButton);
		if (ApplicationSettings.getDarkThemeEnabled(getActivity())) {
			applyChangesButton.setTextColor(getActivity().getResources().getColor(R.color.dark_text_color));
		}

		//start with the register now button, change to apply changes if registration is complete
		if(registrationComplete)
		{
			// When unregistered, the button keeps the text defined in the layout.
			applyChangesButton.setText(getString(R.string.apply_changes));
		}

		//set the stored values into the fields
		firstNameEditText.setText(firstName);
		lastNameEditText.setText(lastName);
		phoneNumberEditText.setText(phoneNumber);

		//Hide the email if we don't want it updated.
		if(!registrationComplete)
		{
			// The email field is filled and shown only when unregistered; registered users manage
			// their addresses through the AccountEmailView rows instead.
			emailEditText.setText(email);
			//Setup the message for the possible email
			String validEmailString = ApplicationSettings.getValidEmailString(getActivity());
			int systemAuth = ApplicationSettings.getSystemAuthStatus(getActivity());
			// The allowed-domain message is shown only for system auth status values 4 and 12; any
			// other value hides it.
			if((systemAuth != 4) && (systemAuth != 12))
			{
				validEmailsTextView.setVisibility(View.GONE);
			}
			else
			{
				validEmailsTextView.setText(context.getString(R.string.Thissystemrequiresanemailaddressendinginoneofthefollowingdomains) +  validEmailString);
			}

			//DRAW THE TOS
			String tosString = context.getString(R.string.Bycreatinganaccountyouagreetoourtermsandconditionstaptoview);
			tosTextView.setText(Html.fromHtml(tosString));
			tosTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the raw EULA resource as an HTML dialog that the user can close with
					// the Close button or by cancelling.
					final HtmlDialog htmlDialog = new HtmlDialog
						.Builder(getFragmentManager())
							.setHtmlResId(R.raw.eula_content)
							.setNegativeButtonText("Close")
							.setShowNegativeButton(true)
							.setCancelable(true)
							.build();

					htmlDialog.show();
				}
			});
		}
		else
		{
			//Hide the views
			emailEditText.setVisibility(View.GONE);
			validEmailsTextView.setVisibility(View.GONE);
			tosTextView.setVisibility(View.GONE);

			//Add an email view for each of the emails in the emails arraylist
			emails = ApplicationSettings.getUserEmails(getActivity());
			emailViews = new ArrayList<AccountEmailView>();

			// Rows are appended after the layout's existing children, and each row receives this
			// fragment as its third argument.
			for(UserEmail userEmail : emails)
			{
				AccountEmailView aev = new AccountEmailView(getActivity(), userEmail, this);
				mainLayout.addView(aev);
				emailViews.add(aev);
			}
		}

		// checkAllFieldsValid reads back these exact keys; in registered mode "Email" maps to null
		// and is not read.
		final HashMap<String, EditText> editTextHashMap = new HashMap<>();
		editTextHashMap.put("FirstName", firstNameEditText);
		editTextHashMap.put("LastName", lastNameEditText);

		//We have to handle email a little differently, only need to check the email if we're not registered
		if(!registrationComplete)
		{
			editTextHashMap.put("Email", emailEditText);
		}
		else
		{
			editTextHashMap.put("Email", null);
		}

		// Built after the fields are filled from settings, so the initial setText calls do not
		// count as user edits.
		final AccountFieldWatcher accountFieldWatcher = new AccountFieldWatcher(firstNameEditText, lastNameEditText, emailEditText);

		applyChangesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				//If we have changed anything, update if fields are good
				if(accountFieldWatcher.getFieldHasChanged())
				{
					// If no watched field was edited, the click does nothing and shows no message.
					if(checkAllFieldsValid(editTextHashMap))
					{
						// Names are saved to settings before the request because getUserUpdateJSON
						// reads them back from there, not from the fields.
						ApplicationSettings.setUserFirstName(getActivity(), firstNameEditText.getText().toString());
						ApplicationSettings.setUserLastName(getActivity(), lastNameEditText.getText().toString());

						if (!registrationComplete)
						{
							// The email is stored before registerUser runs, and registerUser
							// itself reads it from the field.
							ApplicationSettings.setUserEmail(getActivity(), emailEditText.getText().toString());
							registerUser();
						}
						else
						{
							updateUserInfromation();
						}
					}
				}

			}
		});

		return view;
	}

	private void hideReverificationViews()
	{
		reverifyEmailButton.setVisibility(View.GONE);
		reverifyEmailTextView.setVisibility(View.GONE);
	}

	/**
	 * Builds the registration from the current name and email fields, the stored phone number and
	 * the stored GCM id. The phone number comes from settings, so text typed into
	 * phoneNumberEditText is not sent. The progress dialog is shown before the request, and
	 * mainActivity is passed in all three CloudHelper argument positions.
	 */
	public void registerUser()
	{
		String phone = ApplicationSettings.getUserPhoneNumber(mainActivity);
		UserRegistrationWrapper userRegistrationWrapper =
		new UserRegistrationWrapper(
			firstNameEditText.getText().toString(),
			lastNameEditText.getText().toString(),
			phone, //TODO make this editable from the UI
			emailEditText.getText().toString(),
				ApplicationSettings.getGcmRegId(getActivity())
		);

		//Show the progress dialog while we send to the server

		((MainActivity) getActivity()).getProgressDialog().show();
		//Send the registration to the server
		new CloudHelper(mainActivity, mainActivity).registerUser(userRegistrationWrapper, mainActivity);
	}

	/**
	 * Shows the progress dialog, then sends the two stored names; the receiver dismisses the
	 * dialog on either USER_ACCOUNT_UPDATE broadcast.
	 */
	private void updateUserInfromation() {
		//Update account info
		((MainActivity) getActivity()).getProgressDialog().show();
		JSONObject updateUserInformation = getUserUpdateJSON();
		new CloudHelper(mainActivity, mainActivity).updateUserInformation(updateUserInformation, mainActivity);
	}

	/**
	 * Produces an object with the keys "firstName" and "lastName" holding the stored names. If put
	 * throws, the object is returned with whatever keys were added before the exception.
	 */
	private JSONObject getUserUpdateJSON()
	{
		JSONObject jsonObject = new JSONObject();
		String firstName = ApplicationSettings.getUserFirstName(mainActivity);
		String lastName = ApplicationSettings.getUserLastName(mainActivity);
		//put the data into the json object
		try
		{
			jsonObject.put(FIRST_NAME_FIELD, firstName);
			jsonObject.put(LAST_NAME_FIELD, lastName);
		} catch (JSONException e) { }

		return jsonObject;
	}

	/**
	 * Checks the first name, then the last name, then (when unregistered) the email, and stops at
	 * the first failure with one long toast and a result of false. Only empty strings fail the
	 * name checks, so a single space passes. The email needs both "@" and "." anywhere in it:
	 * "a.b@c" passes, while "name@host" fails.
	 */
	private boolean checkAllFieldsValid(HashMap<String, EditText> editTextHashMap)
	{
		boolean returnValue = false;
		EditText firstName = editTextHashMap.get("FirstName");
		EditText lastName = editTextHashMap.get("LastName");
		EditText email = null;
		if(!registrationComplete)
		{
			email = editTextHashMap.get("Email");
		}

		if(firstName.getText().toString().isEmpty())
		{
			Toast.makeText(getActivity(), getActivity().getString(R.string.enter_first_name), Toast.LENGTH_LONG).show();
		}
		else if(lastName.getText().toString().isEmpty())
		{
			Toast.makeText(getActivity(), getActivity().getString(R.string.enter_last_name), Toast.LENGTH_LONG).show();
		}
		else if(!registrationComplete && email != null)
		{
			if (email.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.enter_email), Toast.LENGTH_LONG).show();
			} else if (!(email.getText().toString().contains("@") && email.getText().toString().contains("."))) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.enter_valid_email), Toast.LENGTH_LONG).show();
			} else {
				returnValue = true;
			}
		}
		else
		{
			returnValue = true;
		}

		return returnValue;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		Log.d("MENU", "DRAWING OPTIONS MENU");
		String authToken = ApplicationSettings.getAuthToken(getActivity());

		// Reads the token again instead of using registrationComplete, so the add-email menu
		// appears only for a registered user.
		if(!authToken.equalsIgnoreCase("NOAUTH"))
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			inflater.inflate(R.menu.main, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Only the add_email item is handled; the method returns false for every item, this
			// one included.
			case R.id.add_email:
				showAddEmailAlertDialog();
				break;
		}

		return false;
	}

	private void showAddEmailAlertDialog()
	{
		FragmentManager fm = getActivity().getFragmentManager();
		addEmailDialogFragment = new AddEmailDialogFragment();
		Bundle bundle = new Bundle();
		// The prompt text travels to the dialog through its arguments Bundle under the key
		// "message".
		bundle.putString("message", "Please enter the new email address.");
		addEmailDialogFragment.setArguments(bundle);
		addEmailDialogFragment.show(fm, "Alert Dialog Fragment");
	}

	/**
	 * Tracks whether the user edited any watched field since the form was built. The flag is never
	 * reset, so after one edit every later click on apply goes on to validation.
	 */
	private class AccountFieldWatcher
	{
		private Boolean fieldHasChanged;

		public AccountFieldWatcher(EditText firstNameEditText, EditText lastNameEditText, EditText emailEditText)
		{
			fieldHasChanged = false;

			addTextWatcherToEditText(firstNameEditText);
			addTextWatcherToEditText(lastNameEditText);

			if(!registrationComplete)
			{
				// The email field is watched only during registration, matching the fields
				// checkAllFieldsValid reads in that mode.
				addTextWatcherToEditText(emailEditText);
			}
		}

		private void addTextWatcherToEditText(EditText editText)
		{
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
					// Any change, including one that restores the original text, sets the flag.
					fieldHasChanged = true;
				}

				@Override
				public void afterTextChanged(Editable editable) { }
			});
		}

		public Boolean getFieldHasChanged()
		{
			return fieldHasChanged;
		}
	}

	/**
	 * Each case dismisses MainActivity's progress dialog, so getActivity must still return a
	 * MainActivity when a broadcast arrives. Add success also closes the add dialog and rebuilds
	 * the rows; enter-code rebuilds the rows but leaves the dialog open. The failure cases only
	 * show a toast.
	 */
	private final BroadcastReceiver emailUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction())
			{
				case "EMAIL_ADD_FAILURE":
					Toast.makeText(context, context.getString(R.string.ProblemaddingemailaddressPleasetryagainlater), Toast.LENGTH_SHORT).show();
					((MainActivity) getActivity()).getProgressDialog().dismiss();
					break;
				case "EMAIL_ADD_SUCCESS":
					Toast.makeText(context, context.getString(R.string.Emailaddressadded), Toast.LENGTH_SHORT).show();
					((MainActivity) getActivity()).getProgressDialog().dismiss();
					if(addEmailDialogFragment != null) {
						addEmailDialogFragment.dismiss();
					}
					redrawEmails();
					break;
				case "EMAIL_ENTER_CODE":
					Toast.makeText(context, context.getString(R.string.Pleaseenteremailcode), Toast.LENGTH_SHORT).show();
					((MainActivity) getActivity()).getProgressDialog().dismiss();
					redrawEmails();
					break;
				case "EMAIL_DELETE_FAILURE":
					Toast.makeText(context, context.getString(R.string.ProblemremovingemailaddressPleasetryagainlater), Toast.LENGTH_SHORT).show();
					((MainActivity) getActivity()).getProgressDialog().dismiss();
					break;
				case "EMAIL_DELETE_SUCCESS":
					((MainActivity) getActivity()).getProgressDialog().dismiss();
					redrawEmails();
					break;
				case "EMAIL_DELETE_FAILURE_PLAN_PENDING":
					Toast.makeText(context, context.getString(R.string.Unabletodeleteemailbecauseyouhaveapendingplanwhichrequiresit), Toast.LENGTH_SHORT).show();
					((MainActivity) getActivity()).getProgressDialog().dismiss();
					break;
				case "USER_ACCOUNT_UPDATE_SUCCESS":
					Toast.makeText(context, context.getString(R.string.Accountinformationupdated), Toast.LENGTH_SHORT).show();
					((MainActivity) getActivity()).getProgressDialog().dismiss();

					break;
				case "USER_ACCOUNT_UPDATE_FAILURE":
					Toast.makeText(context, context.getString(R.string.Therewasaproblemupdatingyouraccountinformation), Toast.LENGTH_SHORT).show();
					((MainActivity) getActivity()).getProgressDialog().dismiss();
					break;
			}
		}
	};

	//Re-draws all the emails in the account email screen (when an email is added or deleted from the view)
	private void redrawEmails() {
		//Short pause before redrawing
		try {
			// Blocks the calling thread for one second before the rows are rebuilt from settings.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		//Clear all views from the main layout
		for(AccountEmailView aev : emailViews)
		{
			// Each row is removed through its current parent rather than through mainLayout
			// directly.
			ViewManager parent = (ViewManager) aev.getParent();
			parent.removeView(aev);
		}
		emailViews.clear();
		emails.clear();
		// Reloads from settings so that an added or deleted address shows up; the row count then
		// equals the new list size.
		emails = ApplicationSettings.getUserEmails(getActivity());
		for(UserEmail email : emails) {
			AccountEmailView aev = new AccountEmailView(getActivity(), email, this);
			emailViews.add(aev);
			mainLayout.addView(aev);
		}

		((MainActivity) getActivity()).getProgressDialog().dismiss();
	}

	/**
	 * Lists the eight actions the receiver's switch handles; any action added to the switch must
	 * also be added here, or it is never delivered.
	 */
	private static IntentFilter emailUpdatedIntentFilter()
	{
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("EMAIL_ADD_FAILURE");
		intentFilter.addAction("EMAIL_ADD_SUCCESS");
		intentFilter.addAction("EMAIL_ENTER_CODE");
		intentFilter.addAction("EMAIL_DELETE_FAILURE");
		intentFilter.addAction("EMAIL_DELETE_FAILURE_PLAN_PENDING");
		intentFilter.addAction("EMAIL_DELETE_SUCCESS");
		intentFilter.addAction("USER_ACCOUNT_UPDATE_FAILURE");
		intentFilter.addAction("USER_ACCOUNT_UPDATE_SUCCESS");
		return intentFilter;
	}

	/**
	 * Unregistering here matches the registration in onCreateView, so a recreated view does not
	 * leave two receivers that each redraw the rows.
	 */
	@Override
	public void onDestroyView()
	{
		// The receiver registered in onCreateView is unregistered here, with the views it redraws.
		super.onDestroyView();
		// Unregister the receiver
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(emailUpdatedReceiver);
	}
}
