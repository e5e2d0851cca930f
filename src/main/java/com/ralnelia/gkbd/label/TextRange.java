/*
 * Plain holder pairing a text with its start and end offsets.
 */
package com.ralnelia.gkbd.label;

public class TextRange {
  public String text;
  public int rangeStart;
  public int rangeEnd;
}
