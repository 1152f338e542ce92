/*
 * A screen with number and message fields; send checks the number, stamps the current local time
 * and hands both texts to IncomingSms.sendSms.
 */
package com.caldalor.caldalor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SendSMS extends AppCompatActivity {

    private EditText numberField;
    private EditText messageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_sms);
        numberField = (EditText) findViewById(R.id.number);
        messageField = (EditText) findViewById(R.id.message);
    }

    public void send(View v) {
        String number = numberField.getText().toString();
        // An empty number puts the required-field error on that field and returns before anything
        // is sent; an empty message is not checked and goes through.
        if (TextUtils.isEmpty(number)) {
            numberField.setError(getString(R.string.error_field_required));
            numberField.requestFocus();
            return;
        }
        // 24-hour local time with zero-padded fields, so these strings sort in the same order as
        // the times they stand for.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        IncomingSms.sendSms(number, messageField.getText().toString(), getApplicationContext(), timestamp);
    }
}
