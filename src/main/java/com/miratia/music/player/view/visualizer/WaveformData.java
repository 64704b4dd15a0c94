package com.miratia.music.player.view.visualizer;

/**
 * WaveformData, holds a byte array of data (typically audio samples)
 */
public class WaveformData {
  private byte[] rawBytes;
  /**
   * The slice is copied, so later writes to the caller's buffer are not seen. getBytes returns
   * that internal copy.
   */
  public WaveformData(byte[] waveform, int off, int len) {
    if ((off + len) > waveform.length) {
      throw new RuntimeException("Illegal offset and len");
    }
    rawBytes = new byte[len];
    System.arraycopy(waveform, off, rawBytes, 0, len);
  }
  public byte[] getBytes() {
    return rawBytes;
  }
}
