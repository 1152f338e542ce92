/*
 * Login screen for the gateway account, skipped straight to MainActivity when "Firstrun" is
 * already set. attemptLogin validates the form, asks for the SMS and storage permissions on
 * Android 6.0 and later, and runs LoginTask. LoginTask posts the credentials and reads back a
 * numeric status. A status of 1 saves the username, password and "Firstrun" to the "KEYS"
 * preferences and opens SendSMS. The username and password fields hold the last attempt so the
 * permission callback can start the task once the user answers the dialog.
 */
package com.caldalor.caldalor;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class LoginActivity extends android.support.v7.app.AppCompatActivity {

    // UI references.
    private AutoCompleteTextView emailField;
    private EditText passwordField;
    private SharedPreferences prefs;
    private LoginTask loginTask = null;
    private ProgressDialog progressDialog;
    /**
     * Set by attemptLogin and read again by onRequestPermissionsResult, which has no form values
     * of its own.
     */
    String username, password;


    /**
     * Requires at least four characters: "abcd" passes, "abc" fails.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 3;
    }

    private void attemptLogin() {

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        username = emailField.getText().toString();
        password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // An empty password skips this check, so only a non-empty password of three or fewer
        // characters is flagged.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Checked second, so when both fields fail, focus moves to the username field.
        if (TextUtils.isEmpty(username)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {

            focusView.requestFocus();
        } else {

            // Below API 23, permissions are granted at install time, so the task starts directly.
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.M) {
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECEIVE_SMS);
                int permissionCheck2 = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE);

                // If either permission is missing, both are requested with request code 1, and
                // login continues only in onRequestPermissionsResult.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED ||
                        permissionCheck2 != PackageManager.PERMISSION_GRANTED) {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(this, new
                            String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);


                } else {
                    loginTask = new LoginTask(username, password);
                    loginTask.execute((Void) null);
                }
            } else {
                loginTask = new LoginTask(username, password);
                loginTask.execute((Void) null);
            }
        }
    }

    public void SignUp(View v) {
        Intent i = new Intent(this, WebPages.class);
        i.putExtra("category", "signup");
        startActivity(i);
    }

    public void frgtpswd(View v) {
        Intent i = new Intent(this, WebPages.class);
        i.putExtra("category", "frgtpswd");
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("KEYS", MODE_PRIVATE);


        // "Firstrun" becomes true only after a successful login, so returning users bypass the
        // form; finish() removes this activity from the back stack.
        if (prefs.getBoolean("Firstrun", false)) {

            startActivity(new Intent(this, MainActivity.class));

            finish();
        } else {
            setContentView(R.layout.activity_login);
            // Set up the login form.
            emailField = (AutoCompleteTextView) findViewById(R.id.email);

            passwordField = (EditText) findViewById(R.id.password);

            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // Fires for the password field's custom IME action id or for the Enter key,
                    // which reports IME_NULL.
                    if (id == R.id.login || id == EditorInfo.IME_NULL) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });


            Button button = (Button) findViewById(R.id.email_sign_in_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptLogin();
                }
            });
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in attemptLogin. Login starts only when both requested
            // permissions were granted; otherwise the form stays as it was and no message is
            // shown.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    loginTask = new LoginTask(username, password);
                    loginTask.execute((Void) null);

                }
                break;
            }
        }
    }


    public class LoginTask extends AsyncTask<Void, Void, String> {

        private final String username;
        private final String password;


        /**
         * The credentials are copied at construction, so later edits to the form do not change
         * this request.
         */
        LoginTask(String username, String password) {
            this.username = username;
            this.password = password;

        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage("Intializing");

            progressDialog.show();
        }


        /**
         * Posts the URL-encoded username and password and returns only the first line of the
         * response, or an "Exception: <message>" string on any failure.
         */
        protected String requestLogin(Void... params) {
            String finalResult;
            try {


                String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
                data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");

                String urlString = "https://sms-gateway.example/CaldaLorLogin.php"; // URL to call

                URL url = new URL(urlString);
                URLConnection conn = url.openConnection();
                conn.setDoOutput(true);
                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
                wr.flush();
                wr.close();

                // Get the server response

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();

                // Read the first line of the server response
                String line = reader.readLine();
                if (line != null) {
                    sb.append(line);
                }
                reader.close();
                finalResult = sb.toString();
            } catch (Exception e) {
                finalResult = "Exception: " + e.getMessage();
            }

            return finalResult;
        }

        @Override
        protected String doInBackground(Void... params) {
            return requestLogin(params);
        }

        @Override
        protected void onPostExecute(String loginResult) {
            onLoginResult(loginResult);
        }

        /**
         * Expects the response to be an integer, with surrounding whitespace allowed. 1 means
         * success, and any other number shows "LoginUnsucessful". A non-numeric reply, including
         * the exception string from requestLogin, fails parsing and shows "Facing Error". The
         * progress dialog is dismissed in every case.
         */
        protected void onLoginResult(String loginResult) {

            try {
                int status = Integer.parseInt(loginResult.trim());
                if (status == 1) {
                    Toast.makeText(LoginActivity.this,
                            "LoginSucessful", Toast.LENGTH_SHORT).show();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("Username", username);
                    editor.putString("Password", password);
                    editor.putBoolean("Firstrun", true);
                    // commit() writes synchronously, so the credentials and flag are stored before
                    // SendSMS starts; IncomingSms and sendSms read them from these same
                    // preferences.
                    editor.commit();
                    Intent myIntent = new Intent(LoginActivity.this, SendSMS.class);
                    startActivity(myIntent);
                    finish();
                } else
                    Toast.makeText(LoginActivity.this, "LoginUnsucessful",
                            Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                Toast.makeText(LoginActivity.this, "Facing Error", Toast.LENGTH_SHORT).show();
            }
            progressDialog.dismiss();
        }

    }


}
