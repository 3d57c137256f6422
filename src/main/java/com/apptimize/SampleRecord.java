/*
 * Immutable holder of start, end and duration values, with getters and conversion to a JSON
 * object.
 */
package com.apptimize;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three long values that can be written out as JSON.
 */
public class SampleRecord implements Serializable {
  private final long start;
  private final long end;
  private final long duration;

  /**
   * Values are stored as given; duration is neither computed from nor checked against start and
   * end.
   */
  SampleRecord(long start, long end, long duration) {
    this.start = start;
    this.end = end;
    this.duration = duration;
  }

  JSONObject toJson() throws JSONException {
    JSONObject message = new JSONObject();
    message.put("", start);
    message.put("", end);
    message.put("", duration);
    return message;
  }

  long getStart() {
    return start;
  }

  long getEnd() {
    return end;
  }

  long getDuration() {
    return duration;
  }
}
