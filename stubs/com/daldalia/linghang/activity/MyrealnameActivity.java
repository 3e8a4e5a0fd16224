// Stand-in for the real-name verification screen, which is not rebuilt: it only says so.
package com.daldalia.linghang.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class MyrealnameActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("实名认证 (real-name verification is not part of this build)");
        setContentView(text);
    }
}
