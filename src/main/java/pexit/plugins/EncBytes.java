/*
 * Carries encrypted chat bytes as a message parameter, recording a length of two plus the byte
 * count, from which init sizes buf on receipt.
 */
package pexit.plugins;

import pexit.Length;

/**
 * Encrypted payload carried along with a chat message.
 */
public class EncBytes implements Length {
  public short length;
  public byte[] buf;
  
  public EncBytes() {
  }

  public EncBytes(byte[] buf) {
    this.buf = buf;
    length = (short)(2+this.buf.length);
  }
  
  public int init(int offset) {
    this.buf = new byte[length-2];
    return -1;
  }
  
  public int length() {
    return length + this.getClass().getName().length();
  }
  
  public void sending() {
  }
  
}
