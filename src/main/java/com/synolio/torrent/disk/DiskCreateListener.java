/*
 * Callback interface with a single method that receives a long count of bytes written.
 */
package com.synolio.torrent.disk;

public interface DiskCreateListener
{
  public void onCreate(long bytesWritten);
}
