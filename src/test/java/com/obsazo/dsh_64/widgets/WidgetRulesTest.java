package com.obsazo.dsh_64.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obsazo.dsh_64.util.SafeHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules the app's screens rest on: the reader form's spinners (AddEditReader), the book card flip
 * (BookDetailsFragment), the auto-fit grids (book, trophy and reader lists) and the reward
 * dialogs' timer handler.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    private Activity m_Activity;
    private FrameLayout m_Root;

    @Before
    public void setUp() {
        m_Activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Not attached to the window, so only these sizes apply.
        m_Root = new FrameLayout(m_Activity);
    }

    /**
     * Exact 1000 x 800 sizes, then idling the main looper runs whatever the layout posted.
     */
    private void layOut() {
        m_Root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        m_Root.layout(0, 0, 1000, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * AddEditReader reads gender = position + 1 and takes position == getCount() as "no choice";
     * the hint stands there and the choices keep their positions.
     */
    @Test
    public void hintSpinnerKeepsChoicePositionsAndStandsAfterThem() {
        ArrayAdapter<String> _choices = new ArrayAdapter<>(m_Activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Boy", "Girl"});
        HintSpinnerArray _adapter = new HintSpinnerArray(_choices, android.R.layout.simple_spinner_item, "Gender",
                ColorStateList.valueOf(Color.GRAY), m_Activity);
        Spinner _spinner = new Spinner(m_Activity, Spinner.MODE_DROPDOWN);
        m_Root.addView(_spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        _spinner.setAdapter(_adapter);
        // Position 2 is one past the last choice; getCount() leaves the hint out, so the hint
        // stands at that position.
        _spinner.setSelection(_adapter.getCount());
        layOut();

        assertEquals(2, _spinner.getCount());
        assertEquals(_spinner.getCount(), _spinner.getSelectedItemPosition());
        // Reading the selection at the hint's position must give null, not the hint text.
        assertNull(_spinner.getSelectedItem());
        TextView _shown = (TextView) _spinner.getSelectedView();
        assertEquals("", _shown.getText().toString());
        assertEquals("Gender", _shown.getHint().toString());

        _spinner.setSelection(1);
        layOut();
        assertEquals(1, _spinner.getSelectedItemPosition());
        assertEquals("Girl", _spinner.getSelectedItem());
        assertEquals("Girl", ((TextView) _spinner.getSelectedView()).getText().toString());
        // The drop-down offers the two choices only, at the same positions.
        assertEquals("Boy", ((TextView) _adapter.getDropDownView(0, null, _spinner)).getText().toString());
    }

    /**
     * BookDetailsFragment tells the shown face by which one is INVISIBLE, so the faces must swap
     * at half time, and a flip back restores them.
     */
    @Test
    public void flipSwapsTheFacesAtHalfTime() {
        View _front = new View(m_Activity);
        View _rear = new View(m_Activity);
        _rear.setVisibility(View.INVISIBLE);

        FlipAnimation _flip = new FlipAnimation(_front, _rear);
        // Only the sizes are given; times below count from the start time.
        _flip.initialize(200, 300, 200, 300);
        _flip.setStartTime(1000);
        Transformation _t = new Transformation();
        // Checks at 2/5 and 3/5 of the duration lie just before and just after half time.
        _flip.getTransformation(1000 + _flip.getDuration() * 2 / 5, _t);
        assertEquals(View.VISIBLE, _front.getVisibility());
        assertEquals(View.INVISIBLE, _rear.getVisibility());
        _flip.getTransformation(1000 + _flip.getDuration() * 3 / 5, _t);
        assertEquals(View.INVISIBLE, _front.getVisibility());
        assertEquals(View.VISIBLE, _rear.getVisibility());

        // Built with the faces swapped, so the flip back turns the rear away and brings the front
        // back.
        FlipAnimation _back = new FlipAnimation(_rear, _front);
        _back.initialize(200, 300, 200, 300);
        _back.setStartTime(5000);
        _back.getTransformation(5000 + _back.getDuration(), _t);
        assertEquals(View.VISIBLE, _front.getVisibility());
        assertEquals(View.INVISIBLE, _rear.getVisibility());
    }

    @Test
    public void gridFitsAsManyColumnsAsTheWidthHolds() {
        RecyclerView _list = new RecyclerView(m_Activity);
        // With 1000 px of width, 1000 / 300 rounds down to 3 columns.
        DSHGridLayoutManager _grid = new DSHGridLayoutManager(m_Activity, 300);
        _list.setLayoutManager(_grid);
        _list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Seven items fill more than one row at three columns.
                return 7;
            }
        });
        m_Root.addView(_list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layOut();
        assertEquals(3, _grid.getSpanCount());

        // Narrower than one column still gives one.
        _list.setLayoutParams(new FrameLayout.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT));
        layOut();
        assertEquals(1, _grid.getSpanCount());
    }

    /**
     * A reward dialog's timed step may fire after the dialog is gone; its failure must not stop
     * the steps that follow.
     */
    @Test
    public void safeHandlerDropsAFailingStepAndRunsTheNext() {
        final List<String> _ran = new ArrayList<>();
        SafeHandler _handler = new SafeHandler();
        _handler.postDelayed(new Runnable() {
            public void run() {
                throw new IllegalStateException("dialog gone");
            }
        }, 100);
        _handler.postDelayed(new Runnable() {
            public void run() {
                _ran.add("next");
            }
        }, 200);
        // 300 ms covers both delays of 100 and 200 ms; if the first step's exception escaped, the
        // test would fail right here.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(1, _ran.size());
    }
}
