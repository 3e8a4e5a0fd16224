/*
 * Opens the main screen through the app host and checks its starting state: the pager on page
 * zero, MainFragment as the first fragment (which ConnectTest's fragment() relies on) and the
 * status line reading 未连接. The host is built inside the test and stopped in tearDown.
 */
package com.daldalia.linghang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.daldalia.linghang.activity.MainActivity;
import com.daldalia.linghang.activity.MainFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startShowsTheMainScreenOnPageZero() throws Exception {
        host = new AppHost();
        MainActivity activity = host.startMain().get();
        ViewPager pager = activity.findViewById(R.id.mainviewpager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof MainFragment);
        assertEquals("未连接", ((android.widget.TextView) activity.findViewById(R.id.mainyesnoconnect)).getText().toString());
    }
}
