/*
 * Grades a connection in three steps, from POOR up to GOOD.
 */
package app.speedtest.model.enums;

/**
 * The grade of a measured connection.
 */
public enum Performance {
  POOR,
  AVERAGE,
  GOOD
}
