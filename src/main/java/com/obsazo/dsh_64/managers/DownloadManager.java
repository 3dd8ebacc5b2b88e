/*
 * Lazily creates one shared download queue, attaching a DownloadQueueListenerImpl to it once, and
 * hands that same queue to every caller through getQueue.
 */
package com.obsazo.dsh_64.managers;

import com.obsazo.dsh_64.listeners.DownloadQueueListenerImpl;
import com.evtetec.DownloadQueue;

public class DownloadManager {

	private static DownloadManager m_Instance;
	private DownloadQueue m_DownloadQueue;

	public static DownloadManager getInstance()
	{
		if (m_Instance == null)
		{
			m_Instance = new DownloadManager();
		}
		return m_Instance;
	}

	/**
	 * Runs only on the first getInstance call.
	 */
	private DownloadManager()
	{
		m_DownloadQueue = DownloadQueue.createDownloadQueue();
		m_DownloadQueue.SetDownloadQueueListener(new DownloadQueueListenerImpl());
	}

	public DownloadQueue getQueue()
	{
		return m_DownloadQueue;
	}

}
