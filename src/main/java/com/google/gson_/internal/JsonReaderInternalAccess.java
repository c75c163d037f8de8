package com.google.gson_.internal;

/**
 * Provides access to internal methods on JsonReader that are either hidden from you or
 * exposed only to com.google.gson. Ideally, all methods in this class should be package private.
 */
public abstract class JsonReaderInternalAccess {
  /**
   * The single shared implementation. It stays null until something assigns it.
   */
  public static JsonReaderInternalAccess INSTANCE;
}
