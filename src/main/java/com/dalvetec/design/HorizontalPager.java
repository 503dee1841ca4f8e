/*
 * A horizontal scroll view that, when a touch is lifted or cancelled, smoothly snaps the scroll
 * position to the start of one of its inner pages, and shows or hides two optional hint views
 * depending on whether more content lies to the left or right. Only the two-argument constructor
 * installs the touch listener and creates the scroll and layout listeners. Attaching to a window
 * registers those listeners with the view tree observer, and detaching removes them. Each scroll
 * change or layout pass re-runs updateArrows, so the hints follow both user scrolling and content
 * size changes.
 */
package com.dalvetec.design;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

public class HorizontalPager extends HorizontalScrollView {
    private static final int SWIPE_MIN_DISTANCE = 5;
    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
    /**
     * Page index found by rounding scrollX to whole multiples of this view's width. It only seeds
     * the fallback snap target used when the child loop below finds no match.
     */
    private int mActiveFeature = 0;
    private GestureDetector mGestureDetector;
    private View leftHint;
    private View rightHint;
    private ViewTreeObserver.OnScrollChangedListener mScrollListener;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    public HorizontalPager(Context context) {
        super(context);
    }

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);

        setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                boolean check = false;
                // Only release and cancel are handled. Returning false for down and move lets
                // HorizontalScrollView scroll normally. Returning true on release consumes the
                // event, so the scroll view's own fling on lift does not run and the smooth scroll
                // below is the only motion.
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    int sX = getScrollX();
                    int featureWidth = v.getMeasuredWidth();
                    // Adding half a width rounds to the nearest page. Example: width 1000, sX 1400
                    // gives (1400+500)/1000 = 1, so the fallback target is 1000.
                    mActiveFeature = ((sX + (featureWidth / 2)) / featureWidth);
                    int scrollTo = mActiveFeature * featureWidth;

                    // Snap to the start of the child under the current scroll position
                    ViewGroup parent = (ViewGroup) getChildAt(0);
                    // The single child of the scroll view is cast to a ViewGroup, and its children
                    // are the pages. Pages may have different widths, which is why the snap walks
                    // them instead of using the fixed-width result.
                    int child_count = parent.getChildCount();
                    View child;
                    int total = 0;
                    for (int i = 0; i < child_count; i++) {
                        child = parent.getChildAt(i);
                        int child_width = child.getMeasuredWidth();

                        // A page is picked once sX is still before its midpoint. Example: widths
                        // 300 and 500 with sX 400: 400 < 150 fails and total becomes 300; 400 <
                        // 300+250 holds, so the view snaps to 300.
                        if (sX < total + (child_width / 2)) {
                            scrollTo = total;
                            break;
                        } else {
                            total += child_width;
                        }
                    }

                    smoothScrollTo(scrollTo, 0);
                    check = true;
                }
                return check;
            }
        });

        mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateArrows();
            }
        };

        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateArrows();
            }
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listeners exist only when the two-argument constructor ran. With the other
        // constructors they are null and nothing is registered.
        if (mScrollListener != null) {
            getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
            getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mScrollListener != null) {
            getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
            getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
        }
        super.onDetachedFromWindow();
    }

    public HorizontalPager(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHintArrows(View left, View right) {
        this.leftHint = left;
        this.rightHint = right;
        updateArrows();
    }

    private void updateArrows() {
        int scrollX = getScrollX();
        // The maximum scroll offset, found as the content width minus the visible width. Example:
        // content 2400 and view 1000 give 1400, so the right hint hides once scrollX reaches 1400.
        // If the content is narrower than the view, the value is negative and the right hint stays
        // hidden.
        int width = getChildAt(0).getMeasuredWidth() - getMeasuredWidth();

        if (leftHint != null) {
            // The left hint shows only while some content is scrolled off the left edge.
            if (scrollX <= 0) leftHint.setVisibility(View.GONE);
            else leftHint.setVisibility(View.VISIBLE);
        }

        if (rightHint != null) {
            if (scrollX >= width){
                rightHint.setVisibility(View.GONE);
            }
            else rightHint.setVisibility(View.VISIBLE);
        }
    }
}
