package com.jalrorel.sdk.license.android;

import java.nio.CharBuffer;

/**
 * A chain of the symbols that share one overflow slot of a SymbolTable.
 */
final class SymbolBucket {

  private final String symbol;
  /**
   * Both fields are final, so a chain never changes; a longer chain needs a new head that points
   * at this one.
   */
  private final SymbolBucket next;

  SymbolBucket(String symbol, SymbolBucket next)
  {
    this.symbol = symbol;
    this.next = next;
  }

  String getSymbol()
  {
    return this.symbol;
  }

  SymbolBucket getNext()
  {
    return this.next;
  }

  /**
   * The symbol of this chain that the given characters spell, or null.
   */
  String find(char[] buffer, int start, int length)
  {
    for (SymbolBucket bucket = this; bucket != null; bucket = bucket.next) {
      // Compares the characters in place without building a String. start and length must lie
      // within buffer, or wrap throws IndexOutOfBoundsException.
      if (bucket.symbol.contentEquals(CharBuffer.wrap(buffer, start, length))) {
        return bucket.symbol;
      }
    }
    return null;
  }
}
