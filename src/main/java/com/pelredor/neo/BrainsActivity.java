/*
 * Shows two tabbed lists of people linked to one user, one list for each relationship direction,
 * and opens a person's profile when a row is tapped. onCreate reads the target user and the
 * starting tab from the launching Intent. It then builds both BrainsListFragment instances up
 * front, passes each its type and user through arguments, and registers this activity as their
 * click listener. The inner adapter gives those prebuilt fragments to the ViewPager by position
 * and picks tab titles according to whether the shown user is the signed-in one.
 */
package com.pelredor.neo;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.pelredor.neo.Fragments.BrainsListFragment;
import com.pelredor.neo.Models.Brain;

public class BrainsActivity extends BaseActivity
    implements BrainsListFragment.OnListFragmentInteractionListener{

    private int current_tab = 0;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private BrainsListFragment fragment_followers;
    private BrainsListFragment fragment_followees;
    private int user_id;
    private int fragment_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brains);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Falls back to the signed-in user's id stored in app when the caller passes no user_id,
        // so the screen can be opened for oneself with no extras.
        user_id = getIntent().getIntExtra("user_id",
                app.getInt(R.string.key_user_id));
        // 250: followers list, 696: followees list
        fragment_type = getIntent().getIntExtra("fragment_type",
                250);
        // Any type other than 696, including the 250 default, opens tab 1; this index must agree
        // with the position order used in SectionsPagerAdapter.getItem.
        if (fragment_type == 696) {
            current_tab = 0;
        } else {
            current_tab = 1;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Opening this screen clears the unread-new-followers flag.
        this.app.setBool(R.string.key_unread_new_followers_msg, false);
        // Both fragments are created before the adapter is set on the pager below, so getItem
        // never hands back null for positions 0 and 1.
        fragment_followers = new BrainsListFragment();
        fragment_followers.setOnListFragmentInteractionListener(this);
        Bundle bundle_followers = new Bundle();
        bundle_followers.putInt("fragment_type", 250);
        bundle_followers.putInt("user_id", user_id);
        fragment_followers.setArguments(bundle_followers);
        fragment_followees = new BrainsListFragment();
        fragment_followees.setOnListFragmentInteractionListener(this);
        Bundle bundle_followees = new Bundle();
        bundle_followees.putInt("fragment_type", 696);
        bundle_followees.putInt("user_id", user_id);
        fragment_followees.setArguments(bundle_followees);
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(current_tab);
        TabLayout tab = (TabLayout) findViewById(R.id.tab);
        tab.setupWithViewPager(mViewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = fragment_followees;
                    break;
                case 1:
                    fragment = fragment_followers;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String[] a_tabs;
            // Compares against the signed-in id to choose between two title arrays; each array
            // needs at least two entries, because position goes up to 1.
            if (user_id == BrainsActivity.this.app.getInt(R.string.key_user_id)) {
                a_tabs = getResources().getStringArray(R.array.brains_tabs);
            } else {
                a_tabs = getResources().getStringArray(R.array.brains_tabs_ta);
            }
            return a_tabs[position];
        }
    }

    @Override
    public void onListFragmentInteraction(int position, Brain.BrainBean item) {

        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("user_id", item.user_info_bean._id);
        startActivity(intent);
    }

}
