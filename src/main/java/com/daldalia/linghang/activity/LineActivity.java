/*
 * Gives ActiveLineHolder a fresh line database for the list, then shows a LineListFragment filling
 * the content area. This happens only on first creation, since after a recreation the fragment
 * manager brings back its existing fragment.
 */
package com.daldalia.linghang.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.daldalia.linghang.db.LinesDatabaseHelper;

/**
 * Shows the recent lines for choosing.
 */
public class LineActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActiveLineHolder.lineDb = new LinesDatabaseHelper(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new LineListFragment()).commit();
        }
    }
}
