package com.obsazo.dsh_64.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Spinner adapter that shows a hint until a choice is made. The choices keep the positions of the
 * wrapped adapter (0 to getCount()-1, all of them in the drop-down), and the hint stands at the
 * position just after the last choice, getCount(), which the drop-down never offers. A spinner
 * selected at getCount() therefore shows the hint and means "no choice".
 */
public class HintSpinnerArray extends BaseAdapter {

    /**
     * Compared by identity. It marks hint views, so they are never handed to the wrapped adapter
     * for reuse.
     */
    private static final Object HINT_TAG = new Object();

    private final ArrayAdapter<String> m_Adapter;
    private final int m_HintLayout;
    private final String m_Hint;
    private final ColorStateList m_HintColor;
    private final LayoutInflater m_Inflater;

    /**
     * @param i_HintLayout a layout whose root is a TextView, or holds one with the id
     *                     android.R.id.text1; the hint is set on it in the given hint colour
     */
    public HintSpinnerArray(ArrayAdapter<String> i_Adapter, int i_HintLayout, String i_Hint,
                            ColorStateList i_HintColor, Context i_Context) {
        m_Adapter = i_Adapter;
        m_HintLayout = i_HintLayout;
        m_Hint = i_Hint;
        m_HintColor = i_HintColor;
        m_Inflater = LayoutInflater.from(i_Context);

        m_Adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Forwards the wrapped adapter's changes, so the spinner refreshes when the
                // choices change.
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public int getCount() {
        // The hint position is not counted, so the drop-down never lists it.
        return m_Adapter.getCount();
    }

    /**
     * Null at the hint position.
     */
    @Override
    public String getItem(int position) {
        return position < getCount() ? m_Adapter.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position; the hint's id is getCount().
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= getCount()) {
            return getHintView(parent);
        }
        // A recycled hint view is built from another layout, so the wrapped adapter gets null and
        // inflates its own view.
        return m_Adapter.getView(position, isHintView(convertView) ? null : convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return m_Adapter.getDropDownView(position, isHintView(convertView) ? null : convertView, parent);
    }

    private View getHintView(ViewGroup i_Parent) {
        View _view = m_Inflater.inflate(m_HintLayout, i_Parent, false);
        // If the layout holds no TextView, the view is still returned and tagged, but without the
        // hint.
        TextView _textView = _view instanceof TextView ? (TextView) _view : (TextView) _view.findViewById(android.R.id.text1);
        if (_textView != null) {
            // A TextView shows its hint only when its text is empty.
            _textView.setText("");
            _textView.setHint(m_Hint);
            if (m_HintColor != null) {
                _textView.setHintTextColor(m_HintColor);
            }
        }
        _view.setTag(HINT_TAG);
        return _view;
    }

    private static boolean isHintView(View i_View) {
        return i_View != null && i_View.getTag() == HINT_TAG;
    }
}
