/*
 * Wraps a list adapter so that each card animates in as it appears.
 */
package com.garsatix.kutou.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * 卡片从下方滑入（AnimationAdapter 自己再加上淡入）。
 */
public class CardsAnimationAdapter extends AnimationAdapter {

    public CardsAnimationAdapter(BaseAdapter baseAdapter) {
        super(baseAdapter);
    }

    @Override
    public Animator[] getAnimators(ViewGroup parent, View view) {
        // Example: in a parent measured 900px tall, a card starts 300px lower and tilted 15
        // degrees about X, and both values animate to 0.
        return new Animator[]{
                ObjectAnimator.ofFloat(view, "translationY", parent.getMeasuredHeight() / 3f, 0),
                ObjectAnimator.ofFloat(view, "rotationX", 15, 0)
        };
    }
}
