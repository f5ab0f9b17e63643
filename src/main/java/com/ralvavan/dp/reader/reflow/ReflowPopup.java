/*
 * Shows a floating bubble next to a block of page content. The bubble holds a two-line message and
 * a reflow button, which can be swapped for a progress bar, and an arrow on the edge that faces
 * the block. Callers first run positionPopup, which turns the block's rects (treated as fractions
 * of the layout's content size) into a pixel target and an arrow code. Then show either attaches
 * the bubble at that spot with a fade-in or slides it there from its last spot. hide fades the
 * bubble out and detaches it 200 ms later, and a show in between cancels that removal. setLoading
 * swaps the button for the progress bar and arms an auto-hide that leaves reflow after one second.
 */
package com.ralvavan.dp.reader.reflow;

import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Constants.Size;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.SafeHandler;

import java.util.List;

public class ReflowPopup implements OnClickListener
{
    private FrameLayout popupContainer;    
    private LinearLayout background;    
    
    /**
     * Pixel position chosen by positionPopup for the container's top-left corner, applied as its
     * left and top margins in show.
     */
    private double targetX;
    private double targetY;
    
    /**
     * Position the bubble currently sits at. The pair 0,0 makes show place the bubble directly
     * instead of sliding it, and hide resets it to that pair.
     */
    private double lastX;
    private double lastY;
    
    private android.view.animation.AlphaAnimation fadeInAnimation;
    private android.view.animation.AlphaAnimation fadeOutAnimation;
    private android.view.animation.TranslateAnimation moveAnimation;
    
    private ImageView reflowButton;
    private TextView messageText;
    
    private ProgressBar progressBar;
    private int progress;
    private Handler handler;
    
    private ReaderActivity activity;
    private ReaderView readerView;
    
    /**
     * Arrow code read by updateArrows: 1 above the block, 2 right, 3 below, 4 left, 5 and 6 above
     * with a left or right corner arrow, 8 and 7 below with a left or right corner arrow, 9 no
     * arrow. It keeps its last value between calls.
     */
    private int arrowPosition;
    private ImageView arrowTopCenter;
    private ImageView arrowTopLeft;
    private ImageView arrowTopRight;
    private ImageView arrowRight;
    private ImageView arrowLeft;
    private ImageView arrowBottomCenter;
    private ImageView arrowBottomLeft;
    private ImageView arrowBottomRight;
    
    private ReflowListener listener;
    private boolean loading;
    
    /**
     * True from the moment show attaches the container until removeTask has run after a hide.
     */
    private boolean showing;
    /**
     * Pending detach posted by hide. show removes it from the handler so a bubble that is still
     * fading out is not pulled away.
     */
    private Runnable removeTask;
    /**
     * Posted by startProgress with a 1000 ms delay and removed by setLoading(false). If it fires,
     * it leaves reflow and hides the bubble, as a button tap does.
     */
    private Runnable autoHideTask = new Runnable()
    {
        @Override
        public void run()
        {
            exitReflow();
            hide();
        }
    };
    
    public ReflowPopup(ReaderActivity activity, ReaderView readerView)
    {
        this.activity = activity;
        this.readerView = readerView;
        
        lastX = 0;
        lastY = 0;
        
        targetX = 0;
        targetY = 0;
        
        // All delayed work and progress updates from the worker thread go through this handler.
        handler = SafeHandler.getInstance().createHandler();
        // buildViews must run first because addProgressBar appends to the background layout that
        // buildViews creates.
        buildViews();
        addProgressBar();
    }
    
    private void buildViews()
    {
        reflowButton = new ImageView(this.activity);
        reflowButton.setImageResource(AppResources.drawable.afdpreader_reflow_button);
        reflowButton.setScaleType(ScaleType.FIT_CENTER);
        // The button is 55 dp square, which matches the 55 dp height of the background so it fills
        // one slot of the row.
        reflowButton.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dpToPx(55),DensityUtils.dpToPx(55)));
        reflowButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                try 
                {
                    exitReflow();
                    hide();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
        });
        
        messageText = new TextView(this.activity);
        messageText.setEllipsize(TruncateAt.END);
        messageText.setMaxLines(2);
        messageText.setGravity(Gravity.CENTER);
        messageText.setPadding(DensityUtils.dpToPx(5), DensityUtils.dpToPx(5), DensityUtils.dpToPx(5), DensityUtils.dpToPx(5));
        
        // The 200 dp message plus the 55 dp button make up the 255 dp background width used below.
        messageText.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dpToPx(200),DensityUtils.dpToPx(55)));
        
        this.arrowTopCenter = new ImageView(this.activity);
        this.arrowTopCenter.setImageResource(AppResources.drawable.popup_arrow_top);
        FrameLayout.LayoutParams parms0 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.CENTER_HORIZONTAL);        
        arrowTopCenter.setLayoutParams(parms0);
        this.arrowTopCenter.invalidate();
        // Measuring here lets the measured sizes be read before the view is attached. Those sizes
        // set the corner insets and the ring of margins around the background.
        this.arrowTopCenter.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        this.arrowTopLeft = new ImageView(this.activity);
        this.arrowTopLeft.setImageResource(AppResources.drawable.popup_arrow_top);
        FrameLayout.LayoutParams parms1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.LEFT);
        arrowTopLeft.setLayoutParams(parms1);
        this.arrowTopLeft.invalidate();
        this.arrowTopLeft.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Insets the corner arrow by half its own width from the left edge, so it sits near the
        // corner without touching the rounded edge.
        parms1.setMargins(arrowTopLeft.getMeasuredWidth()/2,0,0,0);
        
        this.arrowTopRight = new ImageView(this.activity);
        this.arrowTopRight.setImageResource(AppResources.drawable.popup_arrow_top);
        FrameLayout.LayoutParams parms2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.RIGHT);
        arrowTopRight.setLayoutParams(parms2);
        this.arrowTopRight.invalidate();
        this.arrowTopRight.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        parms2.setMargins(0,0,arrowTopRight.getMeasuredWidth()/2,0);
        
        this.arrowRight = new ImageView(this.activity);
        this.arrowRight.setImageResource(AppResources.drawable.popup_arrow_right);
        FrameLayout.LayoutParams parms3 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT|Gravity.CENTER_VERTICAL);        
        arrowRight.setLayoutParams(parms3);
        this.arrowRight.invalidate();
        this.arrowRight.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        this.arrowLeft = new ImageView(this.activity);
        this.arrowLeft.setImageResource(AppResources.drawable.popup_arrow_left);
        FrameLayout.LayoutParams parms4 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT|Gravity.CENTER_VERTICAL);
        this.arrowLeft.setLayoutParams(parms4);
        this.arrowLeft.invalidate();
        this.arrowLeft.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        this.arrowBottomCenter = new ImageView(this.activity);
        this.arrowBottomCenter.setImageResource(AppResources.drawable.popup_arrow_bottom);
        FrameLayout.LayoutParams parms5 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);        
        arrowBottomCenter.setLayoutParams(parms5);
        this.arrowBottomCenter.invalidate();
        this.arrowBottomCenter.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        this.arrowBottomLeft = new ImageView(this.activity);
        this.arrowBottomLeft.setImageResource(AppResources.drawable.popup_arrow_bottom);
        FrameLayout.LayoutParams parms6 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.LEFT);
        arrowBottomLeft.setLayoutParams(parms6);
        this.arrowBottomLeft.invalidate();
        this.arrowBottomLeft.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        parms6.setMargins(arrowBottomLeft.getMeasuredWidth()/2,0,0,0);
        
        this.arrowBottomRight = new ImageView(this.activity);
        this.arrowBottomRight.setImageResource(AppResources.drawable.popup_arrow_bottom);
        FrameLayout.LayoutParams parms7 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.RIGHT);
        arrowBottomRight.setLayoutParams(parms7);
        this.arrowBottomRight.invalidate();
        this.arrowBottomRight.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        parms7.setMargins(0,0,arrowBottomRight.getMeasuredWidth()/2,0);
        
        background = new LinearLayout(this.activity);
        background.setBackgroundResource(AppResources.drawable.popup_edges);
        background.addView(messageText);
        background.addView(reflowButton);
        
        FrameLayout.LayoutParams parms8 = new FrameLayout.LayoutParams(DensityUtils.dpToPx(255),DensityUtils.dpToPx(55),Gravity.CENTER);
        // The background is inset on each side by that side's arrow thickness, so each arrow fits
        // in the ring between the background and the container edge.
        parms8.setMargins(arrowLeft.getMeasuredWidth(), arrowTopCenter.getMeasuredHeight(), arrowRight.getMeasuredWidth(), arrowBottomCenter.getMeasuredHeight());
        background.setLayoutParams(parms8); 
        
        popupContainer = new FrameLayout(this.activity);       
        // Container size is the background size plus the arrows on both sides. For example, if
        // dpToPx(255) is 510 and each side arrow is 20 px wide, the width is 550. positionPopup
        // computes the same w2 and h2.
        int width = DensityUtils.dpToPx(255) + arrowLeft.getMeasuredWidth() + arrowRight.getMeasuredWidth();
        int height = DensityUtils.dpToPx(55) + arrowTopCenter.getMeasuredHeight() + arrowBottomCenter.getMeasuredHeight();
        // With no gravity, the container's place in the reader view comes only from the margins
        // that show sets.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,Gravity.NO_GRAVITY);   
        popupContainer.setLayoutParams(params);
        popupContainer.requestLayout();
        
        // The background is added first so the arrows, added after it, are drawn on top of its
        // edges.
        popupContainer.addView(background);
        popupContainer.addView(arrowTopCenter);    
        popupContainer.addView(arrowTopLeft);
        popupContainer.addView(arrowTopRight);
        popupContainer.addView(arrowRight);
        popupContainer.addView(arrowLeft);
        popupContainer.addView(arrowBottomCenter);
        popupContainer.addView(arrowBottomLeft);
        popupContainer.addView(arrowBottomRight);
    }
    
    private void addProgressBar()
    {
        this.progressBar = new ProgressBar(this.activity);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dpToPx(55),DensityUtils.dpToPx(55)));
        progress = 0;
        
        // The progress bar becomes the third child of the row. setLoading and the removal task in
        // hide switch between it and the button.
        background.addView(this.progressBar);
        loading = true;
        
    }
    
    private void startProgress() 
    {

        // Worker thread that steps progress from 0 to 99, pausing 20 ms per step (about 2 s in
        // all). Each value is written to the shared progress field and pushed to the bar through
        // the handler, since views may only be touched on the handler's thread.
        new Thread(new Runnable()
        {
            public void run()
            {
                for (int i = 0; i < 100; i++)
                {
                    try
                    {
                        Thread.sleep(20);                                           
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    
                    // progress is written here and read by the posted runnable later, so a
                    // runnable may see a later value than the one current when it was posted.
                    progress = i;
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {     
                            progressBar.setProgress(progress);
                        }
                    });
                }                
            }
        }).start();
        
        // Armed together with the thread, so unless setLoading(false) removes it, the bubble exits
        // reflow and hides after 1 s, before the 2 s loop ends.
        handler.postDelayed(this.autoHideTask, 1000);
    }

    /**
     * Turns guided navigation off before stopping reflow. Any exception from either call is
     * printed and swallowed, so callers such as hide still run.
     */
    private void exitReflow()
    {
        try 
        {
            this.activity.getReaderGuidedNavigation().setActive(false);
            this.activity.getReflowController().stopReflow();
                       
        } catch  (Exception e) {
            e.printStackTrace();    
        }
    }
    
    /**
     * Computes targetX, targetY and arrowPosition for a block described by fractional rects inside
     * layout. The block's pixel bounds are compared against the bubble size w2×h2 and the parent
     * bounds. The bubble goes above the block if it fits, otherwise below, then to the right or
     * left, and finally to a centred default with no arrow. A null layout or an empty or null list
     * returns without changing the previous target.
     */
    public void positionPopup(LayoutContainer layout, List<Rect> rects)
    {
        if(layout != null)
        {           
            double parentOriginX = layout.getBounds().origin.x;
            double parentOriginY = layout.getBounds().origin.y;
            double parentWidth = layout.getContentWidth();
            double parentHeight = layout.getContentHeight();
            
            // Pixel frame of the layout content: its origin plus content width and height, which
            // scale the fractional rects below.
            Rect parentDims = new Rect(parentOriginX , parentOriginY, parentWidth, parentHeight );  //site parent du tableau        
            Size offset = new Size(layout.getPaddingLeft(), layout.getPaddingTop());     //marge du site parent au tableau de colonne                   
            
            // Returning here keeps targetX, targetY and arrowPosition from the last call, so a
            // following show reuses them.
            if(rects == null || rects.size() <= 0)
                return;                        
            
            Rect firstRect = rects.get(0);
            Rect size = new Rect(firstRect);            
            
            // Folds every rect into size with union, so a multi-rect block is handled as one
            // bounding box starting from a copy of the first rect.
            for (Rect rect : rects)
            {
                size = size.union(rect);
            }
            
            // Fraction times content size, plus layout origin and padding. For example, origin
            // 0,0, content 1000×1500, padding 20,30 and a union at 0.1,0.4 sized 0.5×0.2 give a
            // block at 120,630 sized 500×300.
            double childOriginX = parentDims.origin.x + size.origin.x*parentDims.size.width + offset.width;  //x colonne dans le layout agrandi     
            double childOriginY = parentDims.origin.y + size.origin.y*parentDims.size.height + offset.height; //y colonne dans le layout
            double childWidth = size.size.width * parentDims.size.width;
            double childHeight = size.size.height * parentDims.size.height;
            
            Rect childDims = new Rect( childOriginX , childOriginY, childWidth, childHeight );  // colonne dans le layout
                              
            popupContainer.invalidate();        
            // Refreshes the container's measurement; the arrow sizes used below come from the
            // measurements taken in buildViews.
            popupContainer.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            
            double x1 = childDims.origin.x;
            double y1 = childDims.origin.y;
            double w1 = childDims.size.width;
            double h1 = childDims.size.height;
            
            // Bubble size including the arrow ring, the same sum used for the container's layout
            // params.
            double w2 = DensityUtils.dpToPx(255) + arrowLeft.getMeasuredWidth() + arrowRight.getMeasuredWidth();
            double h2 = DensityUtils.dpToPx(55) + arrowTopCenter.getMeasuredHeight() + arrowBottomCenter.getMeasuredHeight();  
            
            boolean isDone = false;
                        
            double centeredX = (childDims.size.width - w2)/2 + childDims.origin.x;
            double aboveY = childDims.origin.y - h2;
            // Edges of the parent area. Horizontal cases compare against its left origin and its
            // width, and vertical ones against its top origin and its height.
            double leftParentOriginX = layout.getParentBounds().origin.x;  
            double topParentOriginY = layout.getParentBounds().origin.y;
            double widthParent = layout.getParentBounds().size.width;
            double heightParent = layout.getParentBounds().size.height;
            
            //al nord
            if( y1 > h2 || (y1 < h2 && (widthParent - (x1+w1)) < w2 && x1 < w2 ))
            {        
                // This branch is entered when the block has more than h2 of room above it (y1 >
                // h2). It is also entered when there is less room above and neither side has w2
                // free, so left or right placement would fail. Above is tried first. When y1
                // equals h2 exactly, neither this branch nor the side branch matches and the
                // default applies.
                if(y1 > h2 )
                {
                    isDone = true;
                    // The bubble's bottom edge meets the block's top edge. For example, y1 630 and
                    // h2 150 give targetY 480.
                    targetY = y1 - h2;
                    arrowPosition = 1;                    
                    if(Debug.LOGENABLED)
                        Log.d("ReflowPopup", "top");
                }
                
                //au sud
                if(!isDone && (heightParent - (y1+h1)) > h2  && (widthParent - (x1+w1)) < w2  && x1<w2)
                {
                    // Below is chosen only when above failed, more than h2 remains under the
                    // block, and both sides are too narrow. The bubble's top edge then meets the
                    // block's bottom edge.
                    isDone = true;
                    targetY = y1 + h1;
                    arrowPosition = 3;
                    if(Debug.LOGENABLED)
                        Log.d("ReflowPopup", "bottom");
                }
                
                //centré
                if( x1>leftParentOriginX && (x1+w1)<widthParent && w1/2 + x1 > w2/2 &&  (w1+w2)/2 + x1 < widthParent)
                {
                    // The block lies inside the parent width and there is room for the bubble on
                    // both sides of its centre, so the bubble is centred over it. For example, x1
                    // 120, w1 500 and w2 550 give (500 − 550)/2 + 120 = 95.
                    targetX = (childDims.size.width - w2)/2 + childDims.origin.x;
                }
                else
                {           
                    //déborde à gauche mais tient dans le parent
                    if(x1<leftParentOriginX && (x1+w1)<widthParent && (x1+w1) > w2 )
                    {
                        // The block spills past the left edge, so the bubble is centred on the
                        // visible span from 0 to x1 + w1. For example, x1 −100, w1 700 and w2 550
                        // give (600 − 550)/2 = 25.
                        targetX = (x1+w1-w2)/2;
                    }
                    else
                    {
                        //déborde à droite mais tient dans la page
                        if( x1 > leftParentOriginX && (x1+w1)>widthParent && (widthParent - x1) > w2)
                        {
                            // The block spills past the right edge, so the bubble is centred on
                            // the visible span from x1 to widthParent.
                            targetX = (widthParent - x1 - w2)/2 + x1;
                        }
                        else
                        {                       
                            //déborde des deux côtés
                            if(x1<leftParentOriginX &&  (x1+w1)>widthParent )
                            {
                                // The block is wider than the parent on both sides, so the bubble
                                // is centred on the parent width.
                                targetX = (widthParent - w2)/2;
                            }
                            else
                            {                               
                                //on colle à gauche?                               
                                if(x1<leftParentOriginX && (x1+w1) < w2 )  
                                {
                                    // The block's visible part is narrower than the bubble, so the
                                    // bubble is pinned to the parent's left edge. The arrow moves
                                    // to the matching left corner: 1 becomes 5 and 3 becomes 8.
                                    targetX =  leftParentOriginX;
                                    
                                    if(arrowPosition == 1)
                                    {
                                        arrowPosition = 5;
                                        if(Debug.LOGENABLED)
                                            Log.d("ReflowPopup", "top l");
                                    }
                                    if(arrowPosition == 3)
                                    {
                                        arrowPosition = 8;
                                        if(Debug.LOGENABLED)
                                            Log.d("ReflowPopup", "bottom l");
                                    }                   
                                }
                                else
                                {   
                                    //on colle à droite
                                    if(x1>leftParentOriginX  &&  (x1+w1)>widthParent && (widthParent - x1) < w2 )
                                    {
                                        // Mirror of the left case. The bubble is pinned to the
                                        // right edge, and 1 becomes 6 while 3 becomes 7.
                                        targetX = widthParent - w2;
                                        
                                        if(arrowPosition == 1)
                                        {
                                            arrowPosition = 6;
                                            if(Debug.LOGENABLED)
                                                Log.d("ReflowPopup", "top r");
                                        }
                                        if(arrowPosition == 3)
                                        {
                                            arrowPosition = 7;
                                            if(Debug.LOGENABLED)
                                                Log.d("ReflowPopup", "bottom r");
                                        }
                                    }
                                    else
                                    {
                                        //superposé à gauche
                                        if( x1 >leftParentOriginX && x1 + w1/2 < w2/2)
                                        {
                                            // The block is near the left edge, so the bubble's
                                            // left edge is aligned with it instead of centring on
                                            // it, and the arrow moves to a left corner.
                                            targetX = x1;  
                                            
                                            if(arrowPosition == 1)
                                            {
                                                arrowPosition = 5;
                                                if(Debug.LOGENABLED) 
                                                    Log.d("ReflowPopup", "top l");
                                            }
                                            
                                            if(arrowPosition == 3)
                                            {
                                                arrowPosition = 8;
                                                if(Debug.LOGENABLED)    
                                                    Log.d("ReflowPopup", "bottom l");
                                            }
                                        }
                                        else
                                        {                       
                                            //superposé à droite ? 
                                            if(x1 >leftParentOriginX && (w1+w2)/2 + x1 > widthParent)
                                            {
                                                // The block is near the right edge, so the bubble's
                                                // right edge is aligned with the block's right edge.
                                                // If none of the cases in this chain match, targetX
                                                // keeps its value from an earlier call.
                                                targetX = x1 + w1 - w2;
                                                
                                                if(arrowPosition == 1)
                                                {
                                                    arrowPosition = 6;
                                                    if(Debug.LOGENABLED)                    
                                                        Log.d("ReflowPopup", "top r");
                                                }
                                            
                                                if(arrowPosition == 3)
                                                {
                                                    arrowPosition = 7;
                                                    if(Debug.LOGENABLED)    
                                                        Log.d("ReflowPopup", "bottom r");
                                                }
                                            }
                                        }
                                    }
                                }                           
                            }
                        }
                    }
                }
            }
                        
            //au autres extrémités
            if(!isDone)
            {
                //à l'est ou à l'ouest
                if( y1 < h2 && ((widthParent - (x1+w1) > w2) || (x1 > w2)))
                {
                    //au est
                    if((widthParent - (x1+w1)) > w2 )
                    {
                        // Side placement is reached only when there is less than h2 of room above.
                        // The right side is preferred: the bubble's left edge meets the block's
                        // right edge, and targetY is chosen by the vertical cases below.
                        isDone = true;
                        targetX = x1+w1;
                        arrowPosition = 2;
                        if(Debug.LOGENABLED)
                            Log.d("ReflowPopup", "right");
                    }
                    
                    //à l'ouest
                    if(!isDone && x1>w2)
                    {
                        isDone = true;
                        // The left side is used only when the right lacks room; the bubble's right
                        // edge meets the block's left edge.
                        targetX = x1 - w2;
                        arrowPosition = 4;
                        if(Debug.LOGENABLED)
                            Log.d("ReflowPopup", "left");
                    }
                    
                    //centré
                    if( y1>topParentOriginY && (y1+h1)<heightParent && h1/2 + y1 > h2/2 &&  (h1+h2)/2 + y1 < heightParent)
                    {
                        // Vertical counterpart of horizontal centring: the bubble's middle lines
                        // up with the block's middle.
                        targetY = (childDims.size.height - h2)/2 + childDims.origin.y;
                    }
                    else
                    {            
                        //trop bas
                        if(y1>topParentOriginY && (y1+h1)>heightParent && (heightParent-y1)>h2) 
                        {
                            // The block runs past the bottom, so the gap heightParent − y1 − h2 is
                            // halved. For example, heightParent 1500, y1 1200 and h2 150 give 75.
                            targetY = (-y1+heightParent-h2)/2;
                        }
                        else
                        {           
                            // trop haut
                            if(y1<topParentOriginY && (y1+h1)<heightParent && (y1+h1) > h2 )
                            {
                                // The block starts above the top, so the bubble is centred on the
                                // visible span from 0 to y1 + h1.
                                targetY = (y1+h1-h2)/2;
                            }
                        }
                    }
                }            
                
            }           
            
            if(!isDone)
            {            
                //les yeux dans les yeux
                targetX = ((widthParent - w2)/2);                
                targetY = h2;
                arrowPosition = 9;
                
                if(Debug.LOGENABLED)
                    Log.d("ReflowPopup", "default");
                
            }
        }
    }
    
    /**
     * Applies the target computed by positionPopup. A fresh or hidden bubble is placed directly
     * with a fade-in; a visible one slides from lastX,lastY with a 200 ms translation.
     */
    public void show()
    {
        // Unsigned distances. The branches below pick each sign from the direction of travel.
        float dX = (float)Math.abs(targetX - lastX);
        float dY = (float)Math.abs(targetY - lastY);

        moveAnimation = null;
        
        // Cancels a detach left by a recent hide. Because hide also reset lastX and lastY to 0,
        // such a bubble takes the direct-placement path below without being attached a second
        // time.
        if(removeTask != null)
            handler.removeCallbacks(removeTask);
        
        // Arrows are switched before the bubble appears or moves, so the arrow already matches the
        // new side.
        updateArrows();
        
        if((lastX == 0 && lastY == 0) || !this.showing)
        {
            FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) popupContainer.getLayoutParams();
            parms.setMargins((int)targetX, (int)targetY, 0, 0);
            
            // The container is attached only while it is not showing. A bubble whose removal was
            // just cancelled is still a child of the reader view.
            if(!this.showing)
                this.readerView.addView(popupContainer, parms);
            
            fadeIn(this.popupContainer);
            this.showing = true;
            
            // The platform fade-in is set after the custom fade and replaces it as the container's
            // pending animation.
            Animation anim = AnimationUtils.loadAnimation(popupContainer.getContext(), android.R.anim.fade_in); 
            popupContainer.setAnimation(anim);
            
            lastX = targetX;
            lastY = targetY;

        } else
        {
            // Picks signs from the old and new positions. For example, from 100,200 to 40,260
            // gives dX 60 and dY 60 and a translation of (−60, +60). Equal coordinates fall into
            // the negative branch, which is harmless because their delta is 0.
            if(lastX < targetX)
            {                   
                //sortir par le est
                if(lastY < targetY)
                {  
                    //se diriger vers sud                  
                    moveAnimation = new TranslateAnimation(0,dX,0,dY);
                }
                else
                {   
                    //se diriger vers nord
                    moveAnimation = new TranslateAnimation(0,dX,0,-dY);
                }            
            }
            else
            {
                //sortir par ouest
                if(lastY < targetY) 
                {          
                    //se diriger vers sud     
                    moveAnimation = new TranslateAnimation(0,-dX,0,dY);
                }
                else
                {                   
                    //se diriger vers nord
                    moveAnimation = new TranslateAnimation(0,-dX,0,-dY);
                }
            }
        
            // The translation only moves the drawing. The real layout position is committed when
            // the animation ends.
            moveAnimation.setDuration(200);
            moveAnimation.setFillEnabled(true);
            
            this.popupContainer.startAnimation(moveAnimation);
            // The listener is attached to the animation just started. It records the new position
            // at the start and moves the margins at the end.
            this.popupContainer.getAnimation().setAnimationListener(new AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                    lastX = targetX;
                    lastY = targetY;
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {               
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Moves the layout margins to the target so the container stays where the
                    // slide ended instead of snapping back.
                    FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) popupContainer.getLayoutParams();
                    parms.setMargins((int)targetX, (int)targetY, 0, 0);
                    popupContainer.setLayoutParams(parms);                    
                }
            });
            
        }
        
        
        
    }

    /**
     * Shows exactly one arrow on the side facing the block, or none for code 9. For example, code
     * 1 (bubble above) shows the bottom-centre arrow pointing down, and code 2 (bubble to the
     * right) shows the left arrow. Any other code leaves the visibilities as they were.
     */
    private void updateArrows()
    {
               
        if(arrowPosition == 9)
        {
            this.arrowTopCenter.setVisibility(View.INVISIBLE);
            this.arrowTopLeft.setVisibility(View.INVISIBLE);
            this.arrowTopRight.setVisibility(View.INVISIBLE);
            this.arrowRight.setVisibility(View.INVISIBLE);
            this.arrowLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomCenter.setVisibility(View.INVISIBLE);
            this.arrowBottomLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomRight.setVisibility(View.INVISIBLE);            
        }
        else if(arrowPosition == 3)  //au sud
        {
            this.arrowTopCenter.setVisibility(View.VISIBLE);
            this.arrowTopLeft.setVisibility(View.INVISIBLE);
            this.arrowTopRight.setVisibility(View.INVISIBLE);
            this.arrowRight.setVisibility(View.INVISIBLE);
            this.arrowLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomCenter.setVisibility(View.INVISIBLE);
            this.arrowBottomLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomRight.setVisibility(View.INVISIBLE);          
        }
        else if(arrowPosition == 4)  //à l'ouest
        {
            this.arrowTopCenter.setVisibility(View.INVISIBLE);
            this.arrowTopLeft.setVisibility(View.INVISIBLE);
            this.arrowTopRight.setVisibility(View.INVISIBLE);
            this.arrowRight.setVisibility(View.VISIBLE);
            this.arrowLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomCenter.setVisibility(View.INVISIBLE);
            this.arrowBottomLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomRight.setVisibility(View.INVISIBLE);          
        }
        else if(arrowPosition == 1) //au nord
        {
            this.arrowTopCenter.setVisibility(View.INVISIBLE);
            this.arrowTopLeft.setVisibility(View.INVISIBLE);
            this.arrowTopRight.setVisibility(View.INVISIBLE);
            this.arrowRight.setVisibility(View.INVISIBLE);
            this.arrowLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomCenter.setVisibility(View.VISIBLE);
            this.arrowBottomLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomRight.setVisibility(View.INVISIBLE);
        }
        else if(arrowPosition == 2) //à l'est
        {
            this.arrowTopCenter.setVisibility(View.INVISIBLE);
            this.arrowTopLeft.setVisibility(View.INVISIBLE);
            this.arrowTopRight.setVisibility(View.INVISIBLE);
            this.arrowRight.setVisibility(View.INVISIBLE);
            this.arrowLeft.setVisibility(View.VISIBLE);
            this.arrowBottomCenter.setVisibility(View.INVISIBLE);
            this.arrowBottomLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomRight.setVisibility(View.INVISIBLE);          
        }
        else if(arrowPosition == 8) // au sud ouest
        {
            this.arrowTopCenter.setVisibility(View.INVISIBLE);
            this.arrowTopLeft.setVisibility(View.VISIBLE);
            this.arrowTopRight.setVisibility(View.INVISIBLE);
            this.arrowRight.setVisibility(View.INVISIBLE);
            this.arrowLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomCenter.setVisibility(View.INVISIBLE);
            this.arrowBottomLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomRight.setVisibility(View.INVISIBLE);          
        }
        else if(arrowPosition == 7) // au sud est
        {
            this.arrowTopCenter.setVisibility(View.INVISIBLE);
            this.arrowTopLeft.setVisibility(View.INVISIBLE);
            this.arrowTopRight.setVisibility(View.VISIBLE);
            this.arrowRight.setVisibility(View.INVISIBLE);
            this.arrowLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomCenter.setVisibility(View.INVISIBLE);
            this.arrowBottomLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomRight.setVisibility(View.INVISIBLE);
        }
        else if(arrowPosition == 6) // nord est
        {
            this.arrowTopCenter.setVisibility(View.INVISIBLE);
            this.arrowTopLeft.setVisibility(View.INVISIBLE);
            this.arrowTopRight.setVisibility(View.INVISIBLE);
            this.arrowRight.setVisibility(View.INVISIBLE);
            this.arrowLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomCenter.setVisibility(View.INVISIBLE);
            this.arrowBottomLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomRight.setVisibility(View.VISIBLE);             
        }
        else if(arrowPosition == 5) // nord ouest
        {
            this.arrowTopCenter.setVisibility(View.INVISIBLE);
            this.arrowTopLeft.setVisibility(View.INVISIBLE);
            this.arrowTopRight.setVisibility(View.INVISIBLE);
            this.arrowRight.setVisibility(View.INVISIBLE);
            this.arrowLeft.setVisibility(View.INVISIBLE);
            this.arrowBottomCenter.setVisibility(View.INVISIBLE);
            this.arrowBottomLeft.setVisibility(View.VISIBLE);
            this.arrowBottomRight.setVisibility(View.INVISIBLE);   
        } 
    }
 
    /**
     * Does nothing unless the bubble is showing. It resets lastX and lastY to 0 so the next show
     * places the bubble directly rather than sliding it.
     */
    public void hide()
    {
        if(this.showing)
        {
            lastX = 0;
            lastY = 0;
            
            fadeOut(this.popupContainer);
            removeTask = new Runnable()
            {
                @Override
                public void run()
                {                    
                    readerView.removeView(popupContainer);
                    showing = false;
                    
                    if(progressBar != null)
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                    if(reflowButton != null)
                    {
                        reflowButton.setVisibility(View.VISIBLE);
                    }
                }
            };
            // The 200 ms delay matches the fade-out duration. When it runs, it detaches the view,
            // clears showing and restores the button in place of the progress bar.
            handler.postDelayed(removeTask, 200);   
        }
    }

    /**
     * Only assigns the animation without starting it, so it plays when the view is next drawn,
     * which happens right after it is attached in show.
     */
    private void fadeIn(View view)
    {
        fadeInAnimation = new android.view.animation.AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(300);
        view.setAnimation(fadeInAnimation);
    }
    
    /**
     * Starts at once so the fade runs during the 200 ms before hide's removal task.
     */
    private void fadeOut(final View view)
    {
        fadeOutAnimation = new android.view.animation.AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(200);
        view.setAnimation(fadeOutAnimation);
        
        view.startAnimation(fadeOutAnimation);        
    }

    /**
     * Fires the listener only for clicks on reflowButton.
     */
    @Override
    public void onClick(View v)
    {
        if(v == this.reflowButton)
        {
            notifyListener();
        }
    }

    private void notifyListener()
    {
        if(listener != null)
            listener.onReflowClicked();
    }

    public void setText(String text)
    {
        this.messageText.setText(text);
    }

    /**
     * true swaps the button for the progress bar, starts the 2 s progress thread and arms the 1 s
     * auto-hide. false shows the button again and removes the pending auto-hide; the progress
     * thread is not stopped.
     */
    public void setLoading(boolean loading)
    {
        if(loading)
        {
            reflowButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            
            startProgress();     
        }
        else
        {    
            progressBar.setVisibility(View.INVISIBLE);
           
            reflowButton.setVisibility(View.VISIBLE);
                        
            this.handler.removeCallbacks(autoHideTask);
        }
    } 
}
