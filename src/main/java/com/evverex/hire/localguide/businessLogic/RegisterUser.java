/*
 * Builds two credential dialogs from the register_user layout. registerUser validates the form,
 * calls the registration service on a worker thread and reports back on the UI thread. signinUser
 * hides the registration-only fields and accepts the typed credentials without a network call.
 * Both store the email and password in shared preferences before calling
 * RegiterUserResult.success, which is the only way a caller learns of a successful outcome.
 * Buttons are created with null listeners and wired in onShow, because an AlertDialog closes
 * itself after a builder-supplied listener runs, even when validation fails.
 */
package com.evverex.hire.localguide.businessLogic;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.evverex.hire.localguide.BaseActivity;
import com.evverex.hire.localguide.HomeMapCategory;
import com.evverex.hire.localguide.R;
import com.evverex.hire.localguide.TermsAndConditions;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.SharePreferencesManager;
import com.evverex.hire.localguide.rapi.Rapi;

/**
 * Business logic to register a new user
 *
 */

public class RegisterUser {

    /**
     * Called on the UI thread with the credentials just saved. It is not called on cancel, on a
     * rejected registration, or on a missing reply.
     */
    public interface RegiterUserResult{
        public void success(String email, String password);
    }

    public static void registerUser(final HomeMapCategory baseActivity, final RegiterUserResult onSuccessfullRegistered){
        LayoutInflater layoutInflater = LayoutInflater.from(baseActivity);
        final View promptView = layoutInflater.inflate(R.layout.register_user,null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(baseActivity);
        alertDialogBuilder.setTitle("Register new user");
        alertDialogBuilder.setView(promptView);

        final EditText emailET = promptView.findViewById(R.id.email);
        emailET.requestFocus();
        emailET.setHint("Email");
        emailET.setTextColor(Color.BLACK);
        final EditText nicknameET = promptView.findViewById(R.id.nickName);
        nicknameET.setHint("Nick name");
        nicknameET.setTextColor(Color.BLACK);
        final EditText passwordET = promptView.findViewById(R.id.password);
        passwordET.setHint("Password");
        passwordET.setTextColor(Color.BLACK);
        final EditText retypePasswordET = promptView.findViewById(R.id.retypePassword);
        retypePasswordET.setHint("Retype Password");
        retypePasswordET.setTextColor(Color.BLACK);
        final CheckBox showPassword = promptView.findViewById(R.id.showPassword);
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A one-way switch: once checked, both fields show their text and the box is
                // disabled, so the password can't be hidden again while this dialog is open.
                if(isChecked){
                    passwordET.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    retypePasswordET.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPassword.setEnabled(false);
                }
            }
        });
        // These null listeners only create the buttons; the real handlers are attached in onShow
        // once the buttons exist.
        alertDialogBuilder.setPositiveButton(baseActivity.getString(R.string.register),null);
        alertDialogBuilder.setNeutralButton(baseActivity.getString(R.string.termsConditions),null);
        alertDialogBuilder.setNegativeButton(baseActivity.getString(R.string.cancel).toUpperCase(),null);
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // getButton returns the button only after the dialog is shown, which is why the
                // wiring happens inside this listener.
                Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final String email = emailET.getText().toString();
                        final String password = passwordET.getText().toString();
                        final String retypePassword = retypePasswordET.getText().toString();
                        final String nickname = nicknameET.getText().toString();
                        // Checks run in order and stop at the first failure, marking only that
                        // field. For example, a valid email with a two-letter nickname shows just
                        // the nickname error, and the passwords are not checked until it is fixed.
                        if(!Library.isValidEmail(email)){
                            emailET.setError("Email required");
                            return;
                        }if(nickname.length() < 3){
                            nicknameET.setError("A valid nickname is required (minimum 3 characters)");
                            return;
                        }if(password.length() < 6){
                            passwordET.setError("A valid password is required (minimum 6 characters)");
                            return;
                        }if(!retypePassword.equals(password)){
                            retypePasswordET.setError("You have to digit the same password");
                            return;
                        }

                        // The progress dialog is indeterminate and not cancelable, so the user
                        // waits for the reply. It is dismissed on both paths below.
                        final ProgressDialog progressDialog = ProgressDialog.show(baseActivity, "Registering", "Registering the user", true, false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // This is a blocking network call, hence the worker thread. All
                                // view work after it is posted back with runOnUiThread.
                                final JsonNode jsonNode = Rapi.registerUser(email,password, nickname);
                                if(jsonNode != null){
                                    baseActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            alert.dismiss();
                                            int status = jsonNode.get("status").asInt();
                                            String message = jsonNode.get("message").asText();
                                            // Status 0 means success. Any other value shows the
                                            // server's message in an error alert, and the caller's
                                            // callback is not invoked.
                                            if(status != 0){
                                                Library.securedAlert(baseActivity,  message ,
                                                        baseActivity.getString(R.string.close), baseActivity.getString(R.string.errorRegistering),false,null);

                                            } else {
                                                // The credentials are saved before the callback, so
                                                // the preferences already hold them when success
                                                // runs.
                                                SharePreferencesManager.getMe().setGenericString("email",email);
                                                SharePreferencesManager.getMe().setGenericString("password",password);
                                                onSuccessfullRegistered.success(email, password);
                                            }
                                        }
                                    });
                                }else{
                                    // A null reply gets a generic error, and the registration
                                    // dialog stays open, so the user can retry without retyping.
                                    baseActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            Library.securedAlert(baseActivity, "Errore nella registrazione",
                                                    baseActivity.getString(R.string.close), "Errore generico",false,null);
                                        }
                                    });
                                }

                            }
                        }).start();

                    }
                });
                b = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel only closes the dialog; no callback fires.
                        alert.dismiss();
                    }
                });
                b = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The form is discarded. The terms screen is started with request code
                        // 123, so the activity receives its result under that code.
                        alert.dismiss();
                        Intent i = new Intent(baseActivity, TermsAndConditions.class);
                        baseActivity.startActivityForResult(i,123);
                    }
                });
            }
        });

        // show triggers the onShow listener above, which wires the three buttons.
        alert.show();
    }

    public static void signinUser(final BaseActivity baseActivity, final RegiterUserResult onSuccessfullRegistered){
        LayoutInflater layoutInflater = LayoutInflater.from(baseActivity);
        // Reuses the registration layout. The nickname, retype-password and terms views are
        // hidden, so only email and password are read.
        final View promptView = layoutInflater.inflate(R.layout.register_user,null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(baseActivity);
        alertDialogBuilder.setTitle("Signin");
        alertDialogBuilder.setView(promptView);
        View termsAndCondition = promptView.findViewById(R.id.termsAndCondition);
        termsAndCondition.setVisibility(View.GONE);

        final EditText emailET = promptView.findViewById(R.id.email);
        emailET.requestFocus();
        emailET.setHint("Email");
        emailET.setTextColor(Color.BLACK);
        final EditText nicknameET = promptView.findViewById(R.id.nickName);
        nicknameET.setVisibility(View.GONE);
        final EditText passwordET = promptView.findViewById(R.id.password);
        passwordET.setHint("Password");
        passwordET.setTextColor(Color.BLACK);
        final EditText retypePasswordET = promptView.findViewById(R.id.retypePassword);
        retypePasswordET.setVisibility(View.GONE);
        final CheckBox showPassword = promptView.findViewById(R.id.showPassword);
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    passwordET.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    retypePasswordET.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPassword.setEnabled(false);
                }
            }
        });
        // The positive button keeps the register label from the shared strings.
        alertDialogBuilder.setPositiveButton(baseActivity.getString(R.string.register),null);
        alertDialogBuilder.setNegativeButton("CANCEL",null);
        final AlertDialog alert = alertDialogBuilder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        final String email = emailET.getText().toString();
                        final String password = passwordET.getText().toString();
                        // Uses the same first-failure ordering as registration: a valid email
                        // first, then a password of at least six characters.
                        if(!Library.isValidEmail(email)){
                            emailET.setError("Email is not valid");
                            return;
                        }if(password.length() < 6){
                            passwordET.setError("A valid password is required (minimum 6 characters)");
                            return;
                        }

                        // No service call is made. The thread only posts back to the UI thread,
                        // where the dialog closes and the credentials are saved and passed on
                        // exactly as typed.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                    baseActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            alert.dismiss();
                                                SharePreferencesManager.getMe().setGenericString("email", email);
                                                SharePreferencesManager.getMe().setGenericString("password", password);
                                                onSuccessfullRegistered.success(email,password);
                                        }
                                    });

                            }
                        }).start();

                    }
                });
                b = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alert.dismiss();
                    }
                });
            }
        });

        alert.show();
    }

}
