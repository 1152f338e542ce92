/*
 * Builds a two-line list of phone contacts on a cursor adapter that starts with no cursor, so the
 * list stays empty until READ_CONTACTS is held. onCreateView either loads at once or asks the
 * hosting activity for the permission with request code 2. onRequestPermissionsResult loads when
 * that code comes back granted. Tapping a row reads the number from the adapter's current cursor
 * and starts MessagerChat with it as the "sender" extra.
 */
package com.caldalor.caldalor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

// The Contacts page: the phone's contacts; a tap opens the chat with that number.
public class ContactsFragment extends Fragment {

    /**
     * Shared by the list, the click listener and loadContacts, which swaps its cursor in.
     */
    private SimpleCursorAdapter contactsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView contactList = new ListView(getActivity());
        // The from/to arrays pair the name with text1 and the number with text2; flag 0 registers
        // no content observer, so the list does not refresh by itself when contacts change.
        contactsAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        contactList.setAdapter(contactsAdapter);
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = contactsAdapter.getCursor();
                cursor.moveToPosition(position);
                Intent intent = new Intent(getActivity(), MessagerChat.class);
                // Whitespace is removed, so a stored "+91 91234 56789" reaches the chat as
                // "+919123456789".
                intent.putExtra("sender", cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER)).replaceAll("\\s+", ""));
                startActivity(intent);
            }
        });
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            // The request is made through the activity, so the grant arrives in the activity's
            // callback; this fragment's onRequestPermissionsResult runs only if that result is
            // passed on to it.
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 2);
        }
        return contactList;
    }

    private void loadContacts() {
        // changeCursor closes any cursor the adapter already held; rows are sorted by display
        // name, and _id is in the projection because CursorAdapter requires that column.
        contactsAdapter.changeCursor(getActivity().getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME + " ASC"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which matches the single permission requested with
        // code 2.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }
}
