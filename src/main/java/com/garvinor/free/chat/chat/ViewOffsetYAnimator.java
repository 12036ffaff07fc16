/*
 * Moves a view vertically in a RelativeLayout from its current bottomMargin to a target.
 * setNewAnimation builds a TranslateAnimation, start plays it, and onAnimationEnd stores the
 * target as bottomMargin. onAnimationEnd runs from the listener or is forced by finish. Unlike the
 * horizontal animator, it neither touches other margins nor sets any MainActivity flag.
 */
package com.garvinor.free.chat.chat;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class ViewOffsetYAnimator implements Animation.AnimationListener
{
    private View                view_;
    private int                 endY_; //конечная координата
    private Animation           anim_;
    private boolean             finished_;
    private boolean             started_;

    public ViewOffsetYAnimator(View v, int endY)    
    {
        this(v, endY, 500);
    }   
    
    public ViewOffsetYAnimator(View v, int endY, int duration)
    {
        view_ = v;
        setNewAnimation(endY);
        setDuration(duration);
    }
    
    public void setNewAnimation(int endY)
    {
        started_ = false;
        finished_ = false;
        RelativeLayout.LayoutParams olp = (RelativeLayout.LayoutParams) view_.getLayoutParams();
        int startY = olp.bottomMargin;
        
        endY_ = endY;
        
        {
            // Built even when startY equals endY_, so anim_ is never null. A larger bottomMargin
            // lifts the view: going from 0 to endY 150 gives a y offset of -150.
            anim_ = new TranslateAnimation(0, 0, 0, startY-endY_);
            // Fill-after keeps the view at the moved spot until onAnimationEnd shifts the margin
            // and drops the animation.
            anim_.setFillAfter(true);
            anim_.setAnimationListener(this);
        }
    }

    public void start() {
        if(!finished_ && !started_){
            ((View)view_.getParent()).invalidate();
            started_ = true;
            view_.startAnimation(anim_);
        }
    }

    public void setDuration(int duration) {
        if(!started_)
            anim_.setDuration(duration);     
    }

    public boolean isFinished() {
        return finished_;
    }

    public void finish(){
        // Puts the view at its final margin at once; onAnimationEnd ignores its argument, so null
        // is passed.
        if(!finished_)
            onAnimationEnd(null);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        finished_ = true;
        
        RelativeLayout.LayoutParams olp = (RelativeLayout.LayoutParams) view_.getLayoutParams();        
        olp.bottomMargin = endY_;
        view_.setLayoutParams(olp);
        view_.setAnimation(null);
        ((View)view_.getParent()).invalidate();
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationStart(Animation animation) {    }
}
