/*
 * Checks the line list screen, a LineActivity holding a LineListFragment: the order and highlight
 * of the recent lines, picking a first line when none is stored, ticking rows and adding them to
 * my lines, select-all, and the context menu's copy and ping. setUp seeds two recent lines on top
 * of the sh-01 the host already lists. open() builds the screen and pumps the host so the list is
 * filled before a test reads it.
 */
package com.daldalia.linghang.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldalia.linghang.AppController;
import com.daldalia.linghang.AppHost;
import com.daldalia.linghang.R;
import com.daldalia.linghang.adapter.LineListAdapter;
import com.daldalia.linghang.db.LinesDatabaseHelper;
import com.daldalia.linghang.db.LinesDatabaseHelperTest;
import com.daldalia.linghang.model.LineInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LineListFragmentTest {
    private AppHost host;
    private LinesDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        db = new LinesDatabaseHelper(host.app);
        // Newer recent lines: sh-02, then a deleted line (empty type).
        db.importMyLasts(Arrays.asList("中国,CN,华东,2,上海,上海,sh-02,2,localhost,1194,100,1,sh,1,1,base",
                "中国,,华东,5,上海,上海,old-01,5,127.0.0.1,1194,100,1,sh,1,1,base"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private LineActivity open() {
        // setup() takes the activity through create, start and resume.
        LineActivity activity = Robolectric.buildActivity(LineActivity.class).setup().get();
        host.pump();
        return activity;
    }

    private static ListView list(LineActivity activity) {
        return activity.findViewById(R.id.lamlinelist);
    }

    private static LineInfo item(ListView list, int position) {
        return ((LineListAdapter) list.getAdapter()).getItem(position);
    }

    private static int background(ListView list, int position) {
        // Rows are read by child index, which matches the adapter position only while the whole
        // short list is on screen.
        return ((ColorDrawable) list.getChildAt(position).getBackground()).getColor();
    }

    @Test
    public void chooseLineShowsRecentLinesNewestFirstWithStoredLineHighlighted() throws Exception {
        MainActivity main = host.startMain().get();
        main.findViewById(R.id.mainchooselinelayout).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LineActivity.class.getName(), started.getComponent().getClassName());
        LineActivity activity = Robolectric.buildActivity(LineActivity.class, started).setup().get();
        host.pump();
        ListView list = list(activity);
        // Three rows: old-01 and sh-02 from setUp, newest first, then sh-01. Only the stored line,
        // sh-01, gets the lineSelected colour.
        assertEquals(3, list.getCount());
        assertEquals("old-01", item(list, 0).getName());
        assertEquals("sh-02", item(list, 1).getName());
        assertEquals("sh-01", item(list, 2).getName());
        int selected = activity.getColor(R.color.lineSelected);
        assertEquals(selected, background(list, 2));
        assertNotEquals(selected, background(list, 0));
    }

    @Test
    public void withNoStoredLineTheFirstIsStoredAndWithNoLinesTheListIsEmpty() throws Exception {
        // With selectedLineName empty, opening the list stores the first row, old-01, and
        // highlights it.
        host.set("selectedLineName", "");
        ListView list = list(open());
        assertEquals("old-01", ((AppController) host.app).getSelectedLineName());
        assertEquals(host.app.getColor(R.color.lineSelected), background(list, 0));
        for (LineInfo line : db.getMyLasts()) {
            db.removeFromMyLasts(line);
        }
        host.set("selectedLineName", "");
        // With every recent line removed there is nothing to store, so the selection stays empty.
        assertEquals(0, list(open()).getCount());
        assertEquals("", ((AppController) host.app).getSelectedLineName());
    }

    @Test
    public void tapTicksSelectAllTicksEveryRowAndAddStoresTheTickedLines() throws Exception {
        LineActivity activity = open();
        ListView list = list(activity);
        activity.findViewById(R.id.lambatadd).performClick();
        // Adding with nothing ticked only toasts and keeps the screen open.
        assertEquals("请先选中线路", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Tapping the deleted old-01 toasts and leaves its checked value at 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("线路: old-01已经删除,请选择其它线路", ShadowToast.getTextOfLatestToast());
        assertEquals(0, item(list, 0).getChecked());
        // Taps toggle: row 2 on, row 1 on, row 2 off, which leaves only sh-02 ticked.
        list.performItemClick(list.getChildAt(2), 2, 2);
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertEquals(1, item(list, 1).getChecked());
        assertEquals(0, item(list, 2).getChecked());
        activity.findViewById(R.id.lambatadd).performClick();
        assertEquals("已经成功添加", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        LineInfo mine = db.getMyLines().get(0);
        assertEquals(1, db.getMyLines().size());
        // fields is compared element by element, so each column must come back as Integer where
        // the list has an int and as String where it has a string.
        assertEquals(Arrays.asList("中国", "CN", "华东", 2, "上海", "上海", "sh-02", 2, "localhost", "1194", "100", 1, "sh",
                "1", 1, "base"), LinesDatabaseHelperTest.fields(mine));

        activity = open();
        list = list(activity);
        View selectAll = activity.findViewById(R.id.lamdisplayselectimg);
        // The first click ticks all three rows and the second unticks them.
        selectAll.performClick();
        for (int i = 0; i < 3; i++) {
            assertEquals(1, item(list, i).getChecked());
        }
        selectAll.performClick();
        for (int i = 0; i < 3; i++) {
            assertEquals(0, item(list, i).getChecked());
        }
    }

    private void contextItem(LineActivity activity, int itemId, int position) {
        ListView list = list(activity);
        // Builds the menu info for the given row; RoboMenuItem is subclassed so that getMenuInfo()
        // hands this row to the fragment.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position);
        // The fragment sits in android.R.id.content, the activity's root container.
        LineListFragment fragment = (LineListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    @Test
    public void contextMenuCopiesTheNameAndPingsTheLine() throws Exception {
        LineActivity activity = open();
        // Copy on row 1 (sh-02) puts the bare name on the clipboard.
        contextItem(activity, R.id.linelist_copy, 1);
        assertEquals("已经复制了: sh-02", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("sh-02", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        contextItem(activity, R.id.linelist_ping, 2);
        // The ping dialog's text view is taken before the ping finishes; the 15 s wait leaves time
        // for the completion toast.
        TextView pingRow = ShadowDialog.getLatestDialog().findViewById(R.id.pingrow);
        assertTrue(host.waitFor(() -> "已完成单个测速".equals(ShadowToast.getTextOfLatestToast()), 15000));
        String[] rows = pingRow.getText().toString().trim().split("\n");
        assertTrue(pingRow.getText().toString(), rows.length >= 2 && rows.length <= 10);
        assertTrue(pingRow.getText().toString().contains("bytes from 127.0.0.1"));
        for (int i = 1; i < rows.length; i++) {
            assertNotEquals(rows[i - 1], rows[i]);
        }
    }
}
