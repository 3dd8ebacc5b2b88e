/*
 * Spaces a horizontal list: the first item gets m_StartSpace on its left, the last gets it on its
 * right, and every other item gets m_HorizontalSpace on its right.
 */
package com.obsazo.dsh_64.widgets;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

  private final int m_HorizontalSpace;
  private final int m_StartSpace;

  public HorizontalSpaceItemDecoration(int i_HorizontalSpace, int i_StartSpace) {
    m_HorizontalSpace = i_HorizontalSpace;
    m_StartSpace = i_StartSpace;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    if (parent.getChildAdapterPosition(view) == 0) {
      outRect.left = m_StartSpace;
    }

    // With 3 items, spacing 8 and start 16: item 0 gets left 16 and right 8, item 1 right 8, and
    // item 2 right 16.
    if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
      outRect.right = m_HorizontalSpace;
    } else {
      outRect.right = m_StartSpace;
    }
  }
}
