/*
 * Lets the user re-verify an email address by typing a four-digit code on an on-screen number pad
 * and sending it to the cloud for account renewal. When the view is created, the fragment
 * registers a local broadcast receiver, and it unregisters it when the view is destroyed.
 * CloudHelper calls made from the buttons report back only through those broadcasts. The receiver
 * then dismisses the progress dialog, shows a message and updates the resend state that the next
 * submit reads. An "accountInfoFragment" argument chooses between the registration flow and a
 * return to the account info page.
 */
package com.tornetia.userapp.MainActivity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tornetia.userapp.ApplicationSettings;
import com.tornetia.userapp.R;
import com.tornetia.userapp.cloud.CloudHelper;

public class AccountExpiredEmailFragment extends Fragment {

    private AppCompatActivity activity;
    private ActionBar actionBar;

    public EditText codeEditText;
    public Button submitButton;
    public Button resendButton;
    public Button skipButton;
    public Button differentEmailButton;
    private AddEmailDialogFragment addEmailDialogFragment;
    private Button one, two, three, four, five, six, seven, eight, nine, zero, back;

    /**
     * Set by the receiver on EMAIL_RESEND_SUCCESS. After that, submit sends the code with the
     * address the broadcast reported instead of the stored user email.
     */
    private boolean emailResent = false;
    private String emailResentTo = "";
    private boolean emailExpired = false;
    /**
     * Chosen once per view creation. It decides the skip button's label and action, and whether a
     * successful renewal returns the user to the registration state machine or pops back.
     */
    private boolean fromAccountInfoPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered before any button can start a cloud call, so no result broadcast is missed.
        // It is paired with the unregister in onDestroyView, which means results are handled only
        // while the view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(emailAuthReceiver, emailAuthIntentFilter());

        activity = (AppCompatActivity) this.getActivity();
        actionBar = activity.getSupportActionBar();

        // The fragment needs arguments set before it is shown, or this call throws. A missing key
        // reads as false, which selects the registration-flow mode.
        fromAccountInfoPage = this.getArguments().getBoolean("accountInfoFragment");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.login_fragment_approval_expired_email, container, false);

        codeEditText = (EditText) view.findViewById(R.id.smsCodeEditText);
        // Not focusable, so the system keyboard never opens. Digits come only through
        // addCharToEditText and removeCharFromEditText from the pad.
        codeEditText.setFocusable(false);
        submitButton = (Button) view.findViewById(R.id.continueButton);
        resendButton = (Button) view.findViewById(R.id.resendEmailButton);
        skipButton = (Button) view.findViewById(R.id.skipEmailAuthButton);
        differentEmailButton = (Button) view.findViewById(R.id.changeEmailButton);

        // When opened from account info, skipping simply cancels back. In the registration flow,
        // skipping is recorded as a setting and registration is marked finished.
        if (fromAccountInfoPage) {
            skipButton.setText("Cancel");
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).onBackPressed();
                }
            });
        } else if (emailExpired) {
            skipButton.setVisibility(View.GONE);
        } else {
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApplicationSettings.setUserSkippedEmailRenew(getActivity(), true);
                    ((MainActivity) getActivity()).setRegistrationState(MainActivity.RegistrationState.DONE);
                }
            });
        }

        actionBar.setTitle("Reverify Email");
        actionBar.show();

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resends to the first stored email entry. An empty list makes get(0) throw before
                // the toast is shown.
                String email = ApplicationSettings.getUserEmails(getActivity()).get(0).getEmail();
                Toast.makeText(getActivity(), "Resending email to " + email, Toast.LENGTH_LONG).show();
                CloudHelper cloudHelper = new CloudHelper(getActivity());
                // The outcome arrives later as an EMAIL_RESEND_SUCCESS or EMAIL_RESEND_FAILURE
                // broadcast, not as a return value.
                cloudHelper.resendEmailRegistration(getActivity(), email);
            }
        });

        differentEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeEmailAlertDialog();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeEditText.getText().toString();
                // Only the length is checked here. For example, "123" is rejected locally with no
                // network call, while "1234" is sent. The pad can only add digits, so the content
                // is always numeric.
                if (code.length() != 4) {
                    emailCodeIncorrect();
                } else {
                    ((MainActivity) getActivity()).getProgressDialog().show();
                    String email;
                    if (emailResent) {
                        email = emailResentTo;
                    } else {
                        email = ApplicationSettings.getUserEmail(getActivity());
                    }
                    // This helper also gets the activity as a second argument. The verdict comes
                    // back as RENEW_EMAIL_AUTH_SUCCESS or RENEW_EMAIL_AUTH_FAILURE.
                    CloudHelper cloudHelper = new CloudHelper(getActivity(), (MainActivity) getActivity());
                    cloudHelper.sendEmailCodeForRenewal(code, getActivity(), email);
                }
            }
        });

        setUpNumberPad(view);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void addCharToEditText(String newChar) {
        // There is no length cap. Five taps give "12345", which submit then rejects because the
        // length is not 4.
        String newString = codeEditText.getText().toString() + newChar;
        codeEditText.setText(newString);
    }

    private void removeCharFromEditText() {
        String str = codeEditText.getText().toString();
        // On an empty field the back key leaves the text empty instead of calling substring with a
        // negative end.
        if (str.length() > 0) {
            str = str.substring(0, str.length() - 1);
        }
        codeEditText.setText(str);
    }

    /**
     * Looks up the ten digit keys and the back key in the inflated view and wires each digit to
     * append its own character. Back removes one character, so the edit text is the only buffer
     * for the code.
     */
    private void setUpNumberPad(View view) {
        one = (Button) view.findViewById(R.id.one);
        two = (Button) view.findViewById(R.id.two);
        three = (Button) view.findViewById(R.id.three);
        four = (Button) view.findViewById(R.id.four);
        five = (Button) view.findViewById(R.id.five);
        six = (Button) view.findViewById(R.id.six);
        seven = (Button) view.findViewById(R.id.seven);
        eight = (Button) view.findViewById(R.id.eight);
        nine = (Button) view.findViewById(R.id.nine);
        zero = (Button) view.findViewById(R.id.zero);
        back = (Button) view.findViewById(R.id.back);

        one.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addCharToEditText("1");
            }
        });

        two.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addCharToEditText("2");
            }
        });
        three.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addCharToEditText("3");
            }
        });
        four.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addCharToEditText("4");
            }
        });
        five.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addCharToEditText("5");
            }
        });
        six.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addCharToEditText("6");
            }
        });
        seven.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addCharToEditText("7");
            }
        });
        eight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addCharToEditText("8");
            }
        });
        nine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addCharToEditText("9");
            }
        });
        zero.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addCharToEditText("0");
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                removeCharFromEditText();
            }
        });
    }

    private void emailCodeIncorrect() {
        Toast.makeText(getActivity(), "The verification code you entered is" +
                " incorrect. Please try again.", Toast.LENGTH_LONG).show();
    }

    private void emailResendSuccess(){
        ((MainActivity) getActivity()).getProgressDialog().dismiss();
        Toast.makeText(getActivity(), "The email was resent to you.", Toast.LENGTH_LONG).show();
    }

    private void generalFailure() {
        Toast.makeText(getActivity(), "There was a problem authorizing your email." +
                " Please try again later.", Toast.LENGTH_LONG).show();
    }

    private void emailResendFailure() {
        Toast.makeText(getActivity(), "There was a problem resending the email.", Toast.LENGTH_LONG).show();
    }

    private void handleReauthSuccess() {
        Toast.makeText(getActivity(), "Your account was successfully renewed.", Toast.LENGTH_LONG).show();
        // In the registration flow a renewed account goes back to FIRST_AUTH_CHECK so the activity
        // re-runs its checks. From account info, it just returns to the previous screen.
        if (!fromAccountInfoPage) {
            ((MainActivity) getActivity()).setRegistrationState(MainActivity.RegistrationState.FIRST_AUTH_CHECK);
        } else {
            ((MainActivity) getActivity()).onBackPressed();
        }
    }

    /**
     * Runs on the main thread through LocalBroadcastManager. Each action name here corresponds to
     * one outcome of a CloudHelper call started by this fragment.
     */
    private final BroadcastReceiver emailAuthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle;
            ((MainActivity) getActivity()).getProgressDialog().dismiss();
            switch (intent.getAction()) {
                case "EMAIL_AUTH_FAILURE":
                    generalFailure();
                    break;
                case "RENEW_EMAIL_AUTH_SUCCESS":
                    handleReauthSuccess();
                    break;
                case "RENEW_EMAIL_AUTH_FAILURE":
                    emailCodeIncorrect();
                    break;
                case "EMAIL_RESEND_SUCCESS":
                    bundle = intent.getExtras();
                    emailResent = true;
                    // Read from the broadcast extras. The sender must include an "email" extra, or
                    // the later submit sends a null address.
                    emailResentTo = bundle.getString("email");
                    emailResendSuccess();
                    break;
                case "EMAIL_RESEND_FAILURE":
                    emailResendFailure();
                    break;
                // The two DIFFERENT_EMAIL actions are registered and received, but the only effect
                // is the dismissal above.
                case "DIFFERENT_EMAIL_SUCCESS":
                    break;
                case "DIFFERENT_EMAIL_FAILURE":
                    break;
            }
        }
    };

    /**
     * The actions listed here decide which cases of the receiver's switch can actually be
     * delivered. A new case needs its action added here as well.
     */
    private static IntentFilter emailAuthIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RENEW_EMAIL_AUTH_FAILURE");
        intentFilter.addAction("RENEW_EMAIL_AUTH_SUCCESS");
        intentFilter.addAction("EMAIL_RESEND_SUCCESS");
        intentFilter.addAction("EMAIL_RESEND_FAILURE");
        intentFilter.addAction("DIFFERENT_EMAIL_SUCCESS");
        intentFilter.addAction("DIFFERENT_EMAIL_FAILURE");
        return intentFilter;
    }

    /**
     * The dialog is flagged as a new registration email and attached to the activity's fragment
     * manager, so it is not tied to this fragment's own child manager.
     */
    private void showChangeEmailAlertDialog() {
        addEmailDialogFragment = new AddEmailDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", "Please enter the new email address.");
        bundle.putBoolean("newRegistrationEmail", true);
        addEmailDialogFragment.setArguments(bundle);
        addEmailDialogFragment.show(getActivity().getFragmentManager(), "Alert Dialog Fragment");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistered after super while the fragment is still attached, so getActivity() still
        // returns the activity used for registration.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(emailAuthReceiver);
    }

    /**
     * Builds a titled error dialog with a single OK button that only dismisses it. Nothing else
     * happens when it is closed.
     */
    private void showErrorDialog(MainActivity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Error");
        builder.setMessage(message);

        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
