/*
 * Lays out its children inside the padding, with the header just above the content and the footer
 * just below it, then shifts all of them together by offset through translationY. The scrolling
 * target is the first child that is neither header nor footer. onInterceptTouchEvent decides from
 * the first clearly vertical move whether a gesture is a pull or a push. onTouchEvent turns
 * further movement into offset at half rate and reports the distance and whether a release would
 * trigger. Release either holds the header or footer in view and calls the listener, or animates
 * back to 0. While refreshing or loadMore is set, no new drag starts.
 */
package com.dorvodex.arthour.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Hosts one scrolling child from XML. Pulling down at the child's top shows the header view and,
 * released past the header's height, starts a refresh (OnPullRefreshListener.onRefresh). Pushing
 * up at the child's end shows the footer view and, released past the footer's height, starts a
 * load (OnPushLoadMoreListener.onLoadMore). setRefreshing(false) / setLoadMore(false) hide them.
 * Written in Java so Kotlin callers may use both setRefreshing(false) and isRefreshing = false.
 */
public class SuperSwipeRefreshLayout extends ViewGroup {

    /**
     * onPullEnable is called only when the trigger state changes during a pull, and once at the
     * pull's first move.
     */
    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    public interface OnPushLoadMoreListener {
        void onLoadMore();

        void onPushDistance(int distance);

        void onPushEnable(boolean enable);
    }

    /**
     * The offset moves half as far as the finger: a 200px drag shows 100px of header.
     */
    private static final float DRAG_RATE = 0.5f;
    /**
     * Names the gesture in progress in mode; every down, up and cancel resets it to NONE.
     */
    private static final int NONE = 0, PULL = 1, PUSH = 2;

    private View headerView;
    private View footerView;
    private OnPullRefreshListener pullListener;
    private OnPushLoadMoreListener pushListener;
    private boolean refreshing;
    private boolean loadMore;
    private final int touchSlop;
    private final int defaultDistance;
    private int mode = NONE;
    /**
     * downX and downY mark the touch start for the slop test. startY is where the drag was
     * recognised, so the offset starts at 0 there instead of jumping by the slop.
     */
    private float downX, downY, startY;
    /**
     * null means no enable callback has been sent yet for this drag, so the first move always
     * reports one.
     */
    private Boolean lastEnable;
    // Vertical shift of all children: positive shows the header, negative the footer.
    private int offset;
    /**
     * animateTo cancels the running animation before starting another, so only one ever writes
     * offset.
     */
    private ValueAnimator animator;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 50dp, used by distance() while the header or footer is absent or not yet measured.
        defaultDistance = (int) (50 * getResources().getDisplayMetrics().density);
    }

    public void setHeaderView(View view) {
        // Any previous header is removed first, so at most one is a child; passing null only
        // removes it.
        if (headerView != null) removeView(headerView);
        headerView = view;
        if (view != null) addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setFooterView(View view) {
        // Same replacement rule as the header: at most one footer is a child.
        if (footerView != null) removeView(footerView);
        footerView = view;
        if (view != null) addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        pullListener = listener;
    }

    public void setOnPushLoadMoreListener(OnPushLoadMoreListener listener) {
        pushListener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** true shows the header in place without calling onRefresh; false hides it. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Hiding the header is skipped while a load holds the footer in view: then the offset is
        // negative and offset > 0 fails.
        if (refreshing) {
            animateTo(distance(headerView));
        } else if (!loadMore && offset > 0) {
            animateTo(0);
        }
    }

    public boolean isLoadMore() {
        return loadMore;
    }

    /** true shows the footer in place without calling onLoadMore; false hides it. */
    public void setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
        // Mirrors setRefreshing: false leaves a header that is showing (positive offset) in place.
        if (loadMore) {
            animateTo(-distance(footerView));
        } else if (!refreshing && offset < 0) {
            animateTo(0);
        }
    }

    /**
     * Returns null when only the header and footer are present, and then dragging is disabled.
     */
    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != footerView) return child;
        }
        return null;
    }

    private boolean canTargetScroll(int direction) {
        View target = getTarget();
        if (target == null) return false;
        // Direction -1 asks whether the target can scroll further towards its top, and 1 towards
        // its end.
        if (target instanceof AbsListView) return ((AbsListView) target).canScrollList(direction);
        return target.canScrollVertically(direction);
    }

    /** The drag needed to trigger: the view's height, or 50dp before it is measured. */
    private int distance(View view) {
        return view != null && view.getMeasuredHeight() > 0 ? view.getMeasuredHeight() : defaultDistance;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content fills the padded height exactly. The header and footer are measured
        // unbounded, so their natural heights become the trigger distances.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == headerView || child == footerView) {
                child.measure(childWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            } else {
                child.measure(childWidth, MeasureSpec.makeMeasureSpec(
                        Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // At offset 0 the header lies entirely above the top padding and the footer below the
        // bottom one. For example, a 120px header spans top - 120 to top.
        int left = getPaddingLeft(), top = getPaddingTop();
        int bottom = getMeasuredHeight() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (child == headerView) {
                child.layout(left, top - h, left + w, top);
            } else if (child == footerView) {
                child.layout(left, bottom, left + w, bottom + h);
            } else {
                child.layout(left, top, left + w, top + h);
            }
        }
        // Reapplied after layout, so children added since the last setOffset also carry the
        // current shift.
        applyOffset();
    }

    private void setOffset(int value) {
        offset = value;
        applyOffset();
    }

    /**
     * Every child, the content included, moves by the same amount, so the header slides in while
     * the content slides down.
     */
    private void applyOffset() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
    }

    private void animateTo(int target) {
        if (animator != null) animator.cancel();
        // A call whose target equals the current offset starts no animation, but it still stops
        // any running one.
        if (offset == target) return;
        animator = ValueAnimator.ofInt(offset, target);
        animator.setDuration(200);
        animator.addUpdateListener(a -> setOffset((Integer) a.getAnimatedValue()));
        animator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, refreshing, loading, or without a target, the gesture stays with the
        // child.
        if (!isEnabled() || refreshing || loadMore || getTarget() == null) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // A drag is claimed only once it is past the touch slop and more vertical than
                // horizontal. With dy 30, dx 10 and a slop of 16 it qualifies.
                if (mode == NONE && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(ev.getX() - downX)) {
                    // A pull needs a listener and a target already at its top; a push needs a
                    // listener and a target at its end. Otherwise mode stays NONE, and later moves
                    // are tested again.
                    if (dy > 0 && pullListener != null && !canTargetScroll(-1)) {
                        mode = PULL;
                    } else if (dy < 0 && pushListener != null && !canTargetScroll(1)) {
                        mode = PUSH;
                    }
                    if (mode != NONE) {
                        startY = ev.getY();
                        lastEnable = null;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                break;
        }
        // Returning true takes the rest of the gesture from the child, which receives
        // ACTION_CANCEL; the later events go to onTouchEvent.
        return mode != NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Kept when no child takes the gesture, so a drag can still begin here.
                downX = ev.getX();
                downY = ev.getY();
                mode = NONE;
                // Returning true claims the event stream, so later moves arrive here; returning
                // false while disabled or busy lets the stream go.
                return isEnabled() && !refreshing && !loadMore;
            case MotionEvent.ACTION_MOVE:
                if (mode == NONE) {
                    // Until a mode is chosen, each move runs through the intercept test, which may
                    // set mode and startY; the event is consumed either way.
                    onInterceptTouchEvent(ev);
                    return true;
                }
                // Distance since recognition at half rate: startY 300 and y 500 give 100.
                int d = (int) ((ev.getY() - startY) * DRAG_RATE);
                if (mode == PULL) {
                    // Clamped at 0, so moving back past the start never shows the footer during a
                    // pull.
                    d = Math.max(0, d);
                    setOffset(d);
                    pullListener.onPullDistance(d);
                    // Release would refresh once the pull reaches the header's height.
                    boolean enable = d >= distance(headerView);
                    if (lastEnable == null || lastEnable != enable) {
                        lastEnable = enable;
                        pullListener.onPullEnable(enable);
                    }
                } else {
                    // An upward drag gives a negative d, so it is negated; the offset becomes -d,
                    // which shows the footer.
                    d = Math.max(0, -d);
                    setOffset(-d);
                    pushListener.onPushDistance(d);
                    boolean enable = d >= distance(footerView);
                    if (lastEnable == null || lastEnable != enable) {
                        lastEnable = enable;
                        pushListener.onPushEnable(enable);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int released = mode;
                // Only a real ACTION_UP triggers, and only if the last reported state was enabled;
                // a cancel always springs back.
                boolean trigger = Boolean.TRUE.equals(lastEnable) && ev.getActionMasked() == MotionEvent.ACTION_UP;
                mode = NONE;
                lastEnable = null;
                if (released == PULL && trigger) {
                    // The header is locked at its height before onRefresh runs, so new drags are
                    // already blocked while the listener works.
                    setRefreshing(true);
                    pullListener.onRefresh();
                } else if (released == PUSH && trigger) {
                    setLoadMore(true);
                    pushListener.onLoadMore();
                } else {
                    // Any other release, including a tap with no drag, animates the offset back to
                    // 0.
                    animateTo(0);
                }
                return true;
        }
        // Other actions, such as extra pointers, are consumed and have no effect.
        return true;
    }
}
