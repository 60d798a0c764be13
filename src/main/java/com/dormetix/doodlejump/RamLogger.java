/*
 * Keeps the most recent thirty log lines in memory, each stamped with the seconds since
 * Initialize, and returns them joined by GetContents. Nothing is recorded until Initialize creates
 * the buffer. Append, Clear and GetContents synchronize on the instance, while the device id and
 * SKU fields are plain holders.
 */
package com.dormetix.doodlejump;

import java.util.ArrayList;

public class RamLogger 
{
	private static RamLogger s_instance = null;

	private static final int MAX_LINES = 30;

	// Information log
	private ArrayList<String> m_extraBuffer = null;
	private long m_initialTimestamp = 0;
	private String m_appDeviceId = "<undefined>";
	private String m_appSku = "<undefined>";

	//
	// Public Interface
	//

	// singleton accessor
	public static RamLogger Get()
	{
		if (null == s_instance)
		{
			// A new instance has no buffer, so Append does nothing until Initialize runs.
			s_instance = new RamLogger();
		}
		return s_instance;
	}

	// initialise the logger
	public void Initialize()
	{
		synchronized(this)
		{
			// Calling Initialize again discards earlier lines and restarts the elapsed-time clock.
			m_extraBuffer = new ArrayList<String>();
			m_initialTimestamp = System.currentTimeMillis();
		}
	}

	// Clear contents of the logger
	public void Clear()
	{
		synchronized(this)
		{
			if (m_extraBuffer != null)
			{
				m_extraBuffer.clear();
			}
		}
	}

	// Append a log message to the log file
	public void Append(String message)
	{
		synchronized(this)
		{
			if (null != m_extraBuffer)
			{
				float elapsedTime = (System.currentTimeMillis() - m_initialTimestamp)/1000.0f;
				// Example: a message logged 2.5 s after Initialize becomes "[   2.500] message"
				// followed by a newline.
				String logMsg = String.format("[%1$8.3f] %2$s\n", elapsedTime, message);
				m_extraBuffer.add(logMsg);

				// Adding the thirty-first line drops the oldest, so the buffer never holds more
				// than MAX_LINES.
				if (m_extraBuffer.size() > MAX_LINES)
				{
					m_extraBuffer.remove(0);
				}
			}
		}	
	}

	/**
	 * The message and the stack trace form one entry, so together they count as a single line
	 * toward the limit.
	 */
	public void Append(String message, Throwable e)
	{
		StringBuilder callStackBuilder = new StringBuilder();
		callStackBuilder.append(message + ", with exception:\n");
		AddExceptionToString(callStackBuilder, e);
		Append(callStackBuilder.toString());
	}
	
	// Get the contents of the log
	public String GetContents()
	{
		synchronized(this)
		{
			StringBuilder attachBuilder = new StringBuilder();
			if (null != m_extraBuffer)
			{
				for (int i = 0; i < m_extraBuffer.size(); i++)
				{
					attachBuilder.append(m_extraBuffer.get(i));
				}
			}
			return attachBuilder.toString();
		}
	}

	// helper to set and get application specific details.
	public void SetAppDeviceId(String id)
	{
		m_appDeviceId = id;
	}

	public String GetAppDeviceId()
	{
		return m_appDeviceId;
	}

	public void SetAppSku(String sku)
	{
		m_appSku = sku;
	}
	
	public String GetAppSku()
	{
		return m_appSku;
	}

	// Add an exception to the given string builder
	public static void AddExceptionToString(StringBuilder sb, Throwable thrown)
	{
		// A null builder or throwable adds nothing; otherwise one line is added for the throwable
		// and one for each stack frame, each prefixed with an arrow.
		if ((null != sb) && (null != thrown))
		{
			sb.append("==> " + thrown.toString() + "\n");
			StackTraceElement[] stackTrace = thrown.getStackTrace();
			for (int i = 0; i < stackTrace.length; i++)
			{
				sb.append("==> " + "\t " + stackTrace[i].toString() + "\n");
			}
		}
	}
}
