/*
 * Text item that adds horizontal and vertical alignment, read and written through private native
 * overloads. Its text is not stored separately: it is the inherited label.
 */
package gov.syrotor.cspro.form;

public class CDEText extends CDEItemBase 
{
	public CDEText()
	{
		super();
	}
	
	/**
	 * The int argument is widened to the long handle that the base class stores.
	 */
	public CDEText(int cdeItemReference)
	{
		super(cdeItemReference);
	}
	
	/**
	 * The public single-argument methods delegate to the private natives of the same name that
	 * take the handle.
	 */
	public int getHorizAlign()
	{
		return getHorizAlign(getItemReference());
	}
	
	public void setHorizAlign(int horizAlign)
	{
		setHorizAlign(getItemReference(),horizAlign);
	}
	
	public int getVerticalAlign()
	{
		return getVerticalAlign(getItemReference());
	}
	
	public void setVerticalAlign(int vertAlign)
	{
		setVerticalAlign(getItemReference(),vertAlign);
	}
	
	/**
	 * The text is the label, so changing one also changes the other.
	 */
	public String getText()
	{
		return getLabel();
	}
	
	public void setText(String text)
	{
		setLabel(text);
	}
	
	private native int getHorizAlign(long itemReference);

	private native int getVerticalAlign(long itemReference);

	private native void setHorizAlign(long itemReference, int horizAlign);

	private native void setVerticalAlign(long itemReference, int vertAlign);
}
