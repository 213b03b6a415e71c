/*
 * Wraps one form item that lives on the native side and is identified by a long handle. Every
 * accessor except the reference getter and setter passes that handle to a native method, so the
 * Java object stores no form data itself. Subclasses reuse the same handle through
 * getItemReference() to reach their own native accessors.
 */
package gov.syrotor.cspro.form;

public class CDEFormBase 
{
	/**
	 * Handle of the native item. It stays 0 until the long constructor or setItemReference
	 * supplies one, and each native call below receives it.
	 */
	private long m_cdeItemReference = 0;
	
	public CDEFormBase()
	{
		super();
	}
	
	public CDEFormBase(long cdeItemReference)
	{
		super();
		m_cdeItemReference = cdeItemReference;
	}
	
	public long getItemReference()
	{
		return m_cdeItemReference;
	}
	
	/**
	 * The parameter is an int widened to long, so a handle outside int range can only be set
	 * through the long constructor.
	 */
	public void setItemReference(int itemReference)
	{
		m_cdeItemReference = itemReference;
	}
	
	public long getFormFileNumber()
	{
		return GetFormFileNumber(m_cdeItemReference);
	}
	
	/**
	 * The getter returns a long, but this setter accepts only an int value.
	 */
	public void setFormFileNumber(int formFileNumber)
	{
		SetFormFileNumber(m_cdeItemReference,formFileNumber);
	}
	
	public String getName()
	{
		return GetName(m_cdeItemReference);
	}
	
	public void setName(String name)
	{
		SetName(m_cdeItemReference,name);
	}
	
	public String getLabel()
	{
		return GetLabel(m_cdeItemReference);
	}
	
	public void setLabel(String label)
	{
		SetLabel(m_cdeItemReference,label);
	}
	
	public int getSymbol()
	{
		return GetSymbol(m_cdeItemReference);
	}
	
	public void setSymbol(int symbol)
	{
		SetSymbol(m_cdeItemReference,symbol);
	}
	
	public int getX1()
	{
		return GetX1(m_cdeItemReference);
	}
	
	public int getX2()
	{
		return GetX2(m_cdeItemReference);
	}
	
	public int getY1()
	{
		return GetY1(m_cdeItemReference);
	}
	
	public int getY2()
	{
		return GetY2(m_cdeItemReference);
	}
	
	/**
	 * The handle is an explicit argument so that subclass code can call these natives with
	 * getItemReference().
	 */
	protected native long GetFormFileNumber(long itemReference);

	protected native String GetLabel(long itemReference);

	protected native String GetName(long itemReference);

	protected native int GetSymbol(long itemReference);

	protected native int GetX1(long itemReference);

	protected native int GetX2(long itemReference);

	protected native int GetY1(long itemReference);

	protected native int GetY2(long itemReference);

	protected native void SetFormFileNumber(long itemReference, int formFileNumber);

	protected native void SetLabel(long itemReference, String label);

	protected native void SetName(long itemReference, String name);

	protected native void SetSymbol(long itemReference, int symbol);
}
