/*
 * Keeps an ordered list of segment buttons laid out in a horizontal row, along with the index of
 * the selected one. addSegment appends a button whose taps come back to onClick, which finds the
 * button's index. setSelectedSegmentIndex is the one place that updates the index, the buttons'
 * looks and the listener, so a selection made by code is reported just like a tap.
 */
package gov.syrotor.cspro.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of segments of which one is selected. A selection, by a tap or by a call, is reported to
 * the OnSegmentClickedListener.
 */
public class SegmentControl extends LinearLayout implements View.OnClickListener {

	public interface OnSegmentClickedListener {
		void onClick(SegmentControlItem item);
	}

	private final List<SegmentControlItem> m_segments = new ArrayList<SegmentControlItem>();
	/**
	 * Stays -1 until the first selection, and getSelectedItem throws while it is -1, because it
	 * calls get(-1).
	 */
	private int m_selectedIndex = -1;
	private OnSegmentClickedListener m_listener = null;

	public SegmentControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setOnSegmentClickedListener(OnSegmentClickedListener listener) {
		m_listener = listener;
	}

	public void addSegment(String title) {
		SegmentControlItem item = new SegmentControlItem(getContext(), title);
		item.setOnClickListener(this);
		m_segments.add(item);
		// A width of 0 with weight 1 makes all segments share the row's width equally.
		addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public int getSelectedIndex() {
		return m_selectedIndex;
	}

	public SegmentControlItem getSegmentAtIndex(int index) {
		return m_segments.get(index);
	}

	public SegmentControlItem getSelectedItem() {
		return m_segments.get(m_selectedIndex);
	}

	public void setSelectedSegmentIndex(int index) {
		m_selectedIndex = index;
		for (int i = 0; i < m_segments.size(); i++)
			m_segments.get(i).setSelected(i == index);
		// The listener is called even when the index was already selected.
		if (m_listener != null)
			m_listener.onClick(m_segments.get(index));
	}

	public void selectSegmentWithTitle(String title) {
		for (int i = 0; i < m_segments.size(); i++) {
			// Each matching segment is selected in turn, so with duplicate titles the last one
			// wins and the listener hears once per match.
			if (m_segments.get(i).getText().toString().equals(title))
				setSelectedSegmentIndex(i);
		}
	}

	@Override
	public void onClick(View v) {
		setSelectedSegmentIndex(m_segments.indexOf(v));
	}
}
