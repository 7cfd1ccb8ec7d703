package com.jalrorel.sdk.license.android;

import com.fasterxml.jackson.core.util.InternCache;
import java.util.Arrays;

/**
 * Hand-optimized alternative for basic needs of canonicalizing
 * and reusing symbols.
 */
public final class SymbolTable {

  /*
   * The implementation is based on subdividing symbols based on hash
   * codes, using separately chained primary buckets, and a fixed-length
   * "spill-over" area so that direct hash collisions are stored
   * separately: overflow only occurs if we end up with a hash collision
   * with such collision area.
   */

  /**
   * Since instances can form a tree, with child instances only containing
   * diff but link to parents, let's have one globally shared empty parent.
   */
  final static SymbolTable ROOT = new SymbolTable();

  /*
  /**********************************************************
  /* Linking (parent/child) information
  /**********************************************************
   */

  /**
   * If this transactional symbol table is a derived (child) instance,
   * this member is the parent symbol table from which this table was  snapshotted.
   * If current object is root instance, this will be `null`
   */
  protected SymbolTable parent;

  /**
   * Whether symbols are canonicalized; if not, a new String is returned
   * for every lookup.
   */
  protected final boolean enabled;
  /**
   * Flag to indicate that newly added symbols are interned
   */
  protected final boolean intern;

  /**
   * Flag set to indicate that current content is not to be merged
   * to parent (for one reason or another)
   */
  protected boolean dirty;

  /*
    /**********************************************************
    /* Symbol table contents
    /**********************************************************
     */

  /**
   * Primary matching symbols; it's expected most match occur from
   * here.
   */
  protected String[] symbols;


  /**
   * Overflow buckets; if primary doesn't match, lookup is done
   * from here.
   */
  protected SymbolBucket[] buckets;

  /**
   * Current size (number of entries); needed to know if and when
   * rehash.
   */
  protected int size;

  /**
   * Limit that indicates maximum size this instance can hold before
   * it needs to be expanded and rehashed. Calculated using fill factor.
   */
  protected int threshold;

  /**
   * Mask used to get index from hash values; equal to
   * <code>symbols.length - 1</code>, when symbols length is 2-power.
   */
  protected int mask;

  /*
  /**********************************************************
  /* Construction, initialization
  /**********************************************************
   */

  /**
   * Constructor used for creating the shared "root" symbol table:
   * one that has no parent.
   */
  private SymbolTable() {
    enabled = true;
    intern = true;
    // this is dirty, yes, but it's also normal, so:
    dirty = true;
    initTables(64);
  }
  
  private SymbolTable(SymbolTable parent, boolean enabled, boolean intern,
    String[] symbols, SymbolBucket[] buckets, int size)
  {
    this.parent = parent;
    this.enabled = enabled;
    this.intern = intern;
    this.symbols = symbols;
    this.buckets = buckets;
    this.size = size;
    int length = symbols.length;
    this.threshold = (length - (length >> 2));
    this.mask = (length - 1);
    this.dirty = false;
  }
  
  public static int hashString(String text)
  {
    int hash = text.charAt(0);
    int length = text.length();
    for (int index = 1; index < length; index++) {
      hash = hash * 31 + text.charAt(index);
    }
    return hash;
  }
  
  public static int hashChars(char[] buffer, int start, int length)
  {
    int hash = buffer[start];
    for (int index = 1; index < length; index++) {
      hash = hash * 31 + buffer[start + index];
    }
    return hash;
  }
  
  public static SymbolTable createRoot()
  {
    return ROOT.makeDetached();
  }
  
  private void initTables(int capacity)
  {
    this.symbols = new String[capacity];
    this.buckets = new SymbolBucket[capacity >> 1];
    this.mask = (capacity - 1);
    this.size = 0;
    this.threshold = (capacity - (capacity >> 2));
  }
  
  private synchronized void mergeFrom(SymbolTable child)
  {
    if (child.size() > 12000) {
      initTables(64);
    } else {
      if (child.size() <= size())
      {
        return;
      }
      this.symbols = child.symbols;
      this.buckets = child.buckets;
      this.size = child.size;
      this.threshold = child.threshold;
      this.mask = child.mask;
    }
    this.dirty = false;
  }
  
  private SymbolTable makeDetached()
  {
    return new SymbolTable(null, true, true, this.symbols, this.buckets, this.size);
  }
  
  private void copyArrays()
  {
    String[] oldSymbols = this.symbols;
    int length = oldSymbols.length;
    this.symbols = new String[length];
    System.arraycopy(oldSymbols, 0, this.symbols, 0, length);
    SymbolBucket[] oldBuckets = this.buckets;
    length = oldBuckets.length;
    this.buckets = new SymbolBucket[length];
    System.arraycopy(oldBuckets, 0, this.buckets, 0, length);
  }
  
  private void rehash()
  {
    int oldLength = this.symbols.length;
    int newSize = oldLength + oldLength;
    if (newSize > 65536)
    {
      this.size = 0;
      Arrays.fill(this.symbols, null);
      Arrays.fill(this.buckets, null);
      this.dirty = true;
      return;
    }
    String[] oldSymbols = this.symbols;
    SymbolBucket[] oldBuckets = this.buckets;
    this.symbols = new String[newSize];
    this.buckets = new SymbolBucket[newSize >> 1];
    this.mask = (newSize - 1);
    this.threshold += this.threshold;
    int count = 0;
    for (int index = 0; index < oldLength; index++)
    {
      String symbol = oldSymbols[index];
      if (symbol != null)
      {
        count++;
        int slot = hashString(symbol) & this.mask;
        if (this.symbols[slot] == null)
        {
          this.symbols[slot] = symbol;
        }
        else
        {
          int bucketIndex = slot >> 1;
          this.buckets[bucketIndex] = new SymbolBucket(symbol, this.buckets[bucketIndex]);
        }
      }
    }
    int bucketCount = oldLength >> 1;
    for (int index = 0; index < bucketCount; index++) {
      for (SymbolBucket bucket = oldBuckets[index]; bucket != null; bucket = bucket.getNext())
      {
        count++;
        String symbol = bucket.getSymbol();
        int slot = hashString(symbol) & this.mask;
        if (this.symbols[slot] == null)
        {
          this.symbols[slot] = symbol;
        }
        else
        {
          int bucketIndex = slot >> 1;
          this.buckets[bucketIndex] = new SymbolBucket(symbol, this.buckets[bucketIndex]);
        }
      }
    }
    if (count != this.size) {
      throw new Error("Internal error on SymbolTable.rehash(): had " + this.size + " entries; now have " + count + ".");
    }
  }
  
  public synchronized SymbolTable makeChild(boolean enabled, boolean intern)
  {
    return new SymbolTable(this, enabled, intern, this.symbols, this.buckets, this.size);
  }
  
  public String findOrInsert(char[] buffer, int start, int length, int hash)
  {
    if (length < 1) {
      return "";
    }
    if (!this.enabled) {
      return new String(buffer, start, length);
    }
    int index = hash & this.mask;
    String symbol = this.symbols[index];
    if (symbol != null)
    {
      if (symbol.length() == length)
      {
        int offset = 0;
        for (;;)
        {
          if (symbol.charAt(offset) != buffer[(start + offset)]) {
            break;
          }
          offset++;
          if (offset < length) {
            continue;
          }
          return symbol;
        }
      }
      SymbolBucket bucket = this.buckets[(index >> 1)];
      if (bucket != null)
      {
        String found = bucket.find(buffer, start, length);
        if (found != null) {
          return found;
        }
      }
    }
    if (!this.dirty)
    {
      copyArrays();
      this.dirty = true;
    }
    else if (this.size >= this.threshold)
    {
      rehash();
      index = hashChars(buffer, start, length) & this.mask;
    }
    this.size += 1;
    String newSymbol = new String(buffer, start, length);
    if (this.intern) {
      newSymbol = InternCache.instance.intern(newSymbol);
    }
    if (this.symbols[index] == null)
    {
      this.symbols[index] = newSymbol;
    }
    else
    {
      int bucketIndex = index >> 1;
      this.buckets[bucketIndex] = new SymbolBucket(newSymbol, this.buckets[bucketIndex]);
    }
    return newSymbol;
  }
  
  public void release()
  {
    if ((isDirty()) && (this.parent != null))
    {
      this.parent.mergeFrom(this);
      this.dirty = false;
    }
  }
  
  public int size()
  {
    return this.size;
  }
  
  public boolean isDirty()
  {
    return this.dirty;
  }
}
