/*
 * Adapts a caller's list of LineInfo to rows inflated from lastline_item. It reads the list on
 * each call, so changes show on the next redraw. setSelectedPosition picks the one row drawn with
 * the highlight colour.
 */
package com.daldalia.linghang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.daldalia.linghang.R;
import com.daldalia.linghang.model.LineInfo;

import java.util.List;

/**
 * One row a line: its name and its tick; the selected row is highlighted.
 */
public class LineListAdapter extends BaseAdapter {
    private final Context context;
    private final List<LineInfo> lines;
    /**
     * -1 matches no position, so no row is highlighted until a position is set.
     */
    private int selectedPosition = -1;

    public LineListAdapter(Context context, List<LineInfo> lines) {
        this.context = context;
        this.lines = lines;
    }

    /**
     * Only stores the position; the rows change when the list view next redraws them.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return lines.size();
    }

    @Override
    public LineInfo getItem(int position) {
        return lines.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused, and a new one is inflated only when there is none.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.lastline_item, parent, false);
        }
        LineInfo line = lines.get(position);
        ((TextView) row.findViewById(R.id.lamlineHostName)).setText(line.getName());
        ((CheckBox) row.findViewById(R.id.lamlinecheck)).setChecked(line.getChecked() == 1);
        // Set on every call, both ways, so a recycled row does not keep an earlier highlight.
        row.setBackgroundResource(position == selectedPosition ? R.color.lineSelected : android.R.color.transparent);
        return row;
    }
}
