/*
 * Shows a popover bubble that holds either a styled message or a view supplied by the caller. The
 * bubble sits on a transparent, full-size overlay added to a given ViewGroup, with an arrow image
 * pointing at an origin rectangle. The expected order is construct, optionally call
 * setBackgroundResource and setPopoverMargin, then showPopoverFromRectInViewGroup, and later
 * dissmissPopover. Show records the group's on-screen frame, builds one candidate rectangle for
 * each allowed arrow direction, and keeps the largest by area. Rectangles are taken in screen
 * coordinates and converted to overlay coordinates by subtracting the group's frame origin. Any
 * touch on the overlay, or a configuration change, fades it out; isAnimating blocks touches and a
 * second fade while one is running.
 */
package com.obsazo.dsh_64.modals;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.R;
import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.managers.VibrationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * This class implements a generical PopoverView.
 * The way to use this, is create a PopoverView instance, then, indicate
 * what is the ViewGroup where the PopoverView should be added, and
 * what is the Rect where the PopoverView should be showed, after that
 * you can always call the showPopoverFromRectInViewGroup and passed the
 * ViewGroup and Rect as arguments and this messagge will place the PopoverView
 * in the parent ViewGroup.
 */

public class PopoverView extends RelativeLayout implements View.OnTouchListener {

    /**
     * Up and Down are tested as bit flags, so Any (3) allows both directions, while None (0)
     * places the bubble as for Up but draws no arrow.
     */
    public static final int PopoverArrowDirectionNone = 0;
    public static final int PopoverArrowDirectionUp = 1;
    public static final int PopoverArrowDirectionDown = 2;
    public static final int PopoverArrowDirectionAny = 3;

    /**
     * POPOVER_MARGIN narrows the bubble and clamps the arrow horizontally, in pixels; the
     * ARROW_MARGIN values are the vertical gap between the origin and the bubble on phones and on
     * tablets.
     */
    private final int POPOVER_MARGIN = 30;
    private final int ARROW_MARGIN_PHONE = 8;
    private final int ARROW_MARGIN_PAD = 3;
    private final int DEFAULT_TEXT_SIZE = 16;
    private final String DEFAULT_TEXT_COLOR = "#2F73AC";


    /**
     * Vertical gap added between the origin rectangle and the bubble; set by device type in
     * initPopoverView and set to zero by setBackgroundResource, so it must be final before show
     * computes the rectangles.
     */
    private int arrowMargin;

    private int popoverMarginTop;
    private int popoverMarginBottom;
    private int popoverMarginLeft;
    private int popoverMarginRight;

    /**
     * Screen frame of the host group, captured in show; every rectangle computation subtracts its
     * left and top.
     */
    private Rect popoverLayoutRect;
    /**
     * Candidate bubble rectangles keyed by arrow direction, rebuilt on each show.
     */
    private Map<Integer, Rect> possibleRects;
    /**
     * Read by the layout listener to decide whether the bubble must be bottom-aligned.
     */
    private Integer currentArrowDirection;

    private RelativeLayout popoverView;

    private ViewGroup superview;

    /**
     * True from startAnimation until onAnimationEnd of either the fade-in or the fade-out.
     */
    private boolean isAnimating = false;
    private int fadeAnimationTime = 300;

    /**
     * Each constructor inflates popup_info and hands it to initPopoverView; only the View overload
     * replaces the text with custom content.
     */
    public PopoverView(Context context, String i_Message){
        super(context);
        View view = inflate(context, R.layout.popup_info, null);
        initPopoverView(view, i_Message, DEFAULT_TEXT_SIZE, DEFAULT_TEXT_COLOR, Gravity.CENTER, null);
    }

    public PopoverView(Context context, String i_Message, int i_Gravity){
        super(context);
        View view = inflate(context, R.layout.popup_info, null);
        initPopoverView(view, i_Message, DEFAULT_TEXT_SIZE, DEFAULT_TEXT_COLOR, i_Gravity, null);
    }

    public PopoverView(Context context, String i_Message, float i_TextSize, String i_TextColor){
        super(context);
        View view = inflate(context, R.layout.popup_info, null);
        initPopoverView(view, i_Message, i_TextSize, i_TextColor, Gravity.CENTER, null);
    }

    public PopoverView(Context context, String i_Message, float i_TextSize, String i_TextColor, int i_Gravity){
        super(context);
        View view = inflate(context, R.layout.popup_info, null);
        initPopoverView(view, i_Message, i_TextSize, i_TextColor, i_Gravity, null);
    }

    public PopoverView(Context context, View i_ContainerView){
        super(context);
        View view = inflate(context, R.layout.popup_info, null);
        initPopoverView(view, "", DEFAULT_TEXT_SIZE, DEFAULT_TEXT_COLOR, Gravity.CENTER, i_ContainerView);
    }

    /**
     * Prepares the overlay and the inner popoverView container, but adds nothing to this overlay;
     * the bubble and arrow are added only in show.
     */
    private void initPopoverView(View viewToEnclose, String i_Message, float i_TextSize, String i_TextColor,
                                 int i_Gravity, View i_ContainerView) {
        setBackgroundColor(Color.TRANSPARENT);
        setOnTouchListener(this);
        currentArrowDirection = PopoverArrowDirectionNone;

        // A resource boolean picks the smaller arrow gap on tablets.
        if (getResources().getBoolean(R.bool.isTablet)) {
            arrowMargin = ARROW_MARGIN_PAD;
        } else {
            arrowMargin = ARROW_MARGIN_PHONE;
        }

        popoverMarginTop = 0;
        popoverMarginBottom = 0;
        popoverMarginLeft = 0;
        popoverMarginRight = 0;

        TextView tv_InfoText = (TextView) viewToEnclose.findViewById(R.id.popup_info_text);

        // With custom content, the inflated root loses its text view and gets the given view
        // appended, which assumes the root is a ViewGroup.
        if (i_ContainerView != null){
            ((ViewGroup) viewToEnclose).removeView(tv_InfoText);
            ((ViewGroup)viewToEnclose).addView(i_ContainerView);
        }else{
            tv_InfoText.setText(i_Message);
            tv_InfoText.setGravity(i_Gravity);
            tv_InfoText.setTextSize(i_TextSize);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            tv_InfoText.setTextColor(Color.parseColor(i_TextColor));
            DSHStyleHelper.applyMatterhornSerifSemiBoldTo(tv_InfoText, getContext());
        }

        LayoutParams insertParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The overlay fills its parent, so a touch anywhere on it reaches onTouch.
        this.setLayoutParams(insertParams);
        popoverView = new RelativeLayout(getContext());
        popoverView.addView(viewToEnclose, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // When the arrow points down, the bubble's rectangle covers all the space above the
        // origin. After each layout, this shrinks popoverView to the container child's size and
        // moves its top so that its bottom stays at the old bottom. For example, a bottom of 500
        // and a child 120 tall give a top margin of 380.
        popoverView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (currentArrowDirection == PopoverArrowDirectionDown && v instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) v;
                    final int count = parent.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View child = parent.getChildAt(i);
                        if (child.getId() == R.id.popup_info_container) {
                            LayoutParams updateParams = new LayoutParams(child.getWidth(), child.getHeight());
                            updateParams.leftMargin = left + child.getLeft();
                            updateParams.topMargin = bottom - child.getHeight();
                            popoverView.setLayoutParams(updateParams);
                            parent.setTop(parent.getBottom() - child.getHeight());
                            popoverView.invalidate();
                        }
                    }
                }
            }
        });
    }

    /**
     * Only the first child with the container id is changed: it gets the drawable and padding and
     * is made to wrap its content. arrowMargin is set to zero so the bubble touches the origin.
     * Call this after construction and before show.
     */
    public void setBackgroundResource(Drawable i_Background, int i_PaddingLeft, int i_PaddingTop,
                                      int i_PaddingRight, int i_PaddingBottom) {
        final int count = popoverView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = popoverView.getChildAt(i);
            if (child.getId() == R.id.popup_info_container) {
                child.setBackground(i_Background);
                child.setPadding(i_PaddingLeft, i_PaddingTop, i_PaddingRight, i_PaddingBottom);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                params.width = LayoutParams.WRAP_CONTENT;
                params.height = LayoutParams.WRAP_CONTENT;
                child.setLayoutParams(params);
                arrowMargin = 0;
                break;
            }
        }
    }

    /**
     * The left and top values shift the bubble in addPopoverInRect, and the right and bottom
     * values become its layout margins; call this before show.
     */
    public void setPopoverMargin(int i_MarginTop, int i_MarginBottom, int i_MarginLeft, int i_MarginRight) {
        popoverMarginTop = i_MarginTop;
        popoverMarginBottom = i_MarginBottom;
        popoverMarginLeft = i_MarginLeft;
        popoverMarginRight = i_MarginRight;
    }

    /**
     * The rectangle's size becomes the bubble's fixed size, and its corner plus the left and top
     * margins becomes the offset inside the overlay.
     */
    private void addPopoverInRect(Rect insertRect) {
        LayoutParams insertParams = new LayoutParams(insertRect.width(), insertRect.height());
        insertParams.leftMargin = insertRect.left + popoverMarginLeft;
        insertParams.topMargin = insertRect.top + popoverMarginTop;
        insertParams.rightMargin = popoverMarginRight;
        insertParams.bottomMargin = popoverMarginBottom;
        addView(popoverView, insertParams);
    }

    /**
     * The arrow is centred on the origin's centre and clamped between 2 * POPOVER_MARGIN and the
     * group width minus POPOVER_MARGIN minus its own width. For example, centre 100, width 40 and
     * group left 0 give 80; max(80, 60) is 80; in a group 1000 wide, min(80, 930) leaves 80. None
     * returns early, so no arrow is added.
     */
    private void addArrow(Rect originRect, Integer arrowDirection) {
        Drawable arrow;
        int arrowWidth, arrowHeight;
        int xPos, yPos;
        ImageView arrowImageView = new ImageView(getContext());

        if (arrowDirection == PopoverArrowDirectionUp) {
            arrow = getResources().getDrawable(R.drawable.popup_bg_up);
            arrowWidth = arrow.getIntrinsicWidth();
            arrowHeight = arrow.getIntrinsicHeight();
            xPos = Math.min(Math.max(originRect.centerX() - arrowWidth / 2 - popoverLayoutRect.left, POPOVER_MARGIN * 2), superview.getWidth() - POPOVER_MARGIN - arrowWidth);
            yPos = originRect.bottom - popoverLayoutRect.top;
        } else if (arrowDirection == PopoverArrowDirectionDown) {
            arrow = getResources().getDrawable(R.drawable.popup_bg_down);
            arrowWidth = arrow.getIntrinsicWidth();
            arrowHeight = arrow.getIntrinsicHeight();
            xPos = Math.min(Math.max(originRect.centerX() - arrowWidth / 2 - popoverLayoutRect.left, POPOVER_MARGIN * 2), superview.getWidth() - POPOVER_MARGIN - arrowWidth);
            yPos = originRect.top - arrowHeight - popoverLayoutRect.top;
        }else {
            return;
        }

        arrowImageView.setImageDrawable(arrow);
        LayoutParams arrowParams = new LayoutParams(arrowWidth, arrowHeight);
        arrowParams.leftMargin = xPos;
        arrowParams.topMargin = yPos;
        addView(arrowImageView, arrowParams);
    }

    /**
     * Width is the group width less twice POPOVER_MARGIN, and height is the space below the
     * origin. For example, a group at 0,0 sized 1080x1920 and an origin centred at x 540 with
     * bottom 300 give a width of 1020 and a height of 1620. Then originX is 540 - 510 = 30 and
     * originY is 300 + 8 on a phone, which gives Rect(30, 308, 1050, 1928).
     */
    private Rect getRectForArrowUp(Rect originRect) {
        int finalX = popoverLayoutRect.width() - POPOVER_MARGIN * 2;
        if (finalX < 0)
            finalX = 0;

        int finalY = popoverLayoutRect.height() - (originRect.bottom - popoverLayoutRect.top);
        if (finalY < 0)
            finalY = 0;

        int originX = originRect.centerX() - popoverLayoutRect.left - finalX / 2;
        // A negative x is replaced by POPOVER_MARGIN; a rectangle past the right edge is shifted
        // left until it ends at the group width.
        if (originX < 0)
            originX = POPOVER_MARGIN;
        else if ((originX + finalX) > popoverLayoutRect.width())
            originX = popoverLayoutRect.width() - finalX;

        int originY = originRect.bottom - popoverLayoutRect.top + arrowMargin;

        Rect finalRect = new Rect(originX, originY, originX + finalX, originY + finalY);
        return finalRect;
    }

    /**
     * Height is the whole space above the origin. For example, an origin top of 900 in a group at
     * top 0 gives a height of 900 and originY = 900 - 900 - 8 = -8, so the rectangle spans -8 to
     * 892, just above the origin.
     */
    private Rect getRectForArrowDown(Rect originRect) {
        int finalX = popoverLayoutRect.width() - POPOVER_MARGIN * 2;
        if (finalX < 0)
            finalX = 0;

        int finalY = originRect.top - popoverLayoutRect.top;
        if (finalY < 0)
            finalY = 0;

        int originX = originRect.centerX() - popoverLayoutRect.left - finalX / 2;
        if (originX < 0)
            originX = POPOVER_MARGIN;
        else if ((originX + finalX) > popoverLayoutRect.width())
            originX = popoverLayoutRect.width() - finalX;

        // The top is placed so that the bottom sits arrowMargin above the origin, which is where
        // the layout listener later keeps it.
        int originY = originRect.top - popoverLayoutRect.top - finalY - arrowMargin;

        Rect finalRect = new Rect(originX, originY, originX + finalX, originY + finalY);
        return finalRect;
    }

    /**
     * None is stored with the Up rectangle under the None key, so the bubble goes below the origin
     * and addArrow draws nothing.
     */
    private void addAvailableRects(Rect originRect, int arrowDirections) {
        possibleRects = new HashMap<Integer, Rect>();

        if ((arrowDirections & PopoverArrowDirectionUp) != 0) {
            possibleRects.put(PopoverArrowDirectionUp, getRectForArrowUp(originRect));
        }

        if ((arrowDirections & PopoverArrowDirectionDown) != 0) {
            possibleRects.put(PopoverArrowDirectionDown, getRectForArrowDown(originRect));
        }

        if (arrowDirections == PopoverArrowDirectionNone) {
            possibleRects.put(PopoverArrowDirectionNone, getRectForArrowUp(originRect));
        }
    }

    /**
     * Picks the direction whose rectangle has the largest area. On a tie, whichever HashMap
     * iteration reaches first is kept. An empty map yields null.
     */
    private Integer getBestRect() {
        Integer best = null;
        for (Integer arrowDir : possibleRects.keySet()) {
            if (best == null) {
                best = arrowDir;
            } else {
                Rect bestRect = possibleRects.get(best);
                Rect checkRect = possibleRects.get(arrowDir);
                if ((bestRect.width()*bestRect.height()) < (checkRect.width()*checkRect.height())) {
                    best = arrowDir;
                }
            }
        }

        return (best);
    }

    /**
     * Converts the view's on-screen position and size into a Rect; before layout, width and height
     * are zero.
     */
    public static Rect getFrameForView(View v) {
        int loc[] = new int[2];
        v.getLocationOnScreen(loc);
        Rect viewRect = new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
        return viewRect;
    }

    /**
     * Order matters here. superview and popoverLayoutRect must be set before the rectangle and
     * arrow code reads them, and currentArrowDirection must be set before the layout listener
     * runs. gravity applies to content inside popoverView.
     */
    public void showPopoverFromRectInViewGroup(ViewGroup group, Rect originRect, int arrowDirections, boolean animated, int gravity) {
        superview = group;
        popoverView.setGravity(gravity);
        ViewGroup.LayoutParams insertParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        group.addView(this, insertParams);
        popoverLayoutRect = getFrameForView(superview);

        addAvailableRects(originRect, arrowDirections);
        Integer best = getBestRect();
        currentArrowDirection = best;
        Rect bestRect = possibleRects.get(best);

        addPopoverInRect(bestRect);
        addArrow(originRect, best);

        // A fade-in is skipped while another fade is running, though the popover is still placed.
        if(animated && !isAnimating)
        {
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(fadeAnimationTime);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    isAnimating = false;
                }
            });
            isAnimating = true;
            this.startAnimation(fadeIn);
        }
    }

    /**
     * Without animation, the views are removed at once; with animation, removal waits for the
     * fade-out to end, and a call made during any running fade does nothing. show must have run
     * first, since superview is used here.
     */
    public void dissmissPopover(boolean animated){
        if(!animated){
            popoverView.removeAllViews();
            this.removeAllViews();
            superview.removeView(this);
            VibrationManager.vibrate();
        } else if (!isAnimating){
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(fadeAnimationTime);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    popoverView.removeAllViews();
                    removeAllViews();
                    superview.removeView(PopoverView.this);
                    isAnimating = false;
                    VibrationManager.vibrate();
                }
            });
            isAnimating = true;
            startAnimation(fadeOut);
        }
    }

    /**
     * Every touch is consumed, so nothing under the overlay receives it; touches during a fade are
     * ignored, and only touches on the overlay itself dismiss it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(isAnimating){
            return true;
        } else if(v == PopoverView.this) {
            dissmissPopover(true);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        dissmissPopover(true);
    }
}
