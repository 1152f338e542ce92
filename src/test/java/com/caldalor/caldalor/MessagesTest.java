/*
 * Runs the messaging screens and services against a test gateway and checks each result in two
 * places: the gateway's outbox and the message store, read back through conversation(). Outgoing
 * messages are stored with type 1 and "read", and incoming ones with type 0 and "unread" until a
 * chat shows them. Each test first calls signedIn, then sends or receives, and asserts only after
 * idle() where gateway traffic is involved.
 */
package com.caldalor.caldalor;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTest {

    // message|type|readState of each message of the conversation, oldest first
    String conversation(String number) {
        // The rows are joined as text so that a whole conversation can be compared with one
        // string; columns 0, 1 and 3 are read and column 2 is skipped.
        StringBuilder rows = new StringBuilder();
        Cursor cursor = new MessageStore(app).getConversation(number);
        while (cursor.moveToNext()) {
            rows.append(cursor.getString(0)).append('|').append(cursor.getString(1)).append('|').append(cursor.getString(3)).append(';');
        }
        cursor.close();
        return rows.toString();
    }

    @Test
    public void sendSmsGoesThroughTheGatewayAndIsKeptAsSent() {
        signedIn("9000000000", "secret");
        SendSMS send = Robolectric.setupActivity(SendSMS.class);
        EditText number = (EditText) send.findViewById(R.id.number);
        ((EditText) send.findViewById(R.id.message)).setText("Hello Asha");
        send.findViewById(R.id.send).performClick();
        // The first click has an empty number, so the required-field error must appear and nothing
        // may reach the gateway.
        assertEquals(send.getString(R.string.error_field_required), number.getError());
        assertTrue(gateway.outbox.isEmpty());

        number.setText("9876543210");
        send.findViewById(R.id.send).performClick();
        idle();
        // The gateway logs each SMS as "number: message", so this entry proves the number and text
        // arrived unchanged.
        assertEquals(Arrays.asList("9876543210: Hello Asha"), gateway.outbox);
        assertEquals("SMS sent to 9876543210", ShadowToast.getTextOfLatestToast());
        // The sent copy is stored as type 1 and already read.
        assertEquals("Hello Asha|1|read;", conversation("9876543210"));
    }

    @Test
    public void anSmsIsKeptUnreadAndItsNotificationOpensTheChat() throws Exception {
        signedIn("9000000000", "secret");
        Contacts.register();
        receive("+919876543210", "Are you coming?");
        assertEquals("Are you coming?|0|unread;", conversation("+919876543210"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The title is the contact name "Asha", not the number, once Contacts.register() has run.
        assertEquals("Asha", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you coming?", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The pending intent may hold several saved intents; the chat intent is the last one.
        Intent chat = intents[intents.length - 1];
        assertEquals(MessagerChat.class.getName(), chat.getComponent().getClassName());
        assertEquals("+919876543210", chat.getStringExtra("sender"));
    }

    @Test
    public void anSmsRelayedByTheGatewayIsKeptFromTheNumberInItsBody() throws Exception {
        signedIn("9000000000", "secret");
        // In a relayed SMS the body starts with the real number and ends with a reply trailer. For
        // "9876543210 See you at six Reply: sms.caldalor." the message is stored as "See you at
        // six" under 9876543210, not under the sender "CaldaLor".
        receive("CaldaLor", "9876543210 See you at six Reply: sms.caldalor.");
        assertEquals("See you at six|0|unread;", conversation("9876543210"));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("9876543210", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void eachPartIsKeptThoughNoScreenIsOpen() throws Exception {
        signedIn("9000000000", "secret");
        // Two parts in one receive call give two rows in arrival order, even with no activity
        // running.
        receive("+919876543210", "Are you coming?", "Call me");
        assertEquals("Are you coming?|0|unread;Call me|0|unread;", conversation("+919876543210"));
    }

    @Test
    public void thePopupRepliesThroughTheGateway() throws Exception {
        signedIn("9000000000", "secret");
        // The Popup preference makes an incoming SMS open a dialog as well.
        keys.edit().putBoolean("Popup", true).commit();
        receive("+919876543210", "Are you coming?");
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("+919876543210", ((TextView) popup.findViewById(R.id.sender)).getText().toString());
        assertEquals("Are you coming?", ((TextView) popup.findViewById(R.id.rcv_message)).getText().toString());
        ((EditText) popup.findViewById(R.id.send_message)).setText("On my way");
        popup.findViewById(R.id.send).performClick();
        idle();
        assertEquals(Arrays.asList("9876543210: On my way"), gateway.outbox);
        // The reply is sent and stored under the bare 10-digit number, so it is looked up there
        // rather than under +919876543210.
        assertEquals("On my way|1|read;", conversation("9876543210"));
    }

    @Test
    public void anOpenChatGetsTheNewMessageAtOnceAndMarksItRead() throws Exception {
        signedIn("9000000000", "secret");
        Intent intent = new Intent(app, MessagerChat.class).putExtra("sender", "+919876543210");
        Robolectric.buildActivity(MessagerChat.class, intent).setup();
        receive("+919876543210", "Are you coming?");
        // The open chat's shared adapter must already hold the message, and the stored row is read
        // even though it arrived as type 0.
        assertEquals(Arrays.asList("Are you coming?"), MessagerChat.adapter.messages);
        assertEquals("Are you coming?|0|read;", conversation("+919876543210"));
    }

    @Test
    public void theChatShowsTheConversationInOrderAndMarksItRead() {
        MessageStore store = new MessageStore(app);
        // The timestamps fix the order; one row goes to another number to check that opening this
        // chat leaves other conversations alone.
        store.insertMessage("+919876543210", "9000000000", "Hi", "0", "unread", "2026-12-01 10:00:00");
        store.insertMessage("9000000000", "+919876543210", "Hello", "1", "read", "2026-12-01 10:01:00");
        store.insertMessage("+911111111111", "9000000000", "Other chat", "0", "unread", "2026-12-01 10:02:00");
        store.insertMessage("+919876543210", "9000000000", "How are you?", "0", "unread", "2026-12-01 10:03:00");
        Intent intent = new Intent(app, MessagerChat.class).putExtra("sender", "+919876543210");
        Robolectric.buildActivity(MessagerChat.class, intent).setup();
        // Rows from both directions appear, ordered by time: incoming rows have the contact as
        // sender and the outgoing row has the contact as receiver.
        assertEquals(Arrays.asList("Hi", "Hello", "How are you?"), MessagerChat.adapter.messages);
        assertEquals(Arrays.asList("0", "1", "0"), MessagerChat.adapter.types);
        assertEquals("Hi|0|read;Hello|1|read;How are you?|0|read;", conversation("+919876543210"));
        // Only the opened conversation is marked read; the other number's row stays unread.
        assertEquals("Other chat|0|unread;", conversation("+911111111111"));
    }
}
