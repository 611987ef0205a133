package com.pelredor.neo.swipeback;

/**
 * Swipe Back Activity基类
 */
public interface SwipeBackActivityBase {

    /**
     * @return the SwipeBackLayout associated with this activity.
     */
    abstract public SwipeBackLayout getSwipeBackLayout();

    /**
     * 处理滑动框架布局的回撤完成事件
     */
    abstract public void scrollToFinishActivity();

    /**
     * 设置Activity是否可以滑动回撤
     * @param enable
     */
    abstract public void setSwipeBackEnable(boolean enable);
}
