/*
 * Fills the pager in the activity_main layout with two pages built on demand: position 0 makes a
 * MainFragment and every other position makes a RechargeFragment.
 */
package com.daldalia.linghang.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daldalia.linghang.R;

/**
 * The launcher: the main screen on page 0 and the recharge page on page 1.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = findViewById(R.id.mainviewpager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getCount limits positions to 0 and 1, so the else branch only ever builds page
                // 1.
                return position == 0 ? new MainFragment() : new RechargeFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }
}
