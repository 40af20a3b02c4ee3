package com.telrovan.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page, built from tabViewLayoutId with its title in
 * tabViewTextViewId; a tap selects the page and a line marks the selected tab.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public int tabViewLayoutId;
    public int tabViewTextViewId;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.paint.setColor(colors[0]);
        tabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }
        });
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            final int position = i;
            View tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            ((TextView) tab.findViewById(tabViewTextViewId)).setText(viewPager.getAdapter().getPageTitle(i));
            if (distributeEvenly) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.getLayoutParams();
                params.width = 0;
                params.weight = 1;
            }
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tab);
        }
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }
        tabStrip.invalidate();
    }

    private static final class TabStrip extends LinearLayout {
        final Paint paint = new Paint();

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float thickness = 3 * getResources().getDisplayMetrics().density;
            for (int i = 0; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                if (tab.isSelected()) {
                    canvas.drawRect(tab.getLeft(), getHeight() - thickness, tab.getRight(), getHeight(), paint);
                }
            }
        }
    }
}
