/*
 * Base for drawing steps an animation drives; subclasses supply both methods.
 */
package com.dorderio.parent.ui.schedule.testschedule.models;

/**
 * 动画过程中的绘制：onAnimate 收到 0 到 1 的进度，onFinish 在动画结束或取消时调用
 */
public abstract class AbstractViewHolder {

    protected abstract void onAnimate(float interpolation);

    public abstract void onFinish(boolean isFinish);
}
