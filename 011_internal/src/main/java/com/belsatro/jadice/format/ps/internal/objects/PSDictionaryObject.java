package com.belsatro.jadice.format.ps.internal.objects;

import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.execpt.PostscriptException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backed by a LinkedHashMap, so iteration follows insertion order. A maxLength of
 * Integer.MAX_VALUE means no declared capacity.
 */
public class PSDictionaryObject extends PSObject {
  
  protected static final PSStringObject dictString = PSUtils.getPSStringFromString("-dict-");
  
  protected HashMap<PSObject, PSObject> contents;
  
  protected int maxLength;
  
  protected boolean increaseCapacityOnDemand;
  
  {
    increaseCapacityOnDemand = false;
  }
  
  public PSDictionaryObject() {
    type = TYPE_DICTIONARY;
    contents = new LinkedHashMap<>();
    maxLength = Integer.MAX_VALUE;
  }
  
  public PSDictionaryObject(int maxLength) {
    type = TYPE_DICTIONARY;
    contents = new LinkedHashMap<>(maxLength);
    this.maxLength = maxLength;
  }
  
  /**
   * Copies the entries, but the keys and values are still the same objects as in the source.
   */
  public PSDictionaryObject(PSDictionaryObject dict) {
    type = TYPE_DICTIONARY;
    contents = new LinkedHashMap<>();
    contents.putAll(dict.contents);
    maxLength = dict.maxLength;
  }
  
  /**
   * adds an entry to the dictionary
   * 
   * @param key for indexing
   * @param value as object, can be any postscript object
   */
  public void addEntry(PSObject key, PSObject value) {
    
    // No dictfull: as in LanguageLevel 2, a dictionary grows beyond its capacity when needed.
    
    // Every mutating call checks the read-only flag before touching the map.
    if (isReadonly()) {
      throw new PostscriptException(PostscriptException.Type.INVALIDACCESS);
    }
    
    contents.put(key, value);
  }
  
  /**
   * Returns the value associated to a key
   * 
   * @param key for indexing
   * @return value associated to the key
   */
  public PSObject getValue(PSObject key) {
    return contents.get(key);
  }
  
  /**
   * removes the given key and its value from the dictionary.
   * 
   * @param key the key of the key-value pair that should be removed
   * @return the previous value associated with key, or null if there
   *         was no mapping for key. (A null return can also indicate that
   *         the map previously associated null with key.)
   */
  public PSObject removeKey(PSObject key) {
    if (isReadonly()) {
      throw new PostscriptException(PostscriptException.Type.INVALIDACCESS);
    }
    return contents.remove(key);
  }
  
  public Iterator<Map.Entry<PSObject, PSObject>> iterator() {
    return contents.entrySet().iterator();
  }
  
  public int length() {
    return contents.size();
  }
  
  public int maxLength() {
    return maxLength;
  }
  
  /**
   * true if both dictionaries have the same size and every key of this dictionary maps to an
   * equal value in the other one.
   */
  public boolean equals(PSObject arg) {
    
    if (!(arg instanceof PSDictionaryObject)) {
      return false;
    }
    
    PSDictionaryObject dict = (PSDictionaryObject) arg;
    
    // Checking the sizes first means that if every key of this dictionary is found in the other,
    // the two key sets are identical.
    if (dict.length() != length()) {
      return false;
    }
    
    for (PSObject key : this.contents.keySet()) {
      PSObject value = contents.get(key);
      PSObject value2 = dict.getValue(key);
      
      // A null from the other dictionary means the key is missing there.
      if (value2 == null || !value.equals(value2)) {
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * sets the current length to the max length of the dictionary
   */
  public void setCurrentLengthAsMax() {
    // Fixes the capacity at the current number of entries, so any later capacity check sees the
    // dictionary as full.
    maxLength = length();
  }
  
  public String toString() {
    // Prints "~" for a dictionary without declared capacity, e.g. "--dict:3/~--".
    return "--dict:" + contents.size() + "/"
        + (maxLength() == Integer.MAX_VALUE ? "~" : new Integer(maxLength()).toString()) + "--";
  }
  
  public PSStringObject textRepesentation() {
    return PSStringObject.NOSTRINGVAL;
  }
  
  public PSStringObject syntacticRepresentation() {
    return dictString;
  }
  
  public PSStringObject typeName() {
    return PSStringObject.DICTTYPE;
  }
  
  public boolean isIncreaseCapacityOnDemand() {
    return increaseCapacityOnDemand;
  }
  
  public void setIncreaseCapacityOnDemand(boolean increaseCapacityOnDemand) {
    this.increaseCapacityOnDemand = increaseCapacityOnDemand;
  }
  
  public boolean getBoolean(PSNameObject key, boolean defValue) {
    PSObject value = getValue(key);
    if (value != null && value.isBoolean()) {
      return ((PSBooleanObject) value).getValue();
    }
    return defValue;
  }
  
  public float getNumber(PSNameObject key, float defValue) {
    PSObject value = getValue(key);
    if (value != null && value.isNumber()) {
      // Integer values are also returned as float.
      return ((PSNumberObject) value).getFloat();
    }
    return defValue;
  }
  
  public String getString(PSNameObject key, String defValue) {
    PSObject value = getValue(key);
    // Any non-null value counts, not just strings, and is rendered with its toString().
    if (value != null) {
      return value.toString();
    }
    return defValue;
  }
}
