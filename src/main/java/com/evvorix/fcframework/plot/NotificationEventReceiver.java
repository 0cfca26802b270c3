/*
 * Records geofence push notification events as measurements. Each of the two callbacks builds a
 * GeofenceMeasurementModel with a fixed event name, the notification's data map as metadata and
 * the current time. It then hands the model to a new GeofenceMeasurementController. The callbacks
 * keep no state between calls and do not act on the store's outcome.
 */
package com.evvorix.fcframework.plot;

import android.content.Context;

import com.evvorix.fcframework.geofencemeasurement.GeofenceMeasurementController;
import com.evvorix.fcframework.geofencemeasurement.GeofenceMeasurementModel;

import java.util.HashMap;

public class NotificationEventReceiver extends com.evvorix.loyaltyapp.geofencing.NotificationEventReceiver {

	private static String TAG = NotificationEventReceiver.class.getSimpleName();

	@Override
	public void notificationSent(Context context, HashMap<String, String> data) {
		// push notification was sent
		GeofenceMeasurementModel measurement = new GeofenceMeasurementModel();
		measurement.event = "geoNotificationSent";
		measurement.meta = data;		
		// Milliseconds since the epoch, taken when the callback runs rather than when the
		// notification was created.
		measurement.timestamp = System.currentTimeMillis();
		
		GeofenceMeasurementController gfController = new GeofenceMeasurementController(context);
		// Both listener methods are empty, so the measurement is stored in the background and
		// nothing here waits for or reports success or failure.
		gfController.instoreMeasurement(measurement, new GeofenceMeasurementController.InstoreMeasurementListener() {

			@Override
			public void onFailed(String errorString) {
			}

			@Override
			public void onCompleted() {
			}
			
		});	
		
	}

	@Override
	public void notificationOpened(Context context, HashMap<String, String> data) {
		// push notification was opened
		GeofenceMeasurementModel measurement = new GeofenceMeasurementModel();
		// Same flow as notificationSent; only the event name differs, so the two events can be
		// told apart in stored measurements.
		measurement.event = "geoNotificationOpened";
		measurement.meta = data;		
		measurement.timestamp = System.currentTimeMillis();
		
		GeofenceMeasurementController gfController = new GeofenceMeasurementController(context);
		gfController.instoreMeasurement(measurement, new GeofenceMeasurementController.InstoreMeasurementListener() {

			@Override
			public void onFailed(String errorString) {
			}

			@Override
			public void onCompleted() {
			}
			
		});	
	}

}
