/*
 * Main screen after login. It shows an ad banner and a ViewPager whose pages are paired with two
 * action-bar tabs. Its options menu handles sharing, composing a message and toggling the "Popup"
 * preference that IncomingSms checks before showing its reply dialog. The ad view follows the
 * activity's pause, resume and destroy calls, and permission results are passed on to the attached
 * fragments.
 */
package com.caldalor.caldalor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class MainActivity extends android.support.v7.app.AppCompatActivity {

    private AdView adView;

    private ViewPager mViewPager;

    ActionBar actionBar;
    MainPagerAdapter mainPagerAdapter;
    private SharedPreferences prefs;

    public void fabclick(View view) {
        startActivity(new Intent(this, Cloud_Images.class));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        prefs = getSharedPreferences("KEYS", MODE_PRIVATE);

        this.adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        FragmentManager fm = getSupportFragmentManager();
        // keeps the selected tab in step with the visible page
        ViewPager.SimpleOnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                actionBar.setSelectedNavigationItem(position);

            }
        };
        // Page swipes update the selected tab, and the tab listener below handles the opposite
        // direction, so the two stay in step either way.
        mViewPager.setOnPageChangeListener(listener);
        mainPagerAdapter = new MainPagerAdapter(fm);

        mViewPager.setAdapter(mainPagerAdapter);

        actionBar.setHomeButtonEnabled(true);

        // The tab's position is used directly as the page index, so the order in which tabs are
        // added decides which page each one shows: "Contacts" 0, "Chats" 1.
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                mViewPager.setCurrentItem(tab.getPosition());

            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

            }
        };

        ActionBar.Tab tab = actionBar.newTab().setText("Contacts")
                .setTabListener(tabListener);
        actionBar.addTab(tab);

        tab = actionBar.newTab().setText("Chats").setTabListener(tabListener);
        actionBar.addTab(tab);


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The checkbox reflects the stored "Popup" value each time the menu is created.
        menu.findItem(R.id.popup).setChecked(prefs.getBoolean("Popup", false));
        return true;
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // Releases the ad view before the activity itself is torn down.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.share:
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "https://play.google.com/store/apps/details?id=com.caldalor.caldalor";
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                return true;
            case R.id.message:
                startActivity(new Intent(this, SendSMS.class));
                return true;
            case R.id.popup:
                // Flips the stored value, writes it synchronously and updates the checkbox, so the
                // menu matches the preference IncomingSms reads for the next SMS.
                boolean popup = !prefs.getBoolean("Popup", false);
                prefs.edit().putBoolean("Popup", popup).commit();
                item.setChecked(popup);
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to every attached fragment, so a fragment that asked for a
        // permission through this activity still receives the answer. The null check covers a
        // fragment manager that has no fragment list.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes the ad view after the activity resumes, mirroring the pause in onPause.
        if (adView != null) {
            adView.resume();
        }
    }

}
