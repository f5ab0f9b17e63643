package com.ralvavan.framework.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * This view is a generic View which allow to display select area on the screen.
 * it draw a dashed rect and all the area that are not selected are darker.
 * The selection can be moved, resized by its edges and scaled with two fingers
 */
public class RectSelectionTool extends View implements GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener
{


    //-- This interface is used to specify a custom limitation over the thrown rectangle
    public interface LimitExecutor {

        public RectF computeLimit(RectSelectionTool tool);
    }

    //-- This interface is used to obtain information about the selected area
    public interface SelectionListener {

        public void onSelectionDraw(Canvas canvas, RectF selection);

        public void onRectUserInteractionStart();

        public void onRectUserInteractionEnd();


    }

    LimitExecutor limitExecutor;
    Paint outsidePaint = new Paint();
    Paint strokePaint = new Paint();
    SelectionListener
            listener = null;

    boolean leftSelected = false;
    boolean topSelected = false;
    boolean rightSelected = false;
    boolean bottomSelected = false;



    boolean showHandles = true;

    boolean borderTouchEnabled = true;

    boolean keepRatio = false;

    // Can't reduce rectangle under this size
    private int minimumRectSize = 32;

    ScaleGestureDetector scaleDetector;

    GestureDetector gestureDetector;

    RectF availableSurface;

    RectF selection;

    public RectSelectionTool(Context context)
    {
        this(context, null, null, null);
    }

    /**
     * Used to create a rectSelectionTool and specify some configuration parameters
     *
     * @param context
     * @param availableSurface A Rect that specify the bounding box of the selection
     * @param selection        The initial selection
     * @param selectionListener  Optional reference to SelectionListener
     */
    public RectSelectionTool(Context context, Rect availableSurface, Rect selection, SelectionListener selectionListener)
    {
        super(context);

        outsidePaint.setColor(0x99000000); // We modulate the alpha to specify a darker color.
        strokePaint.setColor(0xbbcccccc);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The dash lengths scale with minimumRectSize as it is at construction time. Later calls
        // to setMinimumRectSize do not change them.
        strokePaint.setPathEffect(new DashPathEffect(new float[]{minimumRectSize / 6.0f, minimumRectSize / 6.0f + 2}, 0));

        // Gesture detector to detect scrolling and scaling
        scaleDetector = new ScaleGestureDetector(getContext(), this);
        gestureDetector = new GestureDetector(getContext(), this);

        if (availableSurface != null)
        {
            this.availableSurface = new RectF(availableSurface);
        }

        if (selection != null)
        {
            this.selection = new RectF(selection);
        }

        if (selection != null && availableSurface != null)
        {
            // A selection that is fully outside the surface is dropped, and onLayout then
            // recreates a centered default.
            if (RectF.intersects(this.availableSurface, this.selection))
            {
                // fitSelection needs both rects to be non-null, so it runs only inside this
                // branch.
                fitSelection(true);
            }
            else
            {
                this.selection = null;
            }
        }

        listener = selectionListener;
    }

    /**
     * Change the bounding box of the selection
     *
     * @param rect
     */
    public void setAvailableSurface(Rect rect)
    {
        availableSurface = new RectF(rect);
        fitSelection(true);
    }

    /**
     * Get the bounding box of the selection
     * @return
     */
    public RectF getAvailableSurface()
    {
        return availableSurface;
    }

    /**
     * Specify a new selection
     * @param rect
     */
    public void setSelection(Rect rect)
    {
        // No fitting and no invalidate happen here, unlike the float overload. The caller must
        // redraw.
        selection = new RectF(rect);
    }

    /**
     * Specify a new selection
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public void setSelection(float left, float top, float right, float bottom)
    {
        if (selection == null)
            selection = new RectF();
        selection.set(left, top, right, bottom);

        // The new value is drawn but not fitted. Callers that need the limits call fitSelection
        // themselves.
        invalidate();
    }

    /**
     * This function is called in order to correct rectangle selection following some rules.
     * For example it check if selection is not too big or too small
     *
     * @param applyScreenLimit
     */
    protected void fitSelection(boolean applyScreenLimit)
    {
        // Before the first layout either rect may still be null, so fitting is skipped.
        if (selection == null || availableSurface == null)
            return;

        // Custom transformation
        applyLimit();

        // Enklarge the rect if it's too thin
        if (selection.width() < minimumRectSize)
        {
            final float delta = minimumRectSize - selection.width();
            // Keep-ratio growth is spread half above and half below. Example: a width of 16 with a
            // minimum of 32 and a height of 8 gives delta=16 and deltaBy2h=4, so the height
            // becomes 16. A width of 0 divides by zero here.
            final float deltaBy2h = delta / selection.width() * selection.height() / 2;

            if (leftSelected)
            {
                selection.left -= delta;
                if (keepRatio)
                {
                    selection.top -= deltaBy2h;
                    selection.bottom += deltaBy2h;
                }
            }
            else
            {
                selection.right += delta;
                if (keepRatio)
                {
                    selection.top -= deltaBy2h;
                    selection.bottom += deltaBy2h;
                }
            }
        }

        // Enklarge the rect if it's too flat
        if (selection.height() < minimumRectSize)
        {
            final float delta = minimumRectSize - selection.height();
            final float deltaBy2w = delta / selection.height() * selection.width() / 2;

            if (topSelected)
            {
                selection.top -= delta;
                if (keepRatio)
                {
                    selection.left -= deltaBy2w;
                    selection.right += deltaBy2w;
                }
            }
            else
            {
                selection.bottom += delta;
                if (keepRatio)
                {
                    selection.left -= deltaBy2w;
                    selection.right += deltaBy2w;
                }
            }
        }

        // If the rect is too wide, we reduce its size
        if (selection.width() > availableSurface.width())
        {
            // g is negative, so 'left -= g' moves left inward and 'right += g' moves right inward.
            // Both shrink the width to exactly the surface width.
            final float g = availableSurface.width() - selection.width();
            final float gby2h = g / selection.width() * selection.height() / 2;


            if (leftSelected)
            {
                selection.left -= g;
                if (keepRatio)
                {
                    selection.top -= gby2h;
                    selection.bottom += gby2h;
                }
            }
            else
            {
                selection.right += g;
                if (keepRatio)
                {
                    selection.top -= gby2h;
                    selection.bottom += gby2h;
                }
            }
        }

        // If the rect is too height, we reduce its size
        if (selection.height() > availableSurface.height())
        {
            final float g = availableSurface.height() - selection.height();
            final float gby2w = g / selection.height() * selection.width() / 2;

            if (topSelected)
            {
                selection.top -= g;
                if (keepRatio)
                {
                    selection.left -= gby2w;
                    selection.right += gby2w;
                }
            }
            else
            {
                selection.bottom += g;
                if (keepRatio)
                {
                    selection.left -= gby2w;
                    selection.right += gby2w;
                }
            }
        }

        // The selection should not be bigger than availableSurface

        if (applyScreenLimit && !keepRatio)
        {
            if (selection.left < availableSurface.left)
            {
                selection.left = availableSurface.left;
            }

            if (selection.top < availableSurface.top)
            {
                selection.top = availableSurface.top;
            }

            if (selection.right > availableSurface.right)
            {
                selection.right = availableSurface.right;
            }

            if (selection.bottom > availableSurface.bottom)
            {
                selection.bottom = availableSurface.bottom;
            }
        }
        else
        {
            if (selection.left < availableSurface.left)
            {
                // Offsets are applied one after another. A rect larger than the surface ends up
                // aligned to the right or bottom edge, because those checks run last.
                selection.offset(availableSurface.left - selection.left, 0);
            }
            if (selection.top < availableSurface.top)
            {
                selection.offset(0, availableSurface.top - selection.top);
            }
            if (selection.right > availableSurface.right)
            {
                selection.offset(availableSurface.right - selection.right, 0);
            }
            if (selection.bottom > availableSurface.bottom)
            {
                selection.offset(0, availableSurface.bottom - selection.bottom);
            }
        }
    }

    /**
     * Execute the custom limit function if set
     */
    protected void applyLimit()
    {
        if (limitExecutor != null)
        {
            selection.set(limitExecutor.computeLimit(this));
        }
    }

    /**
     * Change position of the selection on screen. But the selection shouldn't be off-screen or off-limit
     *
     * @param x
     * @param y
     */
    protected void moveSelectionTo(float x, float y)
    {
        // x and y are the new center of the selection. The size is kept.
        float left = (x - (selection.width() / 2));
        float top = (y - (selection.height() / 2));
        float right = left + selection.width();
        float bottom = top + selection.height();

        setSelection(left, top, right, bottom);

        fitSelection(false);
    }

    /**
     * Return the selection of selected area
     *
     * @return
     */
    public RectF getSelection()
    {
        return selection;
    }

    /**
     * Initializes the default selection and available surface from the layout bounds
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // We set the selection to the middle of the screen
        if (selection == null)
        {
            // The default selection is the middle half in each dimension. Example: a width of 400
            // gives an inset of 100 on each side.
            selection = new RectF();

            if (availableSurface == null)
            {
                // In view coordinates, as drawing and touches are.
                final int x = ((right - left) / 4);
                final int y = ((bottom - top) / 4);
                selection.left = x;
                selection.right = right - left - x;
                selection.top = y;
                selection.bottom = bottom - top - y;
            }
            else
            {
                final float x = (((availableSurface.width()) / 4));
                final float y = (((availableSurface.height()) / 4));
                selection.left = availableSurface.left + x;
                selection.right = availableSurface.right - x;
                selection.top = availableSurface.top + y;
                selection.bottom = availableSurface.bottom - y;
            }
        }

        // This is set only once. A later layout with new bounds keeps the first surface.
        if (availableSurface == null)
        {
            availableSurface = new RectF(0, 0, right - left, bottom - top);
        }
    }

    /**
     * Draw handles over selection
     *
     * @param canvas
     * @param paint
     */
    public void drawHandles(Canvas canvas, Paint paint)
    {
        // Draw the frame around the selection
        canvas.drawRect(selection.left - 1, selection.top - 1, selection.right, selection.bottom, paint);

        // Draw points of handles
        float margin = minimumRectSize / 2;


        // With no edge grabbed, all eight handles are drawn. Otherwise only those that match the
        // grabbed edges are drawn.
        boolean all = !hasEdgeSelected();
        if (showHandles)
        {

            if (all || leftSelected == true && topSelected == true)
            {
                canvas.drawRect(selection.left - margin, selection.top - margin, selection.left + margin, selection.top + margin, paint);
            }
            if (all || topSelected == true && leftSelected == false && rightSelected == false)
            {
                canvas.drawRect(selection.left + (selection.width() / 2) - margin, selection.top - margin, selection.left + (selection.width() / 2) + margin, selection.top + margin, paint);
            }
            if (all || rightSelected == true && topSelected == true)
            {
                canvas.drawRect(selection.right - margin, selection.top - margin, selection.right + margin, selection.top + margin, paint);
            }
            if (all || leftSelected == true && topSelected == false && bottomSelected == false)
            {
                canvas.drawRect(selection.left - margin, selection.top + (selection.height() / 2) - margin, selection.left + margin, selection.top + (selection.height() / 2) + margin, paint);
            }
            if (all || rightSelected == true && topSelected == false && bottomSelected == false)
            {
                canvas.drawRect(selection.right - margin, selection.top + (selection.height() / 2) - margin, selection.right + margin, selection.top + (selection.height() / 2) + margin, paint);
            }
            if (all || leftSelected == true && bottomSelected == true)
            {
                canvas.drawRect(selection.left - margin, selection.bottom - margin, selection.left + margin, selection.bottom + margin, paint);
            }
            if (all || bottomSelected == true && leftSelected == false && rightSelected == false)
            {
                canvas.drawRect(selection.left + (selection.width() / 2) - margin, selection.bottom - margin, selection.left + (selection.width() / 2) + margin, selection.bottom + margin, paint);
            }
            if (all || rightSelected == true && bottomSelected == true)
            {
                canvas.drawRect(selection.right - margin, selection.bottom - margin, selection.right + margin, selection.bottom + margin, paint);
            }
        }
    }

    /**
     * Draw handles over selection with the default handle paint
     *
     * @param canvas
     */
    public void drawHandles(Canvas canvas)
    {
        drawHandles(canvas, strokePaint);
    }

    /**
     * Draw a rectangle over the area outside selection
     *
     * @param canvas
     * @param paint
     */
    public void drawOutsideArea(Canvas canvas, Paint paint)
    {

        // Left
        canvas.drawRect(0, 0, selection.left, canvas.getHeight(), paint);
        // Right
        canvas.drawRect(selection.right, 0, canvas.getWidth(), canvas.getHeight(), paint);
        // Top
        canvas.drawRect(selection.left, 0, selection.right, selection.top, paint);
        // Bottom
        canvas.drawRect(selection.left, selection.bottom, selection.right, canvas.getHeight(), paint);

    }

    /**
     * Draw a rectangle over the area outside selection.
     *
     * @param canvas
     */
    public void drawOutsideArea(Canvas canvas)
    {
        drawOutsideArea(canvas, outsidePaint);
    }

    /**
     * WIll call {@link #drawOutsideArea} and {@link #drawHandles} successively
     *
     * @param canvas
     */
    public void drawOverlay(Canvas canvas)
    {
        drawOutsideArea(canvas);
        drawHandles(canvas);
    }

    /**
     * Draw the current state of the widget
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (selection != null)
        {
            drawOutsideArea(canvas);
            // With a listener, the handles are left to the listener. The dimmed outside area is
            // always drawn here, once.
            if (listener == null)
            {
                drawHandles(canvas);
            }
            else
            {
                // Listener can draw with his own code
                listener.onSelectionDraw(canvas, selection);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The scale detector sees every event first. Scrolls are ignored while a pinch is in
        // progress, so that the move and the scale do not both apply.
        boolean result = scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress())
        {
            result = gestureDetector.onTouchEvent(event);
        }

        // First one event down
        if (result && event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1)
        {
            notifyInteractionStart();
        }

        // Last one
        if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getPointerCount() == 1)
        {
            // Stop showing handles
            bottomSelected = rightSelected = topSelected = leftSelected = false;
            showHandles = true;
            invalidate();
            notifyInteractionEnd();
        }

        // The method falls back to View handling when neither detector consumed the event.
        return result || super.onTouchEvent(event);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector)
    {
        scaleSelection(detector.getScaleFactor());

        // After scaling, the rect is clamped with applyScreenLimit=true.
        fitSelection(true);
        invalidate();
        return true;
    }

    /**
     * Scale the thrown rectangle
     *
     * @param factor The factor of scale
     */
    public void scaleSelection(float factor)
    {
        // A factor above 1 gives negative deltas, which inset expands. Example: a width of 100
        // with a factor of 1.1 gives deltaX=-10, so each side grows by 5.
        float deltaX = (selection.width() - (selection.width() * factor));
        float deltaY = (selection.height() - (selection.height() * factor));

        // The int casts truncate, so small factors can produce no change at all.
        selection.inset((int) deltaX / 2, (int) deltaY / 2);
    }

    private boolean canResizeTo(float deltaX, float deltaY)
    {
        // The deltas are signed growth amounts, with positive values enlarging the selection.
        float realWidth = selection.width() + deltaX;
        float realHeight = selection.height() + deltaY;
        return (realWidth > minimumRectSize && realWidth < availableSurface.width()) && (realHeight > minimumRectSize && realHeight < availableSurface.height());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // If there is a selected handle
        if (hasEdgeSelected())
        {
            if (keepRatio == false)
            {
                // Scroll distances are previous minus current position, so subtracting them moves
                // the edge with the finger.
                if (leftSelected)
                {
                    selection.left -= distanceX;
                }
                if (rightSelected)
                {
                    selection.right -= distanceX;
                }
                if (topSelected)
                {
                    selection.top -= distanceY;
                }
                if (bottomSelected)
                {
                    selection.bottom -= distanceY;
                }
            }
            else
            {

                // Left Top corner
                if (leftSelected && topSelected)
                {
                    // Keep-ratio corner math: the larger of distanceX and distanceY wins; the
                    // other side is derived through the current aspect. Example: on a 200x100
                    // selection with distanceX=4 and distanceY=10, dbH is 10/100*200=20 and dbW is
                    // 10.
                    final float dbH = distanceX > distanceY ? distanceX : distanceY / selection.height() * selection.width();
                    final float dbW = distanceY > distanceX ? distanceY : distanceX / selection.width() * selection.height();

                    // The resize is applied only if canResizeTo accepts it, so the drag is dropped
                    // rather than clamped when it would leave the range between minimumRectSize
                    // and the available surface size. The bounds are strict, so a selection
                    // already at either limit rejects every further ratio drag on this corner.
                    if (canResizeTo(dbH, dbW))
                    {
                        selection.left -= dbH;
                        selection.top -= dbW;
                    }

                }
                else
                {
                    // Right bottom corner
                    if (rightSelected && bottomSelected)
                    {
                        final float dbH = distanceX > distanceY ? distanceX : distanceY / selection.height() * selection.width();
                        final float dbW = distanceY > distanceX ? distanceY : distanceX / selection.width() * selection.height();

                        // Growing to the right and bottom means subtracting a negative distance,
                        // so the deltas are negated before the size check.
                        if (canResizeTo(-dbH, -dbW))
                        {
                            selection.right -= dbH;
                            selection.bottom -= dbW;
                        }

                    }
                    else
                    {
                        // Left bottom corner
                        if (leftSelected && bottomSelected)
                        {

                            final float dbH = distanceX > distanceY ? distanceX : distanceY / selection.height() * selection.width();
                            final float dbW = distanceY > distanceX ? distanceY : distanceX / selection.width() * selection.height();


                            float deltaWidth = dbH;
                            // The sign of deltaWidth is forced to follow the dominant axis. For
                            // this corner, dragging left grows the width while dragging down grows
                            // the height, so the two axes have opposite senses.
                            if (!(distanceX > distanceY && deltaWidth > 0 || distanceX < distanceY && deltaWidth < 0))
                            {
                                deltaWidth = -deltaWidth;
                            }

                            float deltaHeight = dbW;
                            if (!(distanceY > distanceX && deltaHeight > 0 || distanceY < distanceX && deltaHeight < 0))
                            {
                                deltaHeight = -deltaHeight;
                            }

                            // Height is checked with its sign flipped, because the bottom edge
                            // moving down makes distanceY negative.
                            if (canResizeTo(deltaWidth, -deltaHeight))
                            {
                                selection.left -= deltaWidth;
                                selection.bottom -= deltaHeight;
                            }
                        }
                        else
                        {
                            // Right top corner
                            if (rightSelected && topSelected)
                            {
                                final float dbH = distanceX > distanceY ? distanceX : distanceY / selection.height() * selection.width();
                                final float dbW = distanceY > distanceX ? distanceY : distanceX / selection.width() * selection.height();


                                float deltaWidth = dbH;
                                if (!(distanceX > distanceY && deltaWidth > 0 || distanceX < distanceY && deltaWidth < 0))
                                {
                                    deltaWidth = -deltaWidth;
                                }

                                float deltaHeight = dbW;
                                if (!(distanceY > distanceX && deltaHeight > 0 || distanceY < distanceX && deltaHeight < 0))
                                {
                                    deltaHeight = -deltaHeight;
                                }

                                // This is the mirror of the left-bottom case. Here the right edge
                                // grows with negative distanceX, so the width delta is negated for
                                // the check.
                                if (canResizeTo(-deltaWidth, deltaHeight))
                                {
                                    selection.right -= deltaWidth;
                                    selection.top -= deltaHeight;
                                }
                            }
                            else
                            {
                                // If the left handle is selected
                                if (leftSelected)
                                {

                                    // A single-edge ratio drag splits the derived height change
                                    // evenly between top and bottom so the selection stays
                                    // vertically centered. Example: dragging the left edge by 20
                                    // on a 200x100 selection gives g=5, top moves up 5 and bottom
                                    // moves down 5.
                                    final float g = distanceX / selection.width() * selection.height() / 2;
                                    selection.left -= distanceX;
                                    selection.top -= g;
                                    selection.bottom += g;
                                }
                                else
                                {
                                    // If the right handle is selected
                                    if (rightSelected)
                                    {
                                        final float g = distanceX / selection.width() * selection.height() / 2;
                                        selection.right -= distanceX;
                                        selection.top += g;
                                        selection.bottom -= g;
                                    }
                                    else
                                    {
                                        // If the top handle is selected
                                        if (topSelected)
                                        {
                                            // The double result is narrowed back to float by the
                                            // compound assignments below.
                                            final double g = distanceY / selection.height() * selection.width() / 2;
                                            selection.top -= distanceY;
                                            selection.left -= g;
                                            selection.right += g;
                                        }
                                        else
                                        {
                                            // If the bottom handle is selected
                                            if (bottomSelected)
                                            {
                                                final double g = distanceY / selection.height() * selection.width() / 2;
                                                selection.bottom -= distanceY;
                                                selection.left += g;
                                                selection.right -= g;
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Edge resizes are corrected with applyScreenLimit=true, so edges beyond the surface
            // are clamped when keepRatio is off and the whole rect is shifted when it is on.
            fitSelection(true);
            invalidate();
        }
        // If not, move the area
        else
        {
            // Moves are truncated to whole pixels, so scroll deltas below 1 are lost.
            selection.offset((int) -distanceX, (int) -distanceY);
            // For a move, applyScreenLimit is false, so the rect is shifted back inside the
            // surface instead of being cropped, and its size is kept.
            fitSelection(false);
            invalidate();
        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector)
    {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector)
    {

    }

    public boolean hasEdgeSelected()
    {
        return leftSelected || topSelected || rightSelected || bottomSelected;
    }

    /**
     * Tolerance used when matching a touch against the selection edges
     */
    final private static float diff = 25;

    private boolean isNearCoordinate(float source, float target)
    {
        // Both bounds are strict, so touches exactly diff pixels away do not match.
        return source - diff < target && source + diff > target;
    }

    private boolean isWithinRange(float source, float min, float max)
    {
        return (source > min - diff && source < max + diff);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        if (borderTouchEnabled)
        {
            // Several flags can be true at once. Two true flags make a corner, and near a thin
            // rect left and right can both match.
            leftSelected = isNearCoordinate(e.getX(), selection.left) && isWithinRange(e.getY(), selection.top, selection.bottom);
            rightSelected = isNearCoordinate(e.getX(), selection.right) && isWithinRange(e.getY(), selection.top, selection.bottom);
            topSelected = isNearCoordinate(e.getY(), selection.top) && isWithinRange(e.getX(), selection.left, selection.right);
            bottomSelected = isNearCoordinate(e.getY(), selection.bottom) && isWithinRange(e.getX(), selection.left, selection.right);
        }

        // Handles are shown only while an edge is grabbed; the touch area is enlarged by the minimum size
        showHandles = hasEdgeSelected();
        // The hit test is temporarily enlarged by minimumRectSize on every side and then restored.
        // Any early return between the two insets would leave the selection enlarged.
        selection.inset(-minimumRectSize, -minimumRectSize);
        // Returning false for a touch outside the area means the gesture detector ignores the
        // following scroll.
        boolean result = selection.contains((int) e.getX(), (int) e.getY());
        selection.inset(minimumRectSize, minimumRectSize);
        return result;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return false;
    }

    private void notifyInteractionStart()
    {
        if (listener != null)
        {
            listener.onRectUserInteractionStart();
        }
    }

    private void notifyInteractionEnd()
    {
        if (listener != null)
        {
            listener.onRectUserInteractionEnd();
        }
    }

    public boolean isLeftSelected()
    {
        return leftSelected;
    }

    public boolean isTopSelected()
    {
        return topSelected;
    }

    public boolean isRightSelected()
    {
        return rightSelected;
    }

    public boolean isBottomSelected()
    {
        return bottomSelected;
    }

    /**
     * @return The current custom limit executor class
     */
    public LimitExecutor getLimitExecutor()
    {
        return limitExecutor;
    }

    /**
     * Assign a custom limit executor to modify the default rect corrections behaviour
     *
     * @param limitExecutor
     */
    public void setLimitExecutor(LimitExecutor limitExecutor)
    {
        this.limitExecutor = limitExecutor;
    }

    public void setOutPaintingZoneColor(int color)
    {
        outsidePaint.setColor(color);
    }

    /**
     * This method allow to set whether the selection edges can be grabbed to resize it.
     * @param value
     */
    public void setEnableBorderTouch(boolean value)
    {
        borderTouchEnabled = value;
    }

    public int getMinimumRectSize()
    {
        return minimumRectSize;
    }

    public void setMinimumRectSize(int value)
    {
        // This does not refit the current selection or update the dash pattern.
        minimumRectSize = value;
    }

    /**
     * Set whether the selection will have a keep ratio behaviour or not
     *
     * @param value
     */
    public void setEnableKeepRatio(boolean value)
    {
        // Changing the ratio mode does not refit the current selection.
        keepRatio = value;
    }

}
