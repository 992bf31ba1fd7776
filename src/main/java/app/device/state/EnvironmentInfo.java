/*
 * Plain mutable holder in which every field starts null. An unset rating stays null rather than 0,
 * and placeType may be null as well as UNKNOWN.
 */
package app.device.state;

import android.content.ContentValues;

/**
 * What is known about the place and the user's answers when an event is recorded, and the values
 * that a measurement collected.
 */
public class EnvironmentInfo {
    public enum PlaceType { INDOORS, OUTDOORS, UNKNOWN }

    public PlaceType placeType;
    public String surveyId;
    public String answerId;
    public Integer rating;
    public String freeText;
    public String note;
    public ContentValues values;
}
