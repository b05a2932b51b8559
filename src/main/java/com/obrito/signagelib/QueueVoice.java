/*
 * Pairs a text entry with an integer delay.
 */
package com.obrito.signagelib;

public class QueueVoice {
  public String entry;
  public int delay;
  
  public QueueVoice(String text, int idelay)
  {
   entry=text;
   delay=idelay;
  }
}
