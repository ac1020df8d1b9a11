package com.synolio.torrent.pieceChooser;

import com.synolio.torrent.peer.Peer;
import com.synolio.torrent.peer.message.Request;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Request with the time it was created and the peers it was sent to.
 *
 */
public class RequestExtended extends Request implements Comparable<RequestExtended>
{
    private long millisTimeStamp=0;                     //Time in millis when Request was created
    private Collection<Peer> peers =new LinkedList<Peer>();
	
	
	public RequestExtended(int index, int begin, int length) 
	{
		super(index, begin, length);
		
		millisTimeStamp = System.currentTimeMillis();
	}
	
	public long getMillisTimeStamp()
	{
		return millisTimeStamp;
	}

    /**
     * Returns the live list, so peers added by a caller are kept on this request.
     */
    public Collection<Peer> getPeers()
    {
        return peers;
    }

	public String toString()
	{
		return String.valueOf(millisTimeStamp)+" "+getIndex()+" "+getBegin()+" "+getLength();
	}

	/**
	 * Orders requests by creation time, oldest first, so sorting puts the longest-waiting request
	 * at the front.
	 */
	public int compareTo(RequestExtended r)
	{
		return (int)(this.millisTimeStamp-r.millisTimeStamp);
	}

}
