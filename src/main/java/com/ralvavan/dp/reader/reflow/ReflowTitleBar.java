/*
 * Keeps a translucent 55 dp bar along the bottom of the reader view, with an animated single-line
 * caption and a reflow button. The button turns guided navigation off, stops reflow and hides the
 * bar. The bar is attached once, at construction, and afterwards only its visibility changes.
 * setVisible(true) fades it in and cancels a pending hide; setVisible(false) fades it out and
 * makes it invisible 200 ms later through hideTask.
 */
package com.ralvavan.dp.reader.reflow;

import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher.ViewFactory;

import com.ralvavan.dp.reader.AppResources;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.framework.utils.view.DensityUtils;
import com.ralvavan.utils.SafeHandler;

public class ReflowTitleBar
{
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;
    
    private TextSwitcher textSwitcher;
        
    private ReaderActivity activity;
    private ReaderView readerView;
            
    private LinearLayout container;
    private Handler handler;
    /**
     * Non-null while a fade-out is waiting to make the bar invisible. setVisible uses it to spot a
     * bar that is still fading out.
     */
    private Runnable hideTask;
    
    
    public ReflowTitleBar(ReaderActivity activity, ReaderView readerView)
    {
        this.activity = activity;
        this.readerView = readerView;
        
        handler = SafeHandler.getInstance().createHandler();
        buildViews();
    }
    
    
    private void buildViews()
    {
        ImageView reflowButton = new ImageView(this.activity);
        reflowButton.setImageResource(AppResources.drawable.afdpreader_reflow_button);
        reflowButton.setScaleType(ScaleType.FIT_CENTER);
        reflowButton.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dpToPx(55),DensityUtils.dpToPx(55)));
        // Same exit as the popup's button: guided navigation off, reflow stopped, then hide.
        // Exceptions are printed so the click does not crash.
        reflowButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                try 
                {
                    activity.getReaderGuidedNavigation().setActive(false);
                    activity.getReflowController().stopReflow();
                    
                    hide();  
                }
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
            }
        });
                
        // The switcher animates the old caption out and the new one in each time setText is
        // called.
        textSwitcher = new TextSwitcher(activity);
        textSwitcher.setInAnimation(activity, AppResources.anim.afdpof_text_enter);
        textSwitcher.setOutAnimation(activity, AppResources.anim.afdpof_text_exit);

        textSwitcher.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The switcher asks this factory for its text views: single-line, end-ellipsized, white
        // and padded 10 dp.
        textSwitcher.setFactory(new ViewFactory()
        {
            @Override
            public View makeView()
            {
                TextView tv = new TextView(activity);
                tv.setSingleLine();
                tv.setEllipsize(TruncateAt.END);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(DensityUtils.dpToPx(10), DensityUtils.dpToPx(10), DensityUtils.dpToPx(10), DensityUtils.dpToPx(10));
                tv.setTextColor(Color.WHITE);                
                tv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT|Gravity.CENTER_VERTICAL));
                return tv;
            }
        });
        
        container = new LinearLayout(activity);
        // Black with alpha 192 of 255, so page content shows faintly through the bar.
        container.setBackgroundColor(Color.argb(192, Color.red(Color.BLACK), Color.green(Color.BLACK), Color.blue(Color.BLACK)));
        
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(55), Gravity.BOTTOM);        
        container.setLayoutParams(params);
        
        // Weight 1 gives the caption all the width left over after the 55 dp button.
        LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(55),1.0f);
        
        container.addView(textSwitcher, params1);
        container.addView(reflowButton);
        
        // The bar starts invisible yet is attached at once, so later showing only toggles
        // visibility.
        container.setVisibility(View.INVISIBLE);
        
        readerView.addView(container);
    }
    
    /**
     * Runs only when the bar is visible on screen. It fades the bar out and then sets it invisible
     * after 200 ms, matching the fade duration.
     */
    private void hide()
    {
        if(container != null && container.isShown())
        {
            fadeOut(container);
            hideTask = new Runnable()
            {
                @Override
                public void run()
                {
                    // Clearing the field first marks the fade-out as finished for setVisible.
                    hideTask = null;
                    container.setVisibility(View.INVISIBLE);
                }
            };
            handler.postDelayed(hideTask, 200);
        }
    }


    public void setText(String text)
    {
        textSwitcher.setText(text);
    }
        
    public void setVisible(boolean visible)
    {
        if(visible)
        {
            // A bar still fading out is shown again.
            if(!container.isShown() || hideTask != null)
            {
                if(hideTask != null)
                    handler.removeCallbacks(hideTask);
                hideTask = null;
                container.setVisibility(View.VISIBLE);
                fadeIn(container);
            }
        }
        else
        {
            hide();
        }
    }
    
    
    
    /**
     * Assigns the fade-in without starting it, so it plays on the bar's next draw after it becomes
     * visible.
     */
    private void fadeIn(View view)
    {
        fadeInAnimation = new android.view.animation.AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(300);
        view.setAnimation(fadeInAnimation);
    }
    
    private void fadeOut(final View view)
    {
        fadeOutAnimation = new android.view.animation.AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(200);
        view.setAnimation(fadeOutAnimation);
        
        view.startAnimation(fadeOutAnimation);        
    }
}
