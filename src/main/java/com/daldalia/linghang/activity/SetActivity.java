package com.daldalia.linghang.activity;

/**
 * The settings screen, opened on its lines page ("setpage" 1) while auto or timed switching is on.
 */
public class SetActivity extends LineActivity {
}
