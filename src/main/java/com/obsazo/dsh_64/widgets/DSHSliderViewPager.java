/*
 * A ViewPager that can stop reacting to touches and that reports finger-down and finger-up events
 * to one registered listener. Both the intercept and the touch callbacks pass the event through
 * handleEvent before normal ViewPager handling. An adapter kept with storeAdapter is installed
 * each time the view is attached to a window, and the listener's onAttach follows.
 */
package com.obsazo.dsh_64.widgets;

import android.content.Context;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging can be switched off and which reports touch down/up events to a listener.
 */
public class DSHSliderViewPager extends ViewPager {

  private boolean m_isPagingEnabled = true;
  FragmentStatePagerAdapter m_PagerAdapter;

  private EventListener m_Listener;

  public interface EventListener {
    void onDown();

    void onUp();

    void onAttach();
  }

  public DSHSliderViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // With no stored adapter, nothing is installed and onAttach is not called; with one,
    // registerEventListener must already have run, since m_Listener is used without a null check.
    if (m_PagerAdapter != null) {
      super.setAdapter(m_PagerAdapter);
      m_Listener.onAttach();
    }

  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Returning false here and in onTouchEvent means the pager neither intercepts nor consumes the
    // gesture, and the listener gets no down or up.
    if (!m_isPagingEnabled) {
      return false;
    }
    handleEvent(ev);
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if (!m_isPagingEnabled) {
      return false;
    }
    handleEvent(ev);
    return super.onTouchEvent(ev);
  }

  public void setPagingEnabled(boolean enabled) {
    m_isPagingEnabled = enabled;
  }

  @Override
  public void setAdapter(PagerAdapter adapter) {
    super.setAdapter(adapter);
  }

  public void storeAdapter(FragmentStatePagerAdapter pagerAdapter) {
    m_PagerAdapter = pagerAdapter;
  }

  public void registerEventListener(EventListener i_Listener) {
    m_Listener = i_Listener;
  }

  private void handleEvent(MotionEvent ev) {
    // Only ACTION_DOWN and ACTION_UP reach the listener; moves, cancels and other actions are
    // ignored.
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        m_Listener.onDown();
        break;
      case MotionEvent.ACTION_UP:
        m_Listener.onUp();
        break;
    }
  }
}
