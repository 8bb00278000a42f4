/*
 * Supplies an AbstractViewHolder whose onAnimate and onFinish overrides ignore their arguments and
 * do nothing.
 */
package com.dorderio.parent.ui.schedule.testschedule.models;

/**
 * 空实现的ViewHolder,不做任何绘制.
 */
public class StubViewHolder extends AbstractViewHolder{


    @Override
    protected void onAnimate(float interpolation) {

    }

    @Override
    public void onFinish(boolean isFinish) {

    }
}
