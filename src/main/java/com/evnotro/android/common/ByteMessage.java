/*
 * Fixed-size byte buffer for delimited messages: readFrom appends what the stream gives, findAny
 * locates a delimiter, asString decodes a range, and remove discards handled bytes. The buffer
 * never grows, so callers must remove consumed bytes or readFrom reports and throws.
 */
package com.evnotro.android.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ByteMessage {
  public byte[] data;
  public int len = 0;
  public int capacity;

  public ByteMessage(final int aCapacity) {
    data = new byte[aCapacity];
    capacity = aCapacity;
  }

  public int readFrom(final InputStream is) throws IOException {
    if (len == capacity) {
      final IOException e = new IOException("Capacity of ByteMessage is exceeded");
      DtrError.report_error("ByteMessage-readFrom", e);
      throw e;
    }
    // Reads at most the free space after len, and may get fewer bytes, so one call need not hold a
    // whole message.
    final int addl = is.read(data, len, capacity - len);
    // The end of the stream is a closed link, reported like any other read failure.
    if (addl == -1) {
      throw new EOFException("End of stream");
    }
    len += addl;

    return len;
  }

  public int findAny(final byte[] toFind) {
    int ret = -1;
    // Yields the lowest position whose byte matches any byte of toFind, or -1 when none match or
    // toFind is empty.
    for (int pos = 0; pos < len; ++pos) {
      for (int pos2 = 0; pos2 < toFind.length; ++pos2) {
        if (data[pos] == toFind[pos2]) {
          ret = pos;
          break;
        }
      }
      if (ret != -1) {
        break;
      }
    }
    return ret;
  }

  public String asString(final int start, final int end, final String encoding)
                                                 throws UnsupportedEncodingException {
    // todo: optimize and spec encoding
    final int sz = end - start;
    final byte[] tmp = new byte[sz];
    for (int ii = 0; ii < sz; ++ii) {
      tmp[ii] = data[start + ii];
    }
    return new String(tmp, encoding);
  }

  public void remove(final int start, final int end) {
    final int sz = len - end;
    // With len 10, remove(2, 5) copies bytes 5..9 down to 2..6 and sets len to 7.
    for (int ii = 0; ii < sz; ++ii) {
      data[start + ii] = data[end + ii];
    }
    len -= (end - start);
  }
}
