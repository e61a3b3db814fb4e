package zaltevo.versioned.agent;

/**
 * The VersionStamp class holds the version and build time of this agent.
 **/
public class VersionStamp
{
	/**
	 * This returns a fixed string set in this class.
	 */
	public static String getVersion()
	{
		return m_Version;
	}

	/**
	 * This returns a fixed build time string set in this class.
	 */
	public static String getBuildTime()
	{
		return m_BuildTime;
	}

	private static String m_Version = "07.02.95.01";
	private static String m_BuildTime = "Tue Jul 25 16:59:34 CDT 2000";
}
