/*
 * Callback interface whose single method takes two long values, complete and num.
 */
package com.synolio.torrent.disk;

public interface ResumeListener
{
  void percent(long complete, long num);
}
