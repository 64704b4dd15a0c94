/*
 * Copies a slice of FFT bytes and reads it as interleaved real and imaginary pairs. It turns each
 * pair's power into decibels and resamples the result to the requested number of points, scaled by
 * 1/76.
 */
package com.miratia.music.player.view.visualizer;

/**
 * FftSpectrum, utility class to represent the FFT computed from raw bytes
 */
public class FftSpectrum {
  private float[] magnitudes;
  private byte[] rawBytes;

  public FftSpectrum(byte[] input, int off, int len) {
    if ((off + len) > input.length) {
      throw new RuntimeException("Illegal offset and len");
    }
    rawBytes = new byte[len];
    System.arraycopy(input, off, rawBytes, 0, len);
  }

  public void computeSpectrum(int numPoints, float[] spectrum) {
    // One fewer than the number of pairs: 1024 bytes give 511 pairs.
    int n = rawBytes.length / 2 - 1;
    if (magnitudes == null || magnitudes.length != n) {
      magnitudes = new float[n];
    }
    float R, I, M;
    for (int x = 0; x < n; ++x) {
      R = rawBytes[x * 2];
      I = rawBytes[x * 2 + 1];
      M = R * R + I * I;  // Power
      magnitudes[x] = toDecibels(M);
    }
    // resample to numPoints and scale
    for (int x = 0; x < numPoints; ++x) {
      // Takes the nearest lower index. With n = 511 and 128 points, point 10 reads magnitude 39
      // (10 × 511 / 128 = 39.9). spectrum must hold at least numPoints entries.
      spectrum[x] = magnitudes[(int) ((x * 1.f * n) / numPoints)] / 76.f;
    }
  }

  private static float toDecibels(float power) {
    // log10 of zero would give negative infinity, so zero power maps to 0.
    if (power == 0) {
      return 0.f;
    }
    return (float) (20 * Math.log10(power));
  }
}
