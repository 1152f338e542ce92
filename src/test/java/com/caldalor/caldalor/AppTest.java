/*
 * The base class for the Robolectric tests. Before each test it starts an SmsGateway, routes HTTPS
 * through it, makes AsyncTask work run inline, and fetches the "KEYS" preferences where the app
 * stores its account. After each test it stops the gateway and clears the app's static UI fields.
 * Helpers sign an account in, drain the main looper, deliver incoming SMS broadcasts and register
 * a contacts provider holding two fixed people.
 */
package com.caldalor.caldalor;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.android.internal.telephony.GsmAlphabet;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;

import javax.net.ssl.HttpsURLConnection;

import gateway.SmsGateway;

import static org.robolectric.Shadows.shadowOf;

// Runs each test against the gateway stand-in, reached through the JVM's proxy settings as the app's URLs stay.
// The stand-in speaks HTTPS only, so a request in plain HTTP fails.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    SmsGateway gateway;
    Application app;
    SharedPreferences keys;

    @Before
    public void startGateway() throws Exception {
        // Created with 0; the proxy port below is read back from gateway.port() rather than
        // assumed.
        gateway = new SmsGateway(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(gateway.port()));
        // Connections through the default HTTPS socket factory use the gateway's TLS context, so
        // the handshake with it succeeds.
        HttpsURLConnection.setDefaultSSLSocketFactory(gateway.tls.getSocketFactory());
        // AsyncTask background work runs on the calling thread, so a request has finished when
        // performClick returns, and idle() only has to deliver the results it posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        keys = app.getSharedPreferences("KEYS", Application.MODE_PRIVATE);
    }

    @After
    public void stopGateway() throws Exception {
        gateway.stop();
        // These statics survive from one test to the next in the same sandbox, so they are
        // returned to the app's starting values.
        MessagerChat.senderNumber = "";
        MessagerChat.adapter = null;
        InboxFragment.inboxAdapter = null;
    }

    /**
     * Mirrors a completed sign-in: the gateway knows the account, and the preferences hold it with
     * Firstrun set, which LoginActivity treats as already signed in.
     */
    void signedIn(String username, String password) {
        gateway.accounts.put(username, password);
        keys.edit().putString("Username", username).putString("Password", password).putBoolean("Firstrun", true).commit();
    }

    static void idle() {
        // Runs every task queued on the main looper, such as broadcast deliveries and posted
        // AsyncTask results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Delivers an SMS_RECEIVED broadcast holding a GSM SMS-DELIVER PDU for each body from `from` (+digits or a name).
    void receive(String from, String... bodies) throws Exception {
        Object[] pdus = new Object[bodies.length];
        for (int p = 0; p < bodies.length; p++) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            // The first byte is the service-centre address length, 0 for none; the second is the
            // PDU's first octet.
            pdu.write(new byte[]{0, 0x04}, 0, 2);
            if (from.startsWith("+")) {
                // Digits are paired low nibble first and padded with F to an even count: "+919"
                // becomes "919F", writes a length byte of 3, then 0x19 and 0xF9. With an even
                // count such as "+91", the loop stops before the lone F and writes length 2, then
                // 0x19.
                String digits = from.substring(1) + "F";
                pdu.write(digits.length() - 1);
                pdu.write(0x91);
                for (int i = 0; i + 1 < digits.length(); i += 2) {
                    pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
                }
            } else {
                // stringToGsm7BitPacked puts a septet count in byte 0, so the address skips that
                // byte, and its length field counts semi-octets of packed data: 3 packed bytes
                // give 6.
                byte[] name = GsmAlphabet.stringToGsm7BitPacked(from);
                pdu.write((name.length - 1) * 2);
                pdu.write(0xD0);
                pdu.write(name, 1, name.length - 1);
            }
            // Protocol identifier, data coding scheme and a seven-byte service-centre timestamp,
            // the same for every PDU.
            pdu.write(new byte[]{0, 0, 0x62, 0x21, 0x61, 0x12, 0, 0, 0}, 0, 9);
            byte[] text = GsmAlphabet.stringToGsm7BitPacked(bodies[p]);
            // Written whole: here the leading septet count serves as the user-data length, so "Hi"
            // starts with 2.
            pdu.write(text, 0, text.length);
            pdus[p] = pdu.toByteArray();
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        app.sendBroadcast(intent);
        // The broadcast is queued on the main looper, so its receivers have run once this returns.
        idle();
    }

    // The host's contacts provider: PhoneLookup by number and the list of phone numbers.
    public static class Contacts extends ContentProvider {
        static final String[][] PEOPLE = {{"Asha", "+91 98765 43210"}, {"Ravi", "+91 91234 56789"}};

        static void register() {
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // These names are the values of _ID, DISPLAY_NAME and NUMBER in ContactsContract, so
            // app code that reads columns by those constants finds them.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "display_name", "data1"});
            for (int i = 0; i < PEOPLE.length; i++) {
                String number = PEOPLE[i][1].replace(" ", "");
                // Projection, selection and sort order are ignored. A phone_lookup URI keeps only
                // the person whose number without spaces equals its last segment, so
                // "/phone_lookup/+919876543210" yields Asha alone; any other URI gets everyone, in
                // array order.
                if (!uri.getPath().startsWith("/phone_lookup/") || number.equals(uri.getLastPathSegment())) {
                    // _id values start at 1.
                    cursor.addRow(new Object[]{i + 1, PEOPLE[i][0], PEOPLE[i][1]});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
