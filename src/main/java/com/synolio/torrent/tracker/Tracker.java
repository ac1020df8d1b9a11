/*
 * Holds a tracker's announce string and the values its replies report (interval, leecher and
 * seeder counts, last request time), which subclasses set when they contact the tracker.
 */
package com.synolio.torrent.tracker;

public class Tracker
{
    public String announce;
	protected Long interval;
	protected Long incomplete;
	protected Long complete;
	protected Long lastRequestTime;
	protected String key;

	public Tracker(String announce)
	{
		this.announce = announce;
	}

	public Long getInterval()
	{
		return interval;
	}
	public Long getLastRequestTime() 
	{
		return lastRequestTime;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String toString() 
	{
		return "Tracker: " + this.announce;
	}

}
