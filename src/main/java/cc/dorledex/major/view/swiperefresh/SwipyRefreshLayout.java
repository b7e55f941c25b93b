/*
 * Intercepts vertical pulls at an allowed edge of its scrolling child and turns them into a
 * refresh. The spinner is a child ImageView added in the constructor and moved by gravity to the
 * top or bottom edge; target() finds the scrolling child as the first other child. pulling records
 * the edge of the current pull and is shared by the touch methods and setRefreshing. refreshing
 * blocks all touch handling until the owner calls setRefreshing(false).
 */
package cc.dorledex.major.view.swiperefresh;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CircularProgressDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cc.dorledex.major.R;

/**
 * 上下拉刷新容器
 * Holds one scrolling child (a list or grid). Pulling it down when it is at its top, or up when
 * it is at its bottom, far enough, shows the spinner at that edge and calls the OnRefreshListener
 * with TOP or BOTTOM; the owner ends it with setRefreshing(false). setDirection limits the edges
 * (TOP at first).
 */
public class SwipyRefreshLayout extends FrameLayout {

    private final int touchSlop;
    /**
     * Pull length in pixels from the down point that a release needs to start a refresh; also the
     * distance at which the spinner stops following.
     */
    private final int refreshDistance;
    private final ImageView spinnerView;
    private final CircularProgressDrawable spinner;
    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;
    /**
     * Edge of the pull under way, or null when there is none; reset on every down and when
     * refreshing ends.
     */
    private SwipyRefreshLayoutDirection pulling;
    private OnRefreshListener refreshListener;
    private boolean refreshing;
    private float downY;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = getResources().getDimensionPixelSize(R.dimen.swipy_refresh_distance);
        spinner = new CircularProgressDrawable(context);
        spinner.setStyle(CircularProgressDrawable.DEFAULT);
        spinnerView = new ImageView(context);
        spinnerView.setImageDrawable(spinner);
        spinnerView.setVisibility(GONE);
        int size = getResources().getDimensionPixelSize(R.dimen.swipy_spinner_size);
        // Added in the constructor, before any children from layout inflation, so target() has to
        // skip it.
        addView(spinnerView, new LayoutParams(size, size, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        this.direction = direction;
    }

    public void setColorSchemeResources(int... colorResIds) {
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
        }
        spinner.setColorSchemeColors(colors);
    }

    /**
     * Shows or hides the spinner; set from code it shows at the top.
     */
    public void setRefreshing(boolean refreshing) {
        // A second true while already refreshing changes nothing. Without an active bottom pull,
        // the spinner goes to the top.
        if (refreshing && !this.refreshing) {
            showSpinner(pulling == SwipyRefreshLayoutDirection.BOTTOM ? Gravity.BOTTOM : Gravity.TOP);
            spinner.setArrowEnabled(false);
            spinner.start();
        } else if (!refreshing) {
            spinner.stop();
            spinnerView.setVisibility(GONE);
            pulling = null;
        }
        this.refreshing = refreshing;
    }

    private void showSpinner(int edge) {
        LayoutParams lp = (LayoutParams) spinnerView.getLayoutParams();
        // Layout params change only when the edge differs, which avoids a relayout on each move.
        if (lp.gravity != (Gravity.CENTER_HORIZONTAL | edge)) {
            lp.gravity = Gravity.CENTER_HORIZONTAL | edge;
            spinnerView.setLayoutParams(lp);
        }
        if (spinnerView.getVisibility() != VISIBLE) {
            // Translation resets only when the spinner first appears, so a visible spinner keeps
            // the offset it got during the pull.
            spinnerView.setTranslationY(0);
            spinnerView.setVisibility(VISIBLE);
            spinnerView.bringToFront();
        }
    }

    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != spinnerView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private boolean allows(SwipyRefreshLayoutDirection edge) {
        // BOTH allows either edge.
        return direction == edge || direction == SwipyRefreshLayoutDirection.BOTH;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, touches go to the child and the layout ignores them.
        if (refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = null;
                break;
            case MotionEvent.ACTION_MOVE:
                startPull(ev.getY());
                break;
        }
        // Once a pull edge is set, the layout takes the rest of the gesture from the child.
        return pulling != null;
    }

    /**
     * A pull starts once the finger has moved past the touch slop towards an allowed edge that
     * the child has reached.
     */
    private void startPull(float y) {
        View target = target();
        float dy = y - downY;
        if (target == null || pulling != null) {
            return;
        }
        // canScrollVertically(-1) false means the child is at its top. Example: with slop 8 and a
        // down at y 100, a move to y 110 gives dy 10, a top pull if allowed.
        if (dy > touchSlop && allows(SwipyRefreshLayoutDirection.TOP) && !target.canScrollVertically(-1)) {
            pulling = SwipyRefreshLayoutDirection.TOP;
        } else if (dy < -touchSlop && allows(SwipyRefreshLayoutDirection.BOTTOM) && !target.canScrollVertically(1)) {
            pulling = SwipyRefreshLayoutDirection.BOTTOM;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing) {
            return false;
        }
        // Also reached when no child takes the touch, e.g. on an empty list.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = null;
            return true;
        }
        startPull(ev.getY());
        if (pulling == null) {
            // Keeps the gesture even before a pull starts, so a later move can still begin one.
            return true;
        }
        // Measured from the down point, not from where the pull began.
        float distance = Math.abs(ev.getY() - downY);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The spinner follows the finger, up to the refresh distance.
                showSpinner(pulling == SwipyRefreshLayoutDirection.TOP ? Gravity.TOP : Gravity.BOTTOM);
                spinner.setArrowEnabled(true);
                // With refreshDistance 120 and distance 60, the arc trims to 0.4 and the spinner
                // moves 30 px in from the edge; at 120 or more it holds at 0.8 and 60.
                spinner.setStartEndTrim(0f, Math.min(0.8f, 0.8f * distance / refreshDistance));
                float offset = Math.min(distance, refreshDistance) / 2;
                spinnerView.setTranslationY(pulling == SwipyRefreshLayoutDirection.TOP ? offset : -offset);
                break;
            case MotionEvent.ACTION_UP:
                if (distance >= refreshDistance) {
                    // setRefreshing runs before the listener while pulling is still set, so the
                    // spinner stays at the pulled edge and the listener learns that edge.
                    setRefreshing(true);
                    if (refreshListener != null) {
                        refreshListener.onRefresh(pulling);
                    }
                } else {
                    // A short release hides the spinner and clears pulling.
                    setRefreshing(false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setRefreshing(false);
                break;
        }
        return true;
    }

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }
}
