/*
 * Maps each Performance grade to a colour int through one shared INSTANCE. POOR falls to the
 * default branch, and a null grade makes the switch throw.
 */
package app.speedtest.utils;

import app.speedtest.model.enums.Performance;

/**
 * The colour that shows each performance grade.
 */
public class PerformanceColors {

  public static final PerformanceColors INSTANCE = new PerformanceColors();

  public int colorFor(Performance performance) {
    switch (performance) {
      case GOOD:
        return 0xFF2E7D32;
      case AVERAGE:
        return 0xFFF9A825;
      default:
        return 0xFFC62828;
    }
  }
}
