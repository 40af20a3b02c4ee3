package com.telrovan.swipemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose rows show the menu of the creator when swiped to the left and hide it when
 * swiped back. A tap on a menu button reports (row position, button index); unless the listener
 * returns true the menu closes. While swipeDisabled is set, swipes open nothing.
 */
public class SwipeMenuListView extends ListView {

    public boolean swipeDisabled;

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private float downX;
    private int downPosition = INVALID_POSITION;
    private int openPosition = INVALID_POSITION;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return buildRow(position, adapter.getView(position, null, parent));
            }
        });
        adapter.registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                openPosition = INVALID_POSITION;
                ((BaseAdapter) getAdapter()).notifyDataSetChanged();
            }
        });
    }

    private View buildRow(final int position, View content) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (menuCreator != null && position == openPosition) {
            SwipeMenu menu = new SwipeMenu();
            menuCreator.create(menu);
            for (int i = 0; i < menu.items.size(); i++) {
                final int index = i;
                SwipeMenuItem item = menu.items.get(i);
                TextView button = new TextView(getContext());
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.background);
                button.setText(item.title);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.titleSize);
                button.setTextColor(item.titleColor);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean keepOpen = menuItemClickListener != null
                                && menuItemClickListener.onMenuItemClick(position, index);
                        if (!keepOpen) {
                            closeMenu();
                        }
                    }
                });
                row.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        return row;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                float slop = 40 * getResources().getDisplayMetrics().density;
                if (dx < -slop && !swipeDisabled && downPosition != INVALID_POSITION) {
                    openMenu(downPosition);
                    return true;
                } else if (dx > slop && openPosition != INVALID_POSITION) {
                    closeMenu();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void openMenu(int position) {
        openPosition = position;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    public void closeMenu() {
        openPosition = INVALID_POSITION;
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, int index);
    }
}
