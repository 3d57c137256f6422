package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine {
  public final int statusCode;
  public final String reasonPhrase;

  public StatusLine(int statusCode, String reasonPhrase) {
    this.statusCode = statusCode;
    this.reasonPhrase = reasonPhrase;
  }

  /**
   * Parses a status line made of a protocol prefix, a three-digit code and an
   * optional reason phrase. Returns null for a null line.
   */
  public static StatusLine parse(String statusLine) {
    try {
      boolean flag = Apptimize.w;
      if (statusLine == null) {
        return null;
      }

      int codeStart;
      if (statusLine.startsWith(strings[2])) {
        if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
          throw new ProtocolException(strings[6] + statusLine);
        }
        codeStart = 9;
      } else if (statusLine.startsWith(strings[1])) {
        codeStart = 4;
      } else {
        throw new ProtocolException(strings[0] + statusLine);
      }
      // a set control flag rejects every status line
      if (flag) {
        throw new ProtocolException(strings[0] + statusLine);
      }

      // Parse response code like "200".  Always 3 digits.
      int codeEnd = codeStart + 3;
      if (statusLine.length() < codeEnd) {
        throw new ProtocolException(strings[5] + statusLine);
      }

      int code;
      try {
        code = Integer.parseInt(statusLine.substring(codeStart, codeEnd));
      } catch (NumberFormatException nfe) {
        throw new ProtocolException(strings[3] + statusLine);
      }

      // Parse an optional response like "OK" or "Not Modified".  If it exists,
      // it is separated from the response code by a space.
      String reason = "";
      if (statusLine.length() > codeEnd) {
        if (statusLine.charAt(codeEnd) != ' ') {
          throw new ProtocolException(strings[4] + statusLine);
        }
        reason = statusLine.substring(codeEnd + 1);
      }

      return new StatusLine(code, reason);
    } catch (ProtocolException e) {
      throw sneakyThrow(e);
    }
  }

  @Override public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(statusCode);
    if (reasonPhrase != null) {
      result.append(' ').append(reasonPhrase);
    }
    return result.toString();
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final String[] strings;

  // decodes the string table
  static {
    String[] encoded = {"", "", "", "", "", "", ""};
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] data = encoded[index].toCharArray();
      int i = 0;
      while (i < data.length) {
        int n;
        switch (i % 5) {
          case 0:
            n = 118;
            break;
          case 1:
            n = 70;
            break;
          case 2:
            n = 81;
            break;
          case 3:
            n = 39;
            break;
          default:
            n = 104;
            break;
        }
        data[i] = (char) (data[i] ^ n);
        i++;
      }
      decoded[index] = new String(data).intern();
    }
    strings = decoded;
  }
}
