/*
 * Wraps a BaseAdapter in a ListViewAnimations AnimationAdapter and supplies the animators that
 * play on each item view as it appears.
 */
package com.renlavan.mylib.swipelistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.swinginadapters.AnimationAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * 列表项像卡片一样从下方翻起出现
 */
public class CardsAnimationAdapter extends AnimationAdapter {

    public CardsAnimationAdapter(BaseAdapter baseAdapter) {
        super(baseAdapter);
    }

    @Override
    public Animator[] getAnimators(ViewGroup parent, View view) {
        // Both animators run on the same view, moving it from half the parent's height down and 45
        // degrees about its X axis back to 0; with an 800px parent it starts 400px lower.
        return new Animator[] {
                ObjectAnimator.ofFloat(view, "translationY", parent.getHeight() / 2f, 0),
                ObjectAnimator.ofFloat(view, "rotationX", 45, 0) };
    }
}
