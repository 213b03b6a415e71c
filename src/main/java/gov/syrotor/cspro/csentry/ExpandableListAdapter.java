/*
 * Maps a two-level tree of case nodes onto an expandable list: the header list gives the group
 * order, and the map from each header to its child list gives the rows under it. Each public view
 * method resolves the node for its position and hands off to a private builder. The builder
 * inflates a layout only when no recycled view is given, then recolors it from the current style
 * and fills in the label, value and occurrence counter. A flag read on every bind chooses labels
 * or names. Child backgrounds follow the engine's current field and occurrence, read on each bind,
 * and setStyle forces a redraw so visible rows pick up new colors.
 */
package gov.syrotor.cspro.csentry;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import gov.syrotor.cspro.commonui.CSStyle;
import gov.syrotor.cspro.engine.ApplicationInterface;
import gov.syrotor.cspro.engine.Util;
import gov.syrotor.cspro.form.CDEField;
import gov.syrotor.cspro.form.CaseTreeNode;
import gov.syrotor.cspro.form.TreeItemInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the ExpandableListView.
 * Extends BaseExpandableListAdapter
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Values longer than this many characters are cut to this length and followed by ELLIPSIS, so
	 * a 40-character value shows its first 32 characters plus "...".
	 */
	final int MAX_STRING_LENGTH_ELLIPSIS = 32;
	final String ELLIPSIS = "..."; 
	
	
    private Context _context;
    private List<CaseTreeNode> _listDataHeader; // header nodes
    // child data in format of header node, child nodes
    private HashMap<CaseTreeNode, List<CaseTreeNode>> _listDataChild;
    /**
     * When true, rows show each item's label; when false, its name. It is read on each bind, so a
     * change appears only after the list redraws.
     */
    private boolean _Labels;
    /**
     * Stored and returned by its accessors only; none of the view-building methods here read it.
     */
    private int _groupPos;
    private CSStyle m_style = CSStyle.defaultStyle(); // default style until setStyle() is called

    /**
     * The adapter keeps the caller's list and map themselves, not copies, so later changes to them
     * show once notifyDataSetChanged is called.
     */
    public ExpandableListAdapter(Context context, List<CaseTreeNode> listDataHeader,
                                 HashMap<CaseTreeNode, List<CaseTreeNode>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this._Labels = false;
        this._groupPos = 0;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Child lookup goes through the header node, so the map must hold a list for any header
        // whose children are requested; getChildrenCount reports 0 for headers without one.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, consistent with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        CaseTreeNode groupRootNode = _listDataHeader.get(groupPosition);
        List<CaseTreeNode> groupTreeNodes = _listDataChild.get(groupRootNode);
        CaseTreeNode node = groupTreeNodes.get(childPosition);

        TreeItemInfo itemInfo = node.getItemInfo();

        return getChildView(groupPosition, childPosition, isLastChild, convertView, parent, itemInfo);
    }

    /**
     * Builds the child row view; the background color shows whether the
     * item is the current field or, for fields, its visit state.
     */
    private View getChildView(int groupPosition, final int childPosition,
                              boolean isLastChild, View convertView, ViewGroup parent, TreeItemInfo itemInfo) {
        // Current field and occurrence are read from the engine on every bind, so the highlight
        // follows the entry position each time the list redraws.
        boolean isItemSelected = false;
        CDEField curField = ApplicationInterface.getInstance().getCurrentField();
        int curFieldOcc = ApplicationInterface.getInstance().getCurrentFieldOcc();

        // A recycled row is reused as is and only a null convertView is inflated, so every color,
        // text and visibility below has to be set on each call, not only for new rows.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }
        // Reset to the plain background first so a recycled row does not keep a selection or visit
        // color from the item it showed before.
        convertView.setBackgroundColor(m_style.getItemBackgroundColor());

        TextView lblListItem = (TextView) convertView
                .findViewById(R.id.lblListItem);

        lblListItem.setTextColor(m_style.getItemLabelTextColor());

        TextView itemCounter = (TextView) convertView.findViewById(R.id.item_counter);
        itemCounter.setTextColor(m_style.getRowCounterTextColor());

        TextView listItemValue = (TextView) convertView
                .findViewById(R.id.list_item_value);
        listItemValue.setTextColor(m_style.getItemValueTextColor());

        View divider = convertView.findViewById(R.id.divider_list_item);
        divider.setBackgroundColor(m_style.getDividerColor());

        final CaseTreeNode node = (CaseTreeNode) getChild(groupPosition, childPosition);

        if (node != null) {
            TreeItemInfo nodeItemInfo = node.getItemInfo();

            if (nodeItemInfo != null) {
                String itemName;

                if (is_Labels())
                    itemName = nodeItemInfo.getLabel();

                else
                    itemName = nodeItemInfo.getName();

                // if child node is selected, change the background color
                if ((curField.getItemReference() == nodeItemInfo.getItemReference())
                        && (curFieldOcc == nodeItemInfo.getOcc())) {
                    // A match needs both the same item reference and the same occurrence, so other
                    // occurrences of the current field stay unhighlighted.
                    isItemSelected = true;
                }

                // The selection color takes precedence, so a selected field row is never tinted by
                // its field color.
                if (isItemSelected) {
                    int selectionColor = m_style.getSelectionColor();
                    convertView.setBackgroundColor(selectionColor);
                } else {
                	convertView.setBackgroundColor(m_style.getItemBackgroundColor());
                	
                    // item type 2 is a field
                    if (nodeItemInfo != null && nodeItemInfo.getItemType() == 2) {
                        // Codes 0 to 4 select the never-visited, skipped, visited, current and
                        // protected background colors. Any other code leaves the plain item
                        // background set just above.
                        switch (nodeItemInfo.getFieldColor()) {
                            case 0:
                            	convertView.setBackgroundColor(m_style
                                        .getItemNeverVisitedBackgroundColor());
                                break;
                                
                            case 1:
                            	convertView.setBackgroundColor(m_style
                                        .getItemSkippedBackgroundColor());
                                break;
                            case 2:
                            	convertView.setBackgroundColor(m_style
                                        .getItemVisitedBackgroundColor());
                                break;
                            case 3:
                            	convertView.setBackgroundColor(m_style
                                        .getItemCurrentBackgroundColor());
                                break;
                            case 4:
                            	convertView.setBackgroundColor(m_style
                                        .getItemProtectedBackgroundColor());
                                break;
                            default:
                                break;
                        }
                    }
                }
                lblListItem.setText(Util.undelimitCRLF(itemName));

                String itemValue = nodeItemInfo.getValue();
                // An empty value is shown as two spaces. Other values are trimmed before the
                // length check, so surrounding spaces do not count toward the 32-character limit.
                if (itemValue.length() == 0)
                    itemValue = "  ";
                
                else
                    itemValue = itemValue.trim();

              //truncation of values beyond length 32
				listItemValue.setText(itemValue);
				if (itemValue.length() > MAX_STRING_LENGTH_ELLIPSIS)
					listItemValue.setText(itemValue
							.substring(0, MAX_STRING_LENGTH_ELLIPSIS)
							+ ELLIPSIS);
                
                // A row is treated as repeating when the item allows more than one occurrence and
                // its occurrence is -1. Such a row shows the number of data occurrences, e.g. "3"
                // when three have been entered.
                if ((nodeItemInfo.getMaxOccs() > 1)
                        && (nodeItemInfo.getOcc() == -1)) {
                    itemCounter.setText((nodeItemInfo.getDataOccurrences() + ""));
                    itemCounter.setVisibility(View.VISIBLE);
                  //repeating item rows show the counter instead of a value
                    listItemValue.setText("");        
                }
                else {                    
                	// Hidden explicitly because views are recycled; otherwise a counter from an
                	// earlier repeating row could remain visible.
                	itemCounter.setVisibility(View.GONE);
                    listItemValue.setVisibility(View.VISIBLE);
                }
            } //end if itemInfo
        } // end if node			
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Returns 0 when the map is empty or has no list for this header, so such groups expand to
        // no rows.
        return ((this._listDataChild.size() > 0) && (this._listDataChild
                .get(this._listDataHeader.get(groupPosition))) != null ? this._listDataChild
                .get(this._listDataHeader.get(groupPosition)).size() : 0);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        CaseTreeNode node = (CaseTreeNode) getGroup(groupPosition);
        TreeItemInfo itemInfo = node.getItemInfo();

        return getGroupView(groupPosition, isExpanded, convertView, parent, itemInfo);
    }

    private View getGroupView(int groupPosition, boolean isExpanded,
                              View convertView, ViewGroup parent, TreeItemInfo itemInfo) {
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }

        // Group rows are recycled too, so background, colors and typeface are reapplied on every
        // call.
        convertView.setBackgroundColor(m_style.getGroupBackgroundColor());
                
        TextView rowCounter = (TextView) convertView
                .findViewById(R.id.menurow_counter);

        rowCounter.setTextColor(m_style.getRowCounterTextColor());
        View divider = convertView.findViewById(R.id.divider_list_group);
        divider.setBackgroundColor(m_style.getDividerColor());
        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);

        lblListHeader.setTextColor(m_style.getItemLabelTextColor());

        if (itemInfo != null) {
            String itemName;
            if (is_Labels())
                itemName = itemInfo.getLabel();
            else
                itemName = itemInfo.getName();
            // if occurence belongs to repeating items, display occurence number
            if (itemInfo.getOcc() >= 0)
                lblListHeader.setText(itemName + itemInfo.getValue());
            else
                lblListHeader.setText(itemName);
            // Uses the same repeating test as child rows. The counter shows the data-occurrence
            // count only when more than one occurrence is allowed and occ is -1; otherwise it is
            // hidden so a recycled header drops an old count.
            if ((itemInfo.getMaxOccs() > 1) && (itemInfo.getOcc() == -1)) {
                rowCounter.setText((itemInfo.getDataOccurrences() + ""));
                rowCounter.setVisibility(View.VISIBLE);
            } else
                rowCounter.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Return the list data header
     */
    public List<CaseTreeNode> getListDataHeader() {
        // Returns the live list the adapter reads from, so edits to it change what the list shows
        // after a redraw.
        return _listDataHeader;
    }

    /**
     * Return a map of list data children
     */
    public HashMap<CaseTreeNode, List<CaseTreeNode>> getListDataChildren() {
        // Returns the live map, shared with the adapter in the same way as the header list.
        return _listDataChild;
    }

    @Override
    public boolean hasStableIds() {
        // False because ids are positions, which shift when nodes are added or removed.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;

    }

    public boolean is_Labels() {
        return _Labels;
    }

    /**
     * Only changes the flag; callers must trigger a redraw for rows to switch between labels and
     * names.
     */
    public void set_Labels(boolean _Labels) {
        this._Labels = _Labels;
    }

    public int get_groupPos() {
        return _groupPos;
    }

    public void set_groupPos(int _groupPos) {
        this._groupPos = _groupPos;
    }

    public void setStyle(CSStyle style) {
        m_style = style;
        // Rebinds the visible rows so the new colors replace the ones applied from the previous
        // style.
        notifyDataSetChanged();       
    }
}
