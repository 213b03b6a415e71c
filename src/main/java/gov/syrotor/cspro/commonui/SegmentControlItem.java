package gov.syrotor.cspro.commonui;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

import gov.syrotor.cspro.csentry.R;

/**
 * One segment of a SegmentControl: a button whose colours show whether it is the selected one.
 */
public class SegmentControlItem extends Button {

	public SegmentControlItem(Context context, String title) {
		super(context);
		setText(title);
		// This goes through the override below, so a new segment starts in the unselected colours.
		setSelected(false);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// The getColor overload that takes a theme needs API level 23.
		setBackgroundColor(getResources().getColor(selected ? R.color.segment_selected : R.color.segment_unselected, null));
		setTextColor(selected ? Color.WHITE : Color.BLACK);
	}
}
