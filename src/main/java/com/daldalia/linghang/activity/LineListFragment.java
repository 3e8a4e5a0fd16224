/*
 * Lists the lines from the local database so the user can tick some and add them to their own
 * list. Loading and the listeners are set up when the view is created. The row matching the stored
 * selected name is highlighted and scrolled to. A context menu on a row copies the line name or
 * runs a single speed test in a dialog. During the test, one worker polls the ping output while a
 * second worker runs the ping itself.
 */
package com.daldalia.linghang.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import c.a.a.f_2;

import com.daldalia.linghang.AppController;
import com.daldalia.linghang.R;
import com.daldalia.linghang.adapter.LineListAdapter;
import com.daldalia.linghang.db.LinesDatabaseHelper;
import com.daldalia.linghang.net.NetExecutor;
import com.daldalia.linghang.model.LineInfo;
import com.daldalia.linghang.model.PingTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LineListFragment extends Fragment {
    private Button addButton;
    private CheckBox selectAllCheck;
    private ListView lineListView;
    private LineListAdapter adapter;
    /**
     * Same list object the adapter is built from, so a position refers to the same line in both.
     */
    List<LineInfo> lines;
    /**
     * Name of the selected line read from the app controller settings. It is filled with the first
     * row's name when no name is stored.
     */
    String selectedName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lastlinemany, container, false);
        addButton = view.findViewById(R.id.lambatadd);
        selectAllCheck = view.findViewById(R.id.lamdisplayselectimg);
        lineListView = view.findViewById(R.id.lamlinelist);
        // loadLines must run before setListeners, because the listeners use adapter and lines.
        loadLines();
        setListeners();
        return view;
    }

    private void setListeners() {
        lineListView.setOnItemClickListener((parent, view, position, id) -> {
            // A line with an empty type is treated as deleted. It can't be selected or checked,
            // and the tap only shows a toast naming it.
            if (TextUtils.isEmpty(adapter.getItem(position).getType())) {
                Toast.makeText(getContext(), "线路: " + lines.get(position).getName() + "已经删除,请选择其它线路", Toast.LENGTH_SHORT).show();
            } else {
                adapter.setSelectedPosition(position);
                // Each tap flips the checked flag between 1 and 0 and moves the highlight to that
                // row.
                if (adapter.getItem(position).getChecked() == 1) {
                    adapter.getItem(position).setChecked(0);
                } else {
                    adapter.getItem(position).setChecked(1);
                }
                adapter.notifyDataSetChanged();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each checked line becomes one record of 16 comma-separated fields; nothing may
                // follow the last one, which is stored as the config key. importMyLines receives
                // the fields in this order, so reordering them changes what is stored.
                List<String> lineImports = new ArrayList<>();
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).getChecked() == 1) {
                        lineImports.add(lines.get(i).getArea() + "," + lines.get(i).getType() + "," + lines.get(i).getRegionName() + ","
                                + lines.get(i).getSortNum() + "," + lines.get(i).getProvinceName() + "," + lines.get(i).getCityName() + "," + lines.get(i).getName()
                                + "," + lines.get(i).getNasNum() + "," + lines.get(i).getServerIp() + "," + lines.get(i).getPort() + "," + lines.get(i).getRate()
                                + "," + lines.get(i).getLineKind() + "," + lines.get(i).getSubLines() + "," + lines.get(i).getLoginType() + "," + lines.get(i).getProtoMode()
                                + "," + lines.get(i).getConfigKey());
                    }
                }
                // The helper is stored in the static ActiveLineHolder.lineDb before the empty
                // check, so it is replaced even when nothing is imported.
                ActiveLineHolder.lineDb = new LinesDatabaseHelper(view.getContext());
                if (lineImports.size() == 0) {
                    Toast.makeText(getContext(), "请先选中线路", Toast.LENGTH_SHORT).show();
                    return;
                }
                ActiveLineHolder.lineDb.importMyLines(lineImports);
                Toast.makeText(getContext(), "已经成功添加", Toast.LENGTH_SHORT).show();
                // Closing the host activity after a successful import ends the picking screen;
                // nothing is passed back.
                getActivity().finish();
            }
        });
        selectAllCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Select-all also checks rows with an empty type, which single taps refuse to
                    // check.
                    for (int i = 0; i < lines.size(); i++) {
                        adapter.getItem(i).setChecked(1);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    for (int i = 0; i < lines.size(); i++) {
                        adapter.getItem(i).setChecked(0);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        lineListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                getActivity().getMenuInflater().inflate(R.menu.menu_linelist, menu);
            }
        });
    }

    //load lines from db
    private void loadLines() {
        AppController appController = (AppController) getActivity().getApplicationContext();
        appController.loadSettings();
        selectedName = appController.getSelectedLineName();
        lines = ActiveLineHolder.lineDb.getMyLasts();
        adapter = new LineListAdapter(getContext(), lines);
        lineListView.setAdapter(adapter);
        // With a stored name, the first row whose name matches exactly gets the highlight; later
        // duplicates are ignored.
        if (!TextUtils.isEmpty(selectedName)) {
            for (int i = 0; i < lines.size(); i++) {
                String lineName = lines.get(i).getName();
                if (selectedName.equals(lineName)) {
                    adapter.setSelectedPosition(i);
                    // Scrolls so the selected row sits about five rows below the top. For example,
                    // i = 12 puts row 7 at the top of the list.
                    lineListView.setSelection(i - 5);
                    break;
                }
            }
        } else if (lines.size() > 0) {
            // With no stored name, the first row becomes the selection and is saved. With no
            // lines there is nothing to select.
            selectedName = adapter.getItem(0).getName();
            appController.setSelectedLineName(selectedName);
            adapter.setSelectedPosition(0);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (isAdded()) {
            // The menu is built for the list view, so the menu info is the adapter info of the
            // long-pressed row.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            TextView nameText = info.targetView.findViewById(R.id.lamlineHostName);
            // The name is read from the row's text view, while the host comes from the lines list
            // at the same position.
            String name = nameText.getText().toString();
            String host = lines.get(info.position).getServerIp();
            // A row with an empty name label gets neither copy nor ping.
            if (!TextUtils.isEmpty(name)) {
                int id = item.getItemId();
                switch (id) {
                    case R.id.linelist_copy:
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("LineName", name);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getContext(), "已经复制了: " + name, Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.linelist_ping:
                        pingLine(host, name);
                        break;
                }
            }
        }
        // The superclass result is returned even after handling, so the selection is not reported
        // as consumed.
        return super.onContextItemSelected(item);
    }

    private void pingLine(String host, String name) {
        // Builds the speed test dialog with the title, the layout_oneping content view and a close
        // button whose handler does nothing.
        f_2.d_2 alertDialogBuilder = new f_2.d_2(getContext());
        alertDialogBuilder.b("测速: " + name);
        alertDialogBuilder.a(R.layout.layout_oneping, true);
        alertDialogBuilder.a(getResources().getColor(R.color.colorPrimaryDark));
        alertDialogBuilder.d(android.R.color.white);
        alertDialogBuilder.a("关闭");
        alertDialogBuilder.b(getResources().getColor(android.R.color.white));
        alertDialogBuilder.c();
        alertDialogBuilder.a((dialog, which) -> {
        });
        f_2 dialog = alertDialogBuilder.a();
        // The output row is taken from the dialog's content before showing; each new ping output
        // is appended to it.
        final TextView pingRow = dialog.findViewById(R.id.pingrow);
        dialog.show();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // The dialog is widened to 90% of the display width after show. For example, 1080 px gives
        // 972 px.
        layoutParams.width = (int) (display.getWidth() * 0.9);
        dialog.getWindow().setAttributes(layoutParams);
        Toast.makeText(getContext(), "开始测速,大约需要3-5秒,请稍候", Toast.LENGTH_SHORT).show();
        final PingTask pingTask = new PingTask(host, 4, 6, new StringBuffer());
        pingTask.setFinished(false);
        ExecutorService executorService = Executors.newFixedThreadPool(4);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                String oldString = "";
                // Polls the task's output without pausing until it reports finished. Each change
                // is appended as a new line on the UI thread.
                while (!pingTask.isFinished()){
                    String netInfo = pingTask.getOutput();
                    // Unchanged output is skipped, so the same text is appended only once in a
                    // row.
                    if (!TextUtils.isEmpty(netInfo) && !oldString.equals(netInfo)){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pingRow.append("\n"+netInfo);
                            }
                        });
                        oldString = netInfo;
                    }
                }
            }
        });
        ExecutorService executorRunPing = Executors.newFixedThreadPool(4);
        executorRunPing.execute(new Runnable() {
            @Override
            public void run() {
                // The ping runs on its own executor. NetExecutor.execute fills the task's output
                // that the poller above reads.
                NetExecutor.execute(pingTask);
            }
        });
        // shutdown only stops new tasks; both running tasks keep going.
        executorService.shutdown();
        executorRunPing.shutdown();
        // isShutdown turns true as soon as shutdown is called, so this loop ends at once and does
        // not wait for the ping.
        while (true){
            if (executorService.isShutdown() && executorRunPing.isShutdown()){
                break;
            }
        }
        Timer mTimer = new Timer();
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the timer's thread after this one run.
                mTimer.cancel();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "已完成单个测速", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        // The done toast fires 4000 ms after start, whether or not the ping has finished.
        mTimer.schedule(mTimerTask, 4000);
    }
}
