/*
 * Opens for the number passed as the "sender" extra, fills a list with that number's stored
 * messages oldest first, and then marks its received messages as read. While the activity is
 * resumed, the static senderNumber holds its number, and the static adapter and list view point at
 * its widgets, so code elsewhere can tell which chat is visible and append to it. Sent rows are
 * right-aligned and received rows left-aligned, each on its own background color.
 */
package com.caldalor.caldalor;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// One number's conversation; IncomingSms adds to it while it is on screen.
public class MessagerChat extends AppCompatActivity {

    /**
     * The empty string means no chat is in the foreground.
     */
    public static String senderNumber = "";
    public static ChatAdapter adapter;
    public static ListView messageList;
    /**
     * An instance copy of the extra, so onResume can publish it again after a pause.
     */
    private String number;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        number = getIntent().getStringExtra("sender");
        setTitle(number);
        adapter = new ChatAdapter();
        messageList = new ListView(this);
        messageList.setAdapter(adapter);
        setContentView(messageList);
        MessageStore messageStore = new MessageStore(this);
        Cursor cursor = messageStore.getConversation(number);
        // Columns 0 to 2 are message, type and timestamp; the fourth column, readState, is not
        // read here.
        while (cursor.moveToNext()) {
            adapter.messages.add(cursor.getString(0));
            adapter.types.add(cursor.getString(1));
            adapter.times.add(cursor.getString(2));
        }
        cursor.close();
        // Runs after the rows are loaded, so the new read state shows up only when the inbox next
        // refreshes.
        messageStore.markRead(number, "read");
        // Aims the list at a position past the last row so it opens at its end, where the newest
        // message is.
        messageList.setSelection(adapter.getCount());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Published only while resumed; onPause empties it again.
        senderNumber = number;
    }

    @Override
    protected void onPause() {
        senderNumber = "";
        super.onPause();
    }

    public static class ChatAdapter extends BaseAdapter {
        public final List<String> messages = new ArrayList<>();
        public final List<String> types = new ArrayList<>();
        public final List<String> times = new ArrayList<>();

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused from convertView, and every property below is set on each call so a
            // recycled row does not keep the other side's alignment or color.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            // Type "1" is a sent message; any other value is drawn as received.
            boolean sent = "1".equals(types.get(position));
            TextView text = (TextView) row.findViewById(android.R.id.text1);
            TextView time = (TextView) row.findViewById(android.R.id.text2);
            text.setText(messages.get(position));
            time.setText(times.get(position));
            text.setGravity(sent ? Gravity.END : Gravity.START);
            time.setGravity(sent ? Gravity.END : Gravity.START);
            row.setBackgroundColor(sent ? Color.rgb(0xBB, 0xDE, 0xFB) : Color.rgb(0xEE, 0xEE, 0xEE));
            return row;
        }
    }
}
