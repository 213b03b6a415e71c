/*
 * Adds item type and form index accessors to the form-item handle. Each call forwards
 * getItemReference() to a native method with the FieldEditText suffix, so the reference must be
 * set before use.
 */
package gov.syrotor.cspro.form;

public class CDEItemBase extends CDEFormBase 
{
	public CDEItemBase()
	{
		super();
	}
	
	public CDEItemBase(long cdeItemReference)
	{
		super(cdeItemReference);
	}
	
	public int getItemType()
	{
	    return GetItemTypeFieldEditText(getItemReference());
	}

	public void setItemType(int type)
	{
	    SetItemTypeFieldEditText(getItemReference(),type);
	}
	
	public int getFormIndex()
	{
		return GetFormIndexFieldEditText(getItemReference());
	}
	
	public void setFormIndex(int index)
	{
		SetFormIndexFieldEditText(getItemReference(),index);
	}
	
	/**
	 * These natives take the handle explicitly, just like the base class ones.
	 */
	protected native int GetFormIndexFieldEditText(long itemReference);

	protected native int GetItemTypeFieldEditText(long itemReference);

	protected native void SetFormIndexFieldEditText(long itemReference, int index);

	protected native void SetItemTypeFieldEditText(long itemReference, int type);
}
