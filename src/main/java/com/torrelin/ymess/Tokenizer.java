/*
 * Splits a string into tokens at delimiter characters, one scan step at a time. scanNext moves
 * position over either one delimiter or one run of non-delimiters and reports whether that step
 * yields a token. nextToken, hasMoreTokens and countTokens all loop on scanNext until a step
 * changes neither position nor emptyTokenPending, which marks the end. hasMoreTokens and
 * countTokens restore the saved state afterwards, so only nextToken consumes input. cachedCount
 * lets repeated checks skip rescanning.
 */
package com.torrelin.ymess;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class Tokenizer implements Enumeration {

  /**
   * Holds the tokens left, or a negative value when unknown. nextToken decrements it, so -1
   * becomes -2 and is still treated as unknown.
   */
  public int cachedCount;

  private Tokenizer(String source, String delimiters, String extraDelimiters) {
    this(source, delimiters, extraDelimiters, false);
  }

  /**
   * setDelimiters runs before setSource, so its tokenStart is computed from default field values;
   * setSource then resets tokenStart and position.
   */
  private Tokenizer(String source, String delimiters, String extraDelimiters, boolean returnDelimiters) {
    setDelimiters(delimiters, extraDelimiters);
    setSource(source);
    setReturnDelimiters(returnDelimiters);
  }

  public Tokenizer(String source, String delimiters) {
    this(source, delimiters, (String)null);
  }

  private void setSource(String source) {
    if (source == null) {
      throw new NullPointerException();
    }
    this.source = source;
    sourceLength = source.length();
    emptyTokenPending = false;
    // -1 means the scan has passed the end. Without returnDelimiters, an empty source starts
    // there, has no tokens, and makes nextToken throw NoSuchElementException.
    position = sourceLength > 0 ? 0 : -1;
    tokenStart = 0;
    cachedCount = -1;
  }

  private void setDelimiters(String delimiters, String extraDelimiters) {
    this.delimiters = delimiters;
    this.extraDelimiters = extraDelimiters;
    if (position == -1) {
      tokenStart = sourceLength;
    } else {
      tokenStart = position;
    }
    // maxDelimiterChar is a fast filter: a character above it cannot be a delimiter, so the
    // indexOf searches are skipped. With both delimiter sets null it stays 0 and a non-empty
    // source is one token.
    maxDelimiterChar = 0;
    for (int i = 0; delimiters != null && i < delimiters.length(); i++) {
      if (maxDelimiterChar < delimiters.charAt(i)) {
        maxDelimiterChar = delimiters.charAt(i);
      }
    }
    for (int i = 0; extraDelimiters != null && i < extraDelimiters.length();
        i++) {
      if (maxDelimiterChar < extraDelimiters.charAt(i)) {
        maxDelimiterChar = extraDelimiters.charAt(i);
      }
    }
    cachedCount = -1;
  }

  public final boolean hasMoreTokens() {
    if (cachedCount == 0) {
      return false;
    }
    if (cachedCount > 0) {
      return true;
    }
    int savePosition = position;
    boolean savePending = emptyTokenPending;
    int lastPosition = position;
    boolean lastPending = emptyTokenPending;

    boolean found = scanNext();
    while (position != lastPosition || emptyTokenPending != lastPending) {
      if (found) {
        position = savePosition;
        emptyTokenPending = savePending;
        return true;
      }
      lastPosition = position;
      lastPending = emptyTokenPending;
      found = scanNext();
    }
    position = savePosition;
    emptyTokenPending = savePending;

    return false;
  }

  public final String nextToken() {
    int savePosition = position;
    int lastPosition = position;
    boolean lastPending = emptyTokenPending;

    boolean found = scanNext();
    while (position != lastPosition || emptyTokenPending != lastPending) {
      if (found) {
        cachedCount--;
        if (emptyTokenPending) {
          return "";
        }
        return
            source.substring(savePosition, position == -1 ?
                          sourceLength : position);
      }
      // A step that found no token skipped a delimiter, so the next token starts at the new
      // position. For "a,,b" with ",", the second call skips both commas and returns substring(3,
      // 4), "b"; no empty tokens are produced unless returnDelimiters is set.
      savePosition = position;
      lastPosition = position;
      lastPending = emptyTokenPending;

      found = scanNext();
    }
    throw new NoSuchElementException();
  }

  public final int countTokens() {
    if (cachedCount >= 0) {
      return cachedCount;
    }
    int count = 0;
    int savePosition = position;
    boolean savePending = emptyTokenPending;
    int lastPosition = position;
    boolean lastPending = emptyTokenPending;

    boolean found = scanNext();
    while (position != lastPosition || emptyTokenPending != lastPending) {
      if (found) {
        count++;
      }
      lastPosition = position;
      lastPending = emptyTokenPending;
      found = scanNext();
    }
    position = savePosition;
    emptyTokenPending = savePending;
    cachedCount = count;

    return count;
  }

  private boolean scanNext() {
    // With returnDelimiters set, this branch and the later checks report empty tokens, returned as
    // "", at the start of the source, between two adjacent delimiters and after a trailing
    // delimiter. emptyTokenPending records that one was just reported, so the next step moves on.
    if (returnDelimiters && !emptyTokenPending &&
        (tokenStart == position || position == -1 && sourceLength == tokenStart)) {
      if (sourceLength == tokenStart) {
        emptyTokenPending = true;
        return true;
      }
      char c;
      if (
          (c = source.charAt(position)) <= maxDelimiterChar && (delimiters != null &&
          delimiters.indexOf(c) != -1) ||
          extraDelimiters != null && extraDelimiters.indexOf(c) != -1) {
        emptyTokenPending = true;
        return true;
      }

    }
    if (position != -1) {
      int delimiterStart = position;
      char c = source.charAt(delimiterStart);
      if (returnDelimiters && !emptyTokenPending && delimiterStart > tokenStart) {
        char c2 = source.charAt(delimiterStart - 1);
        if (
            c <= maxDelimiterChar && c2 <= maxDelimiterChar &&
            (
            delimiters != null && delimiters.indexOf(c) != -1 ||
            extraDelimiters != null && extraDelimiters.indexOf(c) != -1) &&
            (
            delimiters != null && delimiters.indexOf(c2) != -1 ||
            extraDelimiters != null && extraDelimiters.indexOf(c2) != -1)) {
          emptyTokenPending = true;
          return true;
        }
      }
      // The guard keeps findNextDelimiter from starting past the last character.
      int nextDelimiterStart =
          position >= sourceLength - 1 ? -1 : findNextDelimiter(position + 1);
      if (c <= maxDelimiterChar &&
          (delimiters != null && delimiters.indexOf(c) != -1 ||
           extraDelimiters != null && extraDelimiters.indexOf(c) != -1)) {
        // An extra delimiter is itself a token: the step advances one character and reports found,
        // so nextToken returns that single character. A plain delimiter is skipped and reports
        // nothing.
        if (extraDelimiters != null && extraDelimiters.indexOf(c) != -1) {
          emptyTokenPending = false;
          position =
              position >= sourceLength - 1 ? -1 : position + 1;
          return true;
        }
        emptyTokenPending = false;
        position = position >= sourceLength - 1 ? -1 : position + 1;
        return false;
      }
      // A run of non-delimiters ends at the next delimiter or, with -1, at the end of the source.
      position = nextDelimiterStart;
      emptyTokenPending = false;
      return true;
    }
    if (returnDelimiters && !emptyTokenPending && sourceLength > 0) {
      char c = source.charAt(sourceLength - 1);
      if (
          c <= maxDelimiterChar && (delimiters != null &&
                                    delimiters.indexOf(c) != -1) ||
          extraDelimiters != null && extraDelimiters.indexOf(c) != -1) {
        emptyTokenPending = true;
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the index of the first delimiter at or after start, or -1 if none occurs before the
   * end; start must be below sourceLength.
   */
  private int findNextDelimiter(int start) {
    int i = start;
    char c;
    while (
        (c = source.charAt(i)) > maxDelimiterChar ||
        (delimiters == null || delimiters.indexOf(c) == -1) &&
        (extraDelimiters == null || extraDelimiters.indexOf(c) == -1)) {
      if (i == sourceLength - 1) {
        return -1;
      }
      i++;
    }
    return i;
  }

  public final boolean hasMoreElements() {
    return hasMoreTokens();
  }

  public final Object nextElement() {
    return nextToken();
  }

  private void setReturnDelimiters(boolean returnDelimiters) {
    cachedCount = -1;
    this.returnDelimiters = returnDelimiters;
  }

  public String source;

  public int position;
  public int tokenStart;
  public String delimiters;
  public String extraDelimiters;
  public boolean returnDelimiters;
  public boolean emptyTokenPending;
  public int sourceLength;
  public char maxDelimiterChar;
}
