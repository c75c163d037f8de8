package com.google.gson_.stream;

import java.io.IOException;

/**
 * Thrown when a reader encounters malformed JSON. Some syntax errors can be
 * ignored by calling {@link com.google.gson_.stream.JsonReader#setLenient(boolean)}.
 */
public final class MalformedJsonException extends IOException {

  /**
   * The message describes the syntax error. No cause is attached.
   */
  public MalformedJsonException(String msg) {
    super(msg);
  }
}
