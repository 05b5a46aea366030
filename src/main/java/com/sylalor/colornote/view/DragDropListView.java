/*
 * Lets the user reorder list rows by pressing a row's drag handle and moving it. A down touch on
 * the handle in onInterceptTouchEvent snapshots the row into a bitmap and shows it in a floating
 * window through startDrag. onTouchEvent then moves that window, maps the finger to a drop
 * position with getDropPosition and findHitPosition, opens a gap with updateItemStates and scrolls
 * near the edges. On up or cancel, stopDrag removes the window and recycles the bitmap, the drop
 * listener gets the origin and target, and refreshAfterDrag collapses the gaps. A non-null
 * dragView marks a drag in progress.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ScreenLayout;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.compat.PlatformCompat;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.colornote.theme.ThemePalette;

public class DragDropListView extends CrashSafeListView {

    private OnItemDropListener dropListener;

    private OnDragPositionListener dragListener;
    private OnItemRemoveListener removeListener;
    private WindowManager windowManager;
    private ImageView dragView;
    private WindowManager.LayoutParams dragLayoutParams;
    /**
     * Adapter position the dragged item would land on; it is updated on moves and clamped to the
     * last row.
     */
    private int dragPosition;
    /**
     * Adapter position of the row under the finger when the drag began; it stays fixed for the
     * whole drag.
     */
    private int dragOriginPosition;
    /**
     * Vertical list coordinates past which a move scrolls the list; the down event sets both and
     * updateScrollBounds may reset them.
     */
    private int lowerScrollBound;
    private int upperScrollBound;

    /**
     * Distance from the grabbed row's top to the touch, capped at itemHeight, so the floating
     * image keeps the same point under the finger.
     */
    private int touchOffsetY;
    /**
     * List height captured at drag start; the scroll bounds and the edge scrolling use it.
     */
    private int viewHeight;

    /**
     * Selects extra behaviour: 0 lets the image move sideways and enables the fling detector, 1
     * fades the image and removes the row on release past three quarters of its width, and -1 adds
     * neither.
     */
    private int dragMode = -1;

    /**
     * Screen y minus list y at the down event; adding it turns list coordinates into the floating
     * window's coordinates.
     */
    private int rawOffsetY;

    private GestureDetector gestureDetector;
    private int halfItemHeight;
    private int itemHeight;

    private final int touchSlop;

    /**
     * Scratch rectangles reused across touch events so none are allocated per event; childHitRect
     * is also borrowed for drawing rects.
     */
    private Rect childHitRect = new Rect();
    private Rect contentHitRect = new Rect();

    /**
     * Divider shown in the gap that opens at the target row; setColor tints it.
     */
    private GradientDrawable dividerDrawable;
    private Bitmap dragBitmap;
    /**
     * Visible range at the last refresh, kept so that a scroll under a still finger still updates
     * the gap.
     */
    private int lastFirstVisiblePosition;
    private int lastChildCount;
    private PointerIcon dragPointerIcon;

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragMode = -1;

        ViewConfiguration viewConfig = ViewConfiguration.get(context);
        touchSlop = viewConfig.getScaledTouchSlop();
        halfItemHeight = ScreenLayout.getListItemHeight(context) / 2;
        itemHeight = ScreenLayout.getListItemHeight(context);
        Resources r = getResources();
        // mutate() gives this view its own drawable state, so setColor does not tint other users
        // of the same resource.
        Drawable d = r.getDrawable(R.drawable.divider_checklist).mutate();
        dividerDrawable = (GradientDrawable) d;
        if (ThemeUtils.supportsPointerIcon()) {
            dragPointerIcon = PointerIcon.getSystemIcon(getContext(), PointerIcon.TYPE_GRABBING);
        }
    }

    /**
     * Pulls a bound back to its third of the view once the touch has moved past it. Example:
     * height 900, down at y=100, slop 10: the down event sets the upper bound to min(90, 300)=90,
     * so the list scrolls up only below 90; once y reaches 300 the upper bound becomes 300.
     */
    private void updateScrollBounds(int y) {
        if (y >= viewHeight / 3) {
            upperScrollBound = viewHeight / 3;
        }
        if (y <= (viewHeight * 2 / 3)) {
            lowerScrollBound = viewHeight * 2 / 3;
        }
    }

    /**
     * Mirrors dragPosition in the visible rows: the origin row keeps its natural height over its
     * own slot and shrinks to 1 px elsewhere, the row at the target slot shows the divider gap,
     * and all other rows collapse. Each child's tag must be a ChecklistEditItemHolder.
     */
    private void updateItemStates() {
        int position = dragPosition - getFirstVisiblePosition();
        // Below the origin, the collapsed origin row still takes a child slot, so the index moves
        // one further: first visible 0, origin 2, target 5 gives child 6.
        if (dragPosition > dragOriginPosition) {
            position++;
        }

        int first = dragOriginPosition - getFirstVisiblePosition();
        View firstView = getChildAt(first);
        // Runs until getChildAt returns null past the last child.
        for (int i = 0;; i++) {
            View view = getChildAt(i);
            if (view == null) {
                break;
            }
            final ChecklistEditItemHolder holder = (ChecklistEditItemHolder) view.getTag();
            if (view.equals(firstView)) {
                holder.showDragExpansion();
                int height;
                if (dragPosition == dragOriginPosition) {
                    // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, which restores the row's natural
                    // height.
                    height = -2;
                } else {
                    height = 1;
                }
                ViewUtils.setHeight(view,height);
            } else {
                if (i == position) {
                    if (dragPosition < (getCount() - 1 + 1)) {
                        holder.setExpanded(true, dividerDrawable);
                    }
                } else {
                    holder.setExpanded(false, null);
                }
            }
        }
    }

    /**
     * Repositions the floating image for a touch at list coordinates (x, y).
     */
    private void moveDragView(int x, int y) {
        if (dragMode == 1) {
            int width = dragView.getWidth();

            if (x > (width / 2)) {
                // Example: width 400 and x 300 give alpha 100 / 200 = 0.5.
                float alpha = ((float) (width - x)) / (width / 2);
                dragLayoutParams.alpha = alpha;
            } else {
                dragLayoutParams.alpha = 1.0f;
            }
        }
        if (dragMode == 0) {
            dragLayoutParams.x = x;
        }
        // List y minus touchOffsetY is the image's top, and rawOffsetY shifts that into screen
        // coordinates.
        dragLayoutParams.y = y - touchOffsetY + rawOffsetY;
        windowManager.updateViewLayout(dragView, dragLayoutParams);
    }

    /**
     * Probes half a row above the floating image's top, so the target changes as the image crosses
     * a row's midpoint. Example: itemHeight 100, touchOffsetY 40, y 240 gives ty 150. Hits at or
     * above the origin move down one, because the origin row keeps its slot. A probe above the top
     * with no hit becomes 0, and -1 means no target.
     */
    private int getDropPosition(int y) {
        int ty = y - touchOffsetY - halfItemHeight;
        int pos = findHitPosition(0, ty);
        if (pos >= 0) {
            if (pos <= dragOriginPosition) {
                pos += 1;
            }
        } else if (ty < 0) {
            pos = 0;
        }

        return pos;
    }

    /**
     * Searches from the bottom child up. A point on a row's content maps to that row. A point in
     * the row above its content maps to the previous position. Negative y maps to the first
     * visible row when the list is scrolled, and to -1 above the list's first row.
     */
    private int findHitPosition(int x, int y) {
        if (y < 0) {
            // Only a position above 0 is passed on, so at the very top of the list the result is
            // -1 and getDropPosition turns it into 0.
            final int first = findHitPosition(x, 0);
            if (first > 0) {
                return first;
            }

            return -1;
        }

        // After these steps, position is the child's rect from its content's top down, and content
        // is the child's whole rect. Every child must hold a view with id content.
        final Rect position = childHitRect;
        final Rect content = contentHitRect;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            View contentView = child.findViewById(R.id.content);
            child.getHitRect(position);
            contentView.getHitRect(content);
            position.top += content.top;
            child.getHitRect(content);
            if (position.contains(x, y)) {
                return getFirstVisiblePosition() + i;
            }
            if (content.contains(x, y)) {
                return getFirstVisiblePosition() + i - 1;
            }
        }

        return -1;
    }

    /**
     * Shows dragBitmap in its own window at the touch's screen position and takes ownership of the
     * bitmap, which stopDrag recycles.
     */
    private void startDrag(Bitmap dragBitmap, int y) {
        // Removes any earlier floating view first, so at most one exists.
        stopDrag();

        final WindowManager.LayoutParams l = dragLayoutParams = new WindowManager.LayoutParams();
        l.gravity = Gravity.TOP;
        l.x = 0;
        l.y = y - touchOffsetY + rawOffsetY;
        l.height = WindowManager.LayoutParams.WRAP_CONTENT;
        l.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so touches keep reaching the list beneath it.
        l.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        l.format = PixelFormat.TRANSLUCENT;
        l.windowAnimations = 0;

        Context context = getContext();
        ImageView v = new ImageView(context);

        int backGroundColor = context.getResources().getColor(R.color.dragndrop_background);
        v.setBackgroundColor(backGroundColor);
        v.setImageBitmap(dragBitmap);
        this.dragBitmap = dragBitmap;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(v, dragLayoutParams);
        dragView = v;
    }

    /**
     * Does nothing when no drag image or bitmap is held.
     */
    private void stopDrag() {
        if (dragView != null) {
            dragView.setVisibility(GONE);
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragView);
            // Detaches the bitmap from the view before the bitmap is recycled below.
            dragView.setImageDrawable(null);
            dragView = null;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
    }

    /**
     * Clears each row's gap after a drag. After a removal it sets the adapter again to rebuild the
     * rows and restores the first visible row and its top offset. It then runs layoutChildren and
     * continues the loop if a child now exists at that index.
     */
    private void refreshAfterDrag(boolean fromRemove) {
        for (int i = 0;; i++) {
            View view = getChildAt(i);
            if (view == null) {
                if (fromRemove) {
                    int index = getFirstVisiblePosition();
                    int y = getChildAt(0).getTop();
                    setAdapter(getAdapter());
                    setSelectionFromTop(index, y);
                }

                layoutChildren();
                // children laid out anew are reset as well
                view = getChildAt(i);
                if (view == null) {
                    return;
                }
            }
            ChecklistEditItemHolder holder = (ChecklistEditItemHolder) view.getTag();
            holder.setExpanded(false, null);
        }
    }

    /**
     * Tints the gap divider with the palette's primary text colour for colorType.
     */
    public void setColor(int colorType) {
        ThemePalette theme = ThemeManager.getPalette(getContext());
        dividerDrawable.setColor(theme.getTextPrimaryColor(colorType));
    }

    /**
     * On a down event over a row's drag handle, snapshots the row and starts a drag; any other
     * case goes to ListView.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Builds the fling detector once, only with a remove listener and in mode 0. A rightward
        // fling faster than 1000 px/s that ends past two thirds of the image width removes the
        // origin row.
        if (removeListener != null && gestureDetector == null) {
            if (dragMode == 0) {
                gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        if (dragView == null) {
                            return false;
                        }
                        if (velocityX > 1000) {
                            Rect r = childHitRect;
                            dragView.getDrawingRect(r);
                            if (e2.getX() > (r.right * 2 / 3)) {
                                stopDrag();
                                removeListener.remove(dragOriginPosition);
                                refreshAfterDrag(true);
                            }
                        }
                        return true;
                    }
                });
            }
        }

        if ((dragListener != null || dropListener != null) && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();

            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                View child = getChildAt(position - getFirstVisiblePosition());
                if (child instanceof ViewGroup) {
                    ViewGroup item = (ViewGroup) child;
                    View dragHandle = item.findViewById(R.id.icon_drag);
                    if (dragHandle != null) {
                        // Example: row top 300 and touch at 380 give an offset of 80.
                        touchOffsetY = y - item.getTop();
                        if (touchOffsetY > itemHeight) {
                            touchOffsetY = itemHeight;
                        }
                        rawOffsetY = (int) ev.getRawY() - y;

                        Rect r = childHitRect;
                        // A drawing rect starts at 0, so r.right is the handle's width, and x is
                        // tested against that width plus 5 px from the row's left edge.
                        dragHandle.getDrawingRect(r);
                        // dragging starts only when the touch is on the drag handle
                        if (x < r.right + 5) {
                            Bitmap bitmap;
                            // Uses the row's drawing cache, retrying once if it is null, and crops
                            // it to itemHeight pixels tall. If the cache is still null, a white
                            // bitmap of list width by itemHeight is used instead.
                            item.setDrawingCacheEnabled(true);
                            item.invalidate(); 
                            bitmap = item.getDrawingCache();
                            if (bitmap == null) {
                                item.setDrawingCacheEnabled(true);
                                item.invalidate();
                                bitmap = item.getDrawingCache();
                                if (bitmap == null) {
                                    bitmap = PlatformCompat.createBitmap(getContext().getResources().getDisplayMetrics(),
                                            getWidth(), itemHeight,
                                            Bitmap.Config.ARGB_4444);
                                    bitmap.eraseColor(0xffffffff);
                                } else {
                                    Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), itemHeight);
                                    bitmap = b;
                                }
                            } else {
                                Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), itemHeight);
                                bitmap = b;
                            }
                            startDrag(bitmap, y);
                            dragPosition = position; 
                            dragOriginPosition = position; 
                            viewHeight = getHeight();
                            // Each bound starts at least touchSlop away from the touch, so a drag
                            // begun near an edge does not scroll until the finger moves.
                            upperScrollBound = Math.min(y - touchSlop, viewHeight / 3);
                            lowerScrollBound = Math.max(y + touchSlop, viewHeight * 2 / 3);
                            // Returns false without calling super, so the list does not intercept
                            // this down event.
                            return false;
                        }
                        // The touch is on a row but off its handle, so any leftover floating view
                        // is removed.
                        stopDrag();
                    }
                }
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Shows the grabbing pointer while a drag image exists, on platforms that support pointer
     * icons.
     */
    @Override
    public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
        if (ThemeUtils.supportsPointerIcon()) {
            if (dragView != null) {
                return dragPointerIcon;
            } else {
                return super.onResolvePointerIcon(event, pointerIndex);
            }
        } else {
            return super.onResolvePointerIcon(event, pointerIndex);
        }
    }

    /**
     * While dragView exists, consumes every event: down and move update the image, the target and
     * the scrolling, and up or cancel ends the drag. Otherwise ListView handles the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }

        if ((dragListener != null || dropListener != null) && dragView != null) {
            int action = ev.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    Rect r = childHitRect;
                    // The image's width is read before stopDrag clears dragView.
                    dragView.getDrawingRect(r);
                    stopDrag();

                    // In mode 1, releasing past three quarters of the image width removes the
                    // origin row instead of dropping it.
                    if (dragMode == 1 && ev.getX() > (r.right * 3 / 4)) {
                        if (removeListener != null) {
                            removeListener.remove(dragOriginPosition);
                        }
                        refreshAfterDrag(true);
                        break;
                    }

                    // Drops only onto a target inside the adapter range; refreshAfterDrag(false)
                    // then resets the rows without rebuilding the adapter.
                    if (dropListener != null && dragPosition >= 0 && dragPosition < getCount()) {
                        dropListener.onItemDropped(dragOriginPosition, dragPosition);
                    }
                    refreshAfterDrag(false);
                    break;
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    moveDragView(x, y);

                    int pos = getDropPosition(y);
                    int first = getFirstVisiblePosition();
                    int count = getChildCount();
                    if (pos >= 0) {
                        // Refreshes when the target moves or the visible range changes, so
                        // scrolling under a still finger keeps the gap on the right row.
                        if (action == MotionEvent.ACTION_DOWN || pos != dragPosition
                                || lastFirstVisiblePosition != first
                                || (first + count) != (lastFirstVisiblePosition + lastChildCount)) {
                            if (dragListener != null) {
                                // The listener receives the previous target and the new target
                                // before clamping.
                                dragListener.onDragPositionChanged(dragPosition, pos);
                            }
                            lastFirstVisiblePosition = first;
                            lastChildCount = count;
                            dragPosition = pos;

                            // Never beyond the last row; with 10 items the highest is 9.
                            if (dragPosition > getCount() - 1) {
                                dragPosition = getCount() - 1;
                            }
                            updateItemStates();
                        }

                        updateScrollBounds(y);
                        int shift = 0;

                        // scroll faster the closer the touch is to the edge
                        if (y > lowerScrollBound) {
                            // Example: viewHeight 900 and lowerScrollBound 600 give a midpoint of
                            // 750, so y 700 scrolls by 4 px and y 800 by 16 px.
                            shift = y > (viewHeight + lowerScrollBound) / 2 ? 16 : 4;
                        } else if (y < upperScrollBound) {
                            shift = y < upperScrollBound / 2 ? -16 : -4;
                        }

                        if (shift != 0) {
                            // Picks the row at mid-height, and tries just below if the middle
                            // falls on a divider or a gap.
                            int index = pointToPosition(0, viewHeight / 2);
                            if (index == INVALID_POSITION) {
                                index = pointToPosition(0, viewHeight / 2 + getDividerHeight());
                            }
                            if (index == INVALID_POSITION) {
                                index = pointToPosition(0, viewHeight / 2 + itemHeight);
                            }
                            View child = getChildAt(index - getFirstVisiblePosition());
                            if (child != null) {
                                int top = child.getTop();
                                // Moving that row up by shift pixels scrolls the list toward later
                                // rows; a negative shift scrolls back.
                                setSelectionFromTop(index, top - shift);
                            }
                        }
                    }
                    return true;
            }
        
            return true;
        }

        return super.onTouchEvent(ev);
    }

    public void setDragListener(OnDragPositionListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setRemoveListener(OnItemRemoveListener listener) {
        removeListener = listener;
    }

    public void setDropListener(OnItemDropListener dropListener) {
        this.dropListener = dropListener;
    }

    public interface OnDragPositionListener {
        /**
         * from is the previous target and drop is the new one, which may exceed the last position.
         */
        void onDragPositionChanged(int from, int drop);
    }

    public interface OnItemRemoveListener {
        void remove(int from);
    }

    public interface OnItemDropListener {
        /**
         * from is the origin position and drop the target, which is checked to lie within the
         * adapter range.
         */
        void onItemDropped(int from, int drop);
    }
}
