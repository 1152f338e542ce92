/*
 * Handles each incoming SMS broadcast. It decodes the PDUs, stores every message through
 * MessageStore, and raises a notification and a floating reply dialog depending on the "KEYS"
 * preferences. It then pushes the message into the static inbox and chat adapters and refreshes
 * their views. Senders whose address contains "caldalor" are relayed messages: the first ten
 * non-whitespace characters of the body become the sender number, and the text from index 11
 * becomes the message. Replies from the dialog go through sendSms, which posts to an HTTP gateway
 * on a background task and stores the sent message.
 */
package com.caldalor.caldalor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IncomingSms extends BroadcastReceiver {
    final SmsManager smsManager = SmsManager.getDefault();
    private SharedPreferences prefs;
    /**
     * Timestamp of the message most recently stored by onReceive. The chat-update step reads it so
     * that a row appended to an open chat carries the same time as the stored record.
     */
    private String lastTimestamp;


    /**
     * Looks up a display name for a phone number through the contacts PhoneLookup filter URI.
     * Returns the name from the first matching row. Returns null when there is no match, no
     * resolver or no cursor, or when an exception occurs, which is only logged. Callers fall back
     * to the raw number on null.
     */
    private String getContactName(String phone, Context context) {
        String name = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            String[] projection = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME};

            ContentResolver cr = context.getContentResolver();
            if (cr != null) {
                // Rows are sorted by display name, so when several contacts match the number, the
                // alphabetically first name is returned.
                Cursor cursor = cr.query(uri, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        Log.e("Info", "Contact Display Name : " + name);
                    } else {
                        name = null;
                    }
                    // Reached on both the match and no-match paths; only an exception between the
                    // query and this line skips it.
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            Log.e("Error", "Error in loadContactRecord : " + ex.toString());
        }

        return name;
    }

    /**
     * Posts a message to the web gateway on an AsyncTask and toasts the result from onPostExecute
     * on the main thread. The number and message go to the server as given; the timestamp is used
     * only for the local record.
     */
    public static void sendSms(final String number, final String message, final Context appContext, final String timestamp) {
        class SendSmsTask extends AsyncTask<Void, Void, String> {

            @Override
            protected String doInBackground(Void... params) {
                return sendInBackground(params);
            }

            @Override
            protected void onPostExecute(String sendResult) {
                showResult(sendResult);
            }

            /**
             * Builds a URL-encoded form body from the stored "KEYS" credentials plus the number
             * and message, POSTs it, and returns only the first line of the response. Any failure
             * (encoding, network or storage) becomes an "Exception: <message>" string instead of
             * being thrown, so the toast always has text to show.
             */
            protected String sendInBackground(Void... params) {
                String finalResult;
                try {
                    SharedPreferences sharedpreferences = appContext.getSharedPreferences("KEYS", Context.MODE_PRIVATE);
                    String username = sharedpreferences.getString("Username", "");
                    String password = sharedpreferences.getString("Password", "");


                    String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
                    data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
                    data += "&" + URLEncoder.encode("number", "UTF-8") + "=" + URLEncoder.encode(number, "UTF-8");
                    data += "&" + URLEncoder.encode("message", "UTF-8") + "=" + URLEncoder.encode(message, "UTF-8");

                    String urlString = "https://sms-gateway.example/way2sms.php"; // URL to call

                    URL url = new URL(urlString);
                    URLConnection conn = url.openConnection();
                    // Enabling output turns the request into a POST carrying the form body written
                    // below.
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
                    // The sent message is stored with type "1" and state "read" once the response
                    // has been read, whatever its first line says. It is skipped only if an
                    // exception occurs before this point.
                    MessageStore messageStore = new MessageStore(appContext);
                    messageStore.insertMessage(username, number, message.trim(), "1", "read", timestamp);
                    finalResult = sb.toString();
                } catch (Exception e) {
                    finalResult = "Exception: " + e.getMessage();
                }
                return finalResult;
            }

            protected void showResult(String sendResult) {
                Toast.makeText(appContext, sendResult, Toast.LENGTH_SHORT).show();
            }

        }

        new SendSmsTask().execute();
    }

    /**
     * Treats every PDU in the broadcast as a separate message and runs the same sequence for each:
     * store, notify, popup, update the inbox, update the open chat, refresh views. The store,
     * notification, inbox and chat steps have their own catch blocks, so a failure there lets
     * later steps run. An exception that escapes, for example from a missing "pdus" extra or from
     * the popup step, is logged by the outer catch and ends the loop.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //---get the SMS message passed in---
        this.prefs = context.getSharedPreferences("KEYS", Context.MODE_PRIVATE);
        Bundle bundle = intent.getExtras();
        try {
            if (bundle != null) {
                //---retrieve the SMS message received---
                Object[] pdusObj = (Object[]) bundle.get("pdus");
                for (int i = 0; i < pdusObj.length; i++) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    String senderNum = currentMessage.getDisplayOriginatingAddress();
                    String message = currentMessage.getDisplayMessageBody();

                    Log.i("SmsReceiver", "senderNum: " + senderNum + "; message: " + message);
                    // Logged-in username saved by LoginActivity. It is the second party of each
                    // incoming row, mirroring sendSms, where it is the first.
                    String username = prefs.getString("Username", "");
                    MessageStore messageStore = new MessageStore(context);
                    int end;
                    try {
                        // Relayed-message path. Example: the body "9876543210 Hello there" gives
                        // the number "9876543210" (whitespace removed, first ten characters) and
                        // the text "Hello there" (from index 11, trimmed). The number is cut from
                        // the whitespace-stripped body but the text from the original body. Both
                        // offsets line up only when the body starts with those ten characters and
                        // one separator.
                        if (senderNum.toLowerCase().contains("caldalor")) {

                            end = message.length();
                            // "Download" is tested before "Reply", so a body containing both loses
                            // only the trailing 50 characters.
                            if (message.contains("Download")) {
                                end = end - 50;// drop the trailing 50-character download notice
                                message = message.substring(0, end);
                            } else if (message.contains("Reply")) {
                                // Drops the last 21 characters when the body contains "Reply" but
                                // not "Download". Because message is reassigned, every later step
                                // uses the shortened body. A body shorter than the cut throws, and
                                // the empty catch below skips storing it.
                                end = end - 21;
                                message = message.substring(0, end);
                            }
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = new Date();
                            String timestamp = formatter.format(date);
                            // Saved in the field before insertion so the chat step further down
                            // can reuse the same value.
                            this.lastTimestamp = timestamp;
                            // The ten-character number replaces the relaying address as the sender
                            // of the stored row.
                            String CaldaLorNumber = message.replaceAll("\\s+", "").substring(0, 10);
                            String CaldaLorMessage = message.substring(11).trim();
                            // Incoming rows are stored with type "0" and state "unread"; the chat
                            // step may later mark them read.
                            messageStore.insertMessage(CaldaLorNumber, username, CaldaLorMessage, "0", "unread", timestamp);
                        } else {
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = new Date();
                            String timestamp = formatter.format(date);
                            this.lastTimestamp = timestamp;
                            messageStore.insertMessage(senderNum, username, message.trim(), "0", "unread", timestamp);
                        }
                    } catch (Exception e) {}
                    // "Firstrun" is set true by LoginActivity after a successful login, so
                    // notifications are raised only for a logged-in user.
                    if (prefs.getBoolean("Firstrun", false)) {
                        try {

                            String name = senderNum;
                            String text;

                            Intent notificationIntent = new Intent(context, MessagerChat.class);
                            if (senderNum.toLowerCase().contains("caldalor")) {
                                // When no contact matches, the notification title falls back to
                                // the ten-character number itself.
                                if (getContactName(message.replaceAll("\\s+", "").substring(0, 10), context) != null) {
                                    name = getContactName(message.replaceAll("\\s+", "").substring(0, 10), context);
                                } else name = message.replaceAll("\\s+", "").substring(0, 10);
                                // The "sender" extra tells MessagerChat which conversation to
                                // open. For relayed messages it is the parsed number, not the
                                // relaying address.
                                notificationIntent.putExtra("sender", message.replaceAll("\\s+", "").substring(0, 10));
                                text = message.substring(11).trim();
                            } else {
                                if (getContactName(senderNum, context) != null) {
                                    name = getContactName(senderNum, context);
                                }
                                notificationIntent.putExtra("sender", senderNum);
                                text = message.trim();
                            }


                            int icon = R.drawable.notification;

                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                                    .setSmallIcon(icon)
                                    .setContentTitle(name)
                                    .setContentText(text)
                                    .setTicker("Notification From CaldaLor")
                                    .setAutoCancel(true);

                            // Adding MessagerChat's parent stack makes Back from the opened chat
                            // go to its declared parent activity.
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                            stackBuilder.addParentStack(MessagerChat.class);
                            stackBuilder.addNextIntent(notificationIntent);
                            // Request code 0 is used for every message, and FLAG_UPDATE_CURRENT
                            // replaces the extras of the existing pending intent. Tapping the
                            // notification therefore opens the chat for the latest sender.
                            // FLAG_ONE_SHOT lets the intent fire once.
                            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,
                                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                            mBuilder.setContentIntent(pendingIntent);
                            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // The notification id is fixed at 0, so each new message replaces the
                            // previous notification instead of adding another.
                            mNotificationManager.notify(0, mBuilder.build());

                            try {
                                // The default notification sound is played separately; a failure
                                // here is printed and does not undo the notification already
                                // posted.
                                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                Ringtone r = RingtoneManager.getRingtone(context, notification);
                                r.play();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        } catch (Exception e) {

                        }
                    }
                    // "Popup" is toggled from the MainActivity options menu and is checked
                    // regardless of "Firstrun". The two branches differ only in how the displayed
                    // sender and the reply number are derived.
                    if (prefs.getBoolean("Popup", false)) {
                        if (senderNum.toLowerCase().contains("caldalor")) {
                            // A receiver has no activity, so the dialog is built on the
                            // application context. The system-alert window type set below is what
                            // lets such a dialog appear over other apps.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context.getApplicationContext(), R.style.AppTheme);
                            AlertDialog dialog;

                            LayoutInflater inflater = LayoutInflater.from(context);
                            View alertView = inflater.inflate(R.layout.alert_received_sms, null);
                            TextView sender = (TextView) alertView.findViewById(R.id.sender);
                            TextView rcvmessage = (TextView) alertView.findViewById(R.id.rcv_message);
                            EditText replyInput = (EditText) alertView.findViewById(R.id.send_message);
                            ImageButton sendButton = (ImageButton) alertView.findViewById(R.id.send);

                            if (getContactName(message.replaceAll("\\s+", "").substring(0, 10), context) != null) {
                                sender.setText(getContactName(message.replaceAll("\\s+", "").substring(0, 10), context));
                            } else sender.setText(message.replaceAll("\\s+", "").substring(0, 10));
                            rcvmessage.setText(message.substring(11).trim());
                            builder.setView(alertView);
                            dialog = builder.create();
                            // requestFeature must be called before show(), which is why the title
                            // is removed first and the size is adjusted only afterwards.
                            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            dialog.getWindow().setType(
                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            dialog.show();
                            // Copies the shown window's attributes, then widens the dialog to full
                            // screen width while keeping its height fitted to the content.
                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                            Window window = dialog.getWindow();
                            lp.copyFrom(window.getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            window.setAttributes(lp);
                            // A final copy is needed because message is reassigned earlier in the
                            // loop and so cannot be captured by the listener.
                            final String body = message;
                            sendButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // For a relayed message, the reply goes to the same first ten
                                    // non-whitespace characters of the body shown in the dialog.
                                    String num = body.replaceAll("\\s+", "").substring(0, 10);
                                    // The reply's timestamp is taken at click time, not when the
                                    // SMS arrived.
                                    sendSms(num, replyInput.getText().toString(), context, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(context.getApplicationContext(), R.style.AppTheme);
                            final AlertDialog dialog;

                            LayoutInflater inflater = LayoutInflater.from(context);
                            final View alertView = inflater.inflate(R.layout.alert_received_sms, null);
                            TextView sender = (TextView) alertView.findViewById(R.id.sender);
                            TextView rcvmessage = (TextView) alertView.findViewById(R.id.rcv_message);
                            final EditText replyInput = (EditText) alertView.findViewById(R.id.send_message);
                            ImageButton sendButton = (ImageButton) alertView.findViewById(R.id.send);

                            // The lookup uses the sender address with whitespace removed; the
                            // displayed name falls back to the address as received.
                            if (getContactName(senderNum.replaceAll("\\s+", ""), context) != null) {
                                sender.setText(getContactName(senderNum.replaceAll("\\s+", ""), context));
                            } else sender.setText(senderNum);
                            rcvmessage.setText(message);
                            builder.setView(alertView);
                            dialog = builder.create();
                            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            dialog.getWindow().setType(
                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            dialog.show();
                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                            Window window = dialog.getWindow();
                            lp.copyFrom(window.getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                            window.setAttributes(lp);
                            sendButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Keeps at most the last ten characters of the
                                    // whitespace-stripped sender. Example: "+1 555 010 0199"
                                    // becomes "+15550100199" (12 characters) and then
                                    // "5550100199". Math.max keeps an address of ten or fewer
                                    // characters whole.
                                    String num = senderNum.replaceAll("\\s+", "");
                                    num = num.substring(Math.max(0, num.length() - 10));
                                    sendSms(num, replyInput.getText().toString(), context, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                    dialog.dismiss();
                                }
                            });
                        }

                    }
                    // The inbox adapter keeps four parallel lists (senders, messages, types,
                    // readStates) whose entries must stay at matching indices. An existing entry
                    // for this sender is removed from all four, and a new one is inserted at index
                    // 0. Each sender therefore appears once, with the newest conversation on top.
                    // Any exception, including one from a null adapter, is swallowed.
                    try {
                        if (senderNum.toLowerCase().contains("caldalor")) {
                            String sendNum = (message.replaceAll("\\s+", "").substring(0, 10));
                            if (InboxFragment.inboxAdapter.senders.contains(sendNum)) {
                                int position = InboxFragment.inboxAdapter.senders.indexOf(sendNum);
                                InboxFragment.inboxAdapter.senders.remove(position);
                                InboxFragment.inboxAdapter.messages.remove(position);
                                InboxFragment.inboxAdapter.types.remove(position);
                                InboxFragment.inboxAdapter.readStates.remove(position);
                            }
                            InboxFragment.inboxAdapter.senders.add(0, sendNum);
                            InboxFragment.inboxAdapter.messages.add(0, message.substring(11).trim());
                            InboxFragment.inboxAdapter.types.add(0, "Received");
                            InboxFragment.inboxAdapter.readStates.add(0, "unread");
                        } else {
                            if (InboxFragment.inboxAdapter.senders.contains(senderNum)) {
                                int position = InboxFragment.inboxAdapter.senders.indexOf(senderNum);
                                InboxFragment.inboxAdapter.senders.remove(position);
                                InboxFragment.inboxAdapter.messages.remove(position);
                                InboxFragment.inboxAdapter.types.remove(position);
                                InboxFragment.inboxAdapter.readStates.remove(position);
                            }
                            InboxFragment.inboxAdapter.senders.add(0, senderNum);
                            InboxFragment.inboxAdapter.messages.add(0, message.trim());
                            InboxFragment.inboxAdapter.types.add(0, "Received");
                            InboxFragment.inboxAdapter.readStates.add(0, "unread");
                        }
                    } catch (Exception e) {

                    }
                    // When MessagerChat's static senderNumber matches this sender, the message is
                    // appended to the chat adapter's parallel lists. It gets type "0" and the same
                    // lastTimestamp used for storage, and the stored conversation is marked read.
                    try {
                        if (senderNum.toLowerCase().contains("caldalor")) {
                            String sendNum = (message.replaceAll("\\s+", "").substring(0, 10));
                            if (MessagerChat.senderNumber.contains(sendNum)) {
                                MessagerChat.adapter.messages.add(message.substring(11).trim());
                                MessagerChat.adapter.types.add("0");
                                MessagerChat.adapter.times.add(this.lastTimestamp);
                                messageStore.markRead(sendNum, "read");
                            }
                        } else {
                            if (MessagerChat.senderNumber.contains(senderNum)) {
                                MessagerChat.adapter.messages.add(message.trim());
                                MessagerChat.adapter.types.add("0");
                                MessagerChat.adapter.times.add(this.lastTimestamp);
                                messageStore.markRead(senderNum, "read");
                            }
                        }
                    } catch (Exception e) {

                    }
                    // Selecting position getCount() scrolls the list to the newly appended last
                    // row.
                    if (MessagerChat.adapter != null) {
                        MessagerChat.adapter.notifyDataSetChanged();
                        MessagerChat.messageList.invalidateViews();
                        MessagerChat.messageList.setSelection(MessagerChat.adapter.getCount());
                    }

                    // Runs after the inbox lists were reordered above, so the moved entry is drawn
                    // at the top.
                    if (InboxFragment.inboxAdapter != null) {
                        InboxFragment.inboxAdapter.notifyDataSetChanged();
                        InboxFragment.recyclerView.invalidate();
                    }

                }
            }
        } catch (Exception e) {
            Log.e("SmsReceiver", "Exception smsReceiver" + e);

        }
    }
}
