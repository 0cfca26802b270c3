package com.evvorix.fcframework.geofencemeasurement;

import java.util.Map;

/**
 * One instore measurement: the event name, its time in epoch milliseconds and its meta values,
 * which are sent as one JSON object. meta must not be null.
 */
public class GeofenceMeasurementModel {
    public String event;
    public long timestamp;
    public Map<String, String> meta;
}
