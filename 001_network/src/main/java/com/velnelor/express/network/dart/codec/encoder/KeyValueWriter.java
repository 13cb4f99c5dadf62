package com.velnelor.express.network.dart.codec.encoder;

/**
 * Implementations collect key-value pairs passed to put.
 */
public interface KeyValueWriter {

  /**
   * Writes a key-value pair
   */
  public void put(String key, String value);

  public String toString();

}
