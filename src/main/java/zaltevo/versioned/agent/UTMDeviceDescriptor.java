package zaltevo.versioned.agent;

/**
 * This class represents a UTM Device descriptor.
 **/
public class UTMDeviceDescriptor
{
	/**
	 * tokenLBA is the LBA used for token requests, as read from the signature block.
	 */
	public UTMDeviceDescriptor(String utmDeviceName, int tokenLBA, int maxIOBlocks)
	{
		m_UTMDeviceName = utmDeviceName;
		m_TokenLBA = tokenLBA;
		m_MaxIOBlocks = maxIOBlocks;
	}

	public int getMaxIOBlocks()
	{
		return m_MaxIOBlocks;
	}

	public String getUTMDeviceName()
	{
		return m_UTMDeviceName;
	}

	public int getUTMTokenLBA()
	{
		return m_TokenLBA;
	}

	private String m_UTMDeviceName;
	private int m_TokenLBA;
	private int m_MaxIOBlocks;
}
