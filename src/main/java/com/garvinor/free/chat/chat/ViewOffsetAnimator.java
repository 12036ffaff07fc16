/*
 * Slides a view sideways in a RelativeLayout: setNewAnimation measures the move from the current
 * leftMargin to endX, start plays it as a TranslateAnimation, and onAnimationEnd stores endX as
 * the margin. onAnimationEnd runs from the listener or is forced by finish. started_ and finished_
 * block a second start and any start after the end.
 */
package com.garvinor.free.chat.chat;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.garvinor.free.chat.cr.CCanvas;
import com.garvinor.free.chat.cr.MainActivity;

public class ViewOffsetAnimator implements Animation.AnimationListener
{
    /**
     * Must carry RelativeLayout.LayoutParams, since every margin read and write casts to that
     * type.
     */
    private View                view_;
    private int                 endX_; //конечная координата
    private Animation           anim_;
    private boolean             finished_;
    private boolean             started_;

    public ViewOffsetAnimator(View v, int endX)    
    {
        this(v, endX, 500);
    }   
    
    public ViewOffsetAnimator(View v, int endX, int duration)
    {
        view_ = v;
        view_.setAnimation(null);
        setNewAnimation(endX);
        setDuration(duration);
    }
    
    public void setNewAnimation(int endX)
    {
        started_ = false;
        finished_ = false;
        RelativeLayout.LayoutParams olp = (RelativeLayout.LayoutParams) view_.getLayoutParams();
        int startX = olp.leftMargin;
        
        endX_ = endX;
        
        // When there is no movement, no animation is built and finished_ is set at once. start and
        // finish then do nothing, and onAnimationEnd, along with its MainActivity flag, never
        // runs.
        if(endX_ == startX)
            finished_ = true;
        else
        {
            // The delta is relative to where the view is laid out: leftMargin 100 to endX 300
            // moves it 200 pixels right. Call setDuration afterwards, as the new animation lacks
            // the old duration.
            anim_ = new TranslateAnimation(0, endX_-startX, 0, 0);
            anim_.setFillAfter(true);
            anim_.setAnimationListener(this);
        }
    }

    public void start()
    {
        if(!finished_ && !started_)
        {
            ((View)view_.getParent()).invalidate();
            started_ = true;
            view_.startAnimation(anim_);
        }
    }

    public void setDuration(int duration) 
    {
        if(anim_ != null && !started_)
            anim_.setDuration(duration);       
    }

    public boolean isFinished() 
    {
        return finished_;
    }

    public void finish()
    {
        if(!finished_)
            onAnimationEnd(null);
    }

    @Override
    public void onAnimationEnd(Animation animation) 
    {
        finished_ = true;
        
        RelativeLayout.LayoutParams olp = (RelativeLayout.LayoutParams) view_.getLayoutParams();        
        olp.leftMargin = endX_;
        // With a screen width of 480, endX 300 and width 400, this gives -220, the overhang past
        // the right edge; a view that fits gets 0.
        olp.rightMargin = Math.min(0, CCanvas.SCREEN_REAL_W-endX_-olp.width);
        view_.setLayoutParams(olp);
        view_.setAnimation(null);  
        ((View)view_.getParent()).invalidate();

        MainActivity.bShowScreen = true;
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationStart(Animation animation) {    }
}
