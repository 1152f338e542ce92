/*
 * Starts MainActivity under Robolectric and checks how it is wired together. The action-bar tabs
 * and the ViewPager must follow each other, and the share, message and popup menu items must act.
 * The contacts page is checked before and after READ_CONTACTS is granted, the chats page is built
 * from MessageStore rows, and the images button must open Cloud_Images. Data a test depends on,
 * such as database rows, Pictures files or the contacts provider, is put in place before the
 * activity is set up, because the pages read it as they are created or resumed.
 */
package com.caldalor.caldalor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /**
     * Pops the next intent the activity started, so two calls in a row return two different
     * intents.
     */
    Intent nextStarted(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void theTabsAndThePagerStayInStep() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ActionBar actionBar = main.getSupportActionBar();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals("Contacts", actionBar.getTabAt(0).getText());
        assertEquals("Chats", actionBar.getTabAt(1).getText());
        // getItem builds a fresh fragment, so this checks only that the second page is an inbox.
        assertTrue(((MainPagerAdapter) pager.getAdapter()).getItem(1) instanceof InboxFragment);
        // Selecting a tab must move the pager, and moving the pager must select the matching tab.
        actionBar.selectTab(actionBar.getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, actionBar.getSelectedNavigationIndex());
    }

    @Test
    public void theMenuSharesOpensSendSmsAndTogglesThePopup() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.share);
        // The started intent carries the share intent in its EXTRA_INTENT extra, as a chooser
        // does.
        Intent share = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The shared text must end with the app's package as an id parameter.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.caldalor.caldalor"));
        shadowOf(main).clickMenuItem(R.id.message);
        assertEquals(SendSMS.class.getName(), nextStarted(main).getComponent().getClassName());

        // A RoboMenuItem lets the test read the checked state the activity sets on the item it is
        // handed.
        RoboMenuItem popup = new RoboMenuItem(R.id.popup);
        main.onOptionsItemSelected(popup);
        assertTrue(keys.getBoolean("Popup", false) && popup.isChecked());
        main.onOptionsItemSelected(popup);
        // The default of true makes this fail if the second toggle removed the key instead of
        // storing false.
        assertFalse(keys.getBoolean("Popup", true) || popup.isChecked());
    }

    @Test
    public void contactsAreListedOnceReadContactsIsGrantedAndOpenTheChat() {
        // Registered before the activity starts, so the fragment's query reaches this provider.
        Contacts.register();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Without the permission, the contacts page asks for READ_CONTACTS as it is created.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        ListView contacts = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ContactsFragment) contacts = (ListView) fragment.getView();
        }
        // The adapter has no cursor yet, so the list is empty.
        assertEquals(0, contacts.getCount());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The result is sent to the activity with request code 2, the code ContactsFragment used;
        // the test expects the list to fill from that alone.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, contacts.getCount());
        // Position 1 is Ravi, because the provider returns people in array order; his "+91 91234
        // 56789" reaches the chat with the spaces removed.
        shadowOf(contacts).performItemClick(1);
        Intent chat = nextStarted(main);
        assertEquals(MessagerChat.class.getName(), chat.getComponent().getClassName());
        assertEquals("+919123456789", chat.getStringExtra("sender"));
    }

    @Test
    public void chatsListOneRowPerNumberNewestFirstAndOpenTheChat() {
        MessageStore store = new MessageStore(app);
        // Row ids 1 to 3 follow insertion order, and getInbox orders by these ids, not by the
        // timestamp strings.
        store.insertMessage("+911111111111", "9000000000", "Old", "0", "read", "2026-12-01 10:00:00");
        store.insertMessage("9000000000", "+912222222222", "Hi B", "1", "read", "2026-12-01 10:01:00");
        store.insertMessage("+911111111111", "9000000000", "New", "0", "unread", "2026-12-01 10:02:00");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        InboxFragment.InboxAdapter inbox = InboxFragment.inboxAdapter;
        // +911… appears once, with its newest row (id 3, "New"), and comes first; +912… is keyed
        // by the receiver of the sent row.
        assertEquals(Arrays.asList("+911111111111", "+912222222222"), inbox.senders);
        assertEquals(Arrays.asList("New", "Hi B"), inbox.messages);
        assertEquals(Arrays.asList("Received", "Sent"), inbox.types);
        assertEquals(Arrays.asList("unread", "read"), inbox.readStates);

        // Measuring and laying out the list makes the RecyclerView create and bind the rows the
        // test then inspects.
        InboxFragment.recyclerView.measure(0, 0);
        InboxFragment.recyclerView.layout(0, 0, 480, 800);
        TextView first = (TextView) InboxFragment.recyclerView.getChildAt(0).findViewById(android.R.id.text1);
        TextView second = (TextView) InboxFragment.recyclerView.getChildAt(1).findViewById(android.R.id.text1);
        // The first row's latest message is unread, so it is bold; the second row may have no
        // typeface at all, which also counts as normal.
        assertEquals(Typeface.BOLD, first.getTypeface().getStyle());
        assertTrue(second.getTypeface() == null || second.getTypeface().getStyle() == Typeface.NORMAL);
        // Clicking the bound row starts MessagerChat with that row's number.
        InboxFragment.recyclerView.getChildAt(0).performClick();
        assertEquals("+911111111111", nextStarted(main).getStringExtra("sender"));
    }

    @Test
    public void theImagesButtonShowsThePicturesFolder() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // dot.png receives the bytes of a PNG resource, so the grid has a real image to decode.
        try (InputStream png = app.getResources().openRawResource(R.drawable.notification);
             FileOutputStream out = new FileOutputStream(new File(pictures, "dot.png"))) {
            byte[] bytes = new byte[4096];
            out.write(bytes, 0, png.read(bytes));
        }
        // notes.txt fails the extension filter, so exactly one file should be listed.
        new File(pictures, "notes.txt").createNewFile();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.images).performClick();
        // The intent the images button started is used to build Cloud_Images.
        Cloud_Images images = Robolectric.buildActivity(Cloud_Images.class, nextStarted(main)).setup().get();
        // Cloud_Images sets its GridView as the content view, so it is the first child of the
        // content frame.
        GridView grid = (GridView) ((ViewGroup) images.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, grid.getAdapter().getCount());
        // Asking the adapter for position 0 runs getView, which decodes dot.png into the tile.
        assertNotNull(((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable());
    }
}
