// Stand-in for the sign-in screen, which is not rebuilt: it only says so.
package com.daldalia.linghang.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("登录 (sign-in is not part of this build)");
        setContentView(text);
    }
}
