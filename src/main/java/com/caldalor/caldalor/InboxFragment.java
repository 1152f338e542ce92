/*
 * Shows one row per conversation partner from MessageStore.getInbox: the partner's number, then
 * the latest text with a "Sent" or "Received" prefix, in bold while that message is unread. The
 * adapter and RecyclerView are held in static fields so code outside the fragment can reach the
 * current list. onCreateView replaces both fields each time, and onResume refills the adapter's
 * four parallel lists from the database and redraws. Tapping a row opens MessagerChat for that
 * number.
 */
package com.caldalor.caldalor;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// The Chats page: the latest message of each conversation, newest first; IncomingSms adds to it.
public class InboxFragment extends Fragment {

    /**
     * Static, so it points at the adapter of the most recently created view and stays set after
     * the fragment is gone until something clears it.
     */
    public static InboxAdapter inboxAdapter;
    public static RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inboxAdapter = new InboxAdapter();
        recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(inboxAdapter);
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The four lists are cleared and refilled together so that index i in each one describes
        // the same conversation.
        inboxAdapter.senders.clear();
        inboxAdapter.messages.clear();
        inboxAdapter.types.clear();
        inboxAdapter.readStates.clear();
        Cursor cursor = new MessageStore(getActivity()).getInbox();
        while (cursor.moveToNext()) {
            inboxAdapter.senders.add(cursor.getString(0));
            inboxAdapter.messages.add(cursor.getString(1));
            // Column 2 is the stored type: "1" shows as Sent, and any other value, including "0",
            // shows as Received.
            inboxAdapter.types.add("1".equals(cursor.getString(2)) ? "Sent" : "Received");
            // Kept raw; onBindViewHolder bolds a row only when this is exactly "unread".
            inboxAdapter.readStates.add(cursor.getString(3));
        }
        cursor.close();
        inboxAdapter.notifyDataSetChanged();
    }

    public static class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.Row> {
        public final List<String> senders = new ArrayList<>();
        public final List<String> messages = new ArrayList<>();
        public final List<String> types = new ArrayList<>();
        public final List<String> readStates = new ArrayList<>();

        static class Row extends RecyclerView.ViewHolder {
            final TextView sender;
            final TextView message;

            Row(View itemView) {
                super(itemView);
                sender = (TextView) itemView.findViewById(android.R.id.text1);
                message = (TextView) itemView.findViewById(android.R.id.text2);
            }
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Row(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(final Row row, int position) {
            // The click listener is replaced on every bind, so a recycled row opens the number it
            // now shows.
            final String sender = senders.get(position);
            boolean unread = "unread".equals(readStates.get(position));
            row.sender.setText(sender);
            row.message.setText(types.get(position) + ": " + messages.get(position));
            // Both typefaces are set on every bind, including back to NORMAL, because a recycled
            // row may still carry the bold of an earlier unread row.
            row.sender.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
            row.message.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
            row.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), MessagerChat.class);
                    intent.putExtra("sender", sender);
                    v.getContext().startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from senders alone, so the other three lists must be at least as
            // long; onResume keeps all four equal.
            return senders.size();
        }
    }
}
