package com.synolio.torrent.dht.convert;

import java.io.IOException;

/**
 * Extends IOException, so handlers for read failures also catch malformed bencoded data.
 */
public class InvalidBEncodingException extends IOException {

  public static final long serialVersionUID = -1L;

  /**
   * Creates an invalid BEncoding exception.
   *
   * @param message Exception message
   */
  public InvalidBEncodingException(String message) {
    super(message);
  }

}
