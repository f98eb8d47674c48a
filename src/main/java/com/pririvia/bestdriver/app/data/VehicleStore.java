/*
 * Builds vehicle records from the driver store's enrollment data and attaches odometer readings to
 * them. Readings are stored per VIN as small JSON strings: saveOdometer writes them and
 * loadOdometer reads them back under the same "odo" and "ts" keys. The records format odometer,
 * reading date and next snapshot date for display. loadVehicles sorts the vehicles by VIN and
 * returns at most one.
 */
package com.pririvia.bestdriver.app.data;

import android.content.Context;
import android.text.TextUtils;

import com.pririvia.bestdriver.app.AppHolder;
import com.pririvia.bestdriver.app.data.EnrollmentData.EnrollmentVehicle;
import com.pririvia.bestdriver.app.receiver.SnapshotNotificationHandler;
import com.drivewayca.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleStore {

	public static class VehicleRecord {

		/**
		 * A single static formatter is shared by all records for both date outputs.
		 */
		private static SimpleDateFormat dateFormat = new SimpleDateFormat(
				"MM/dd/yyyy");

		public VehicleRecord() {

		}

		public VehicleRecord(EnrollmentVehicle item) {
			if (item == null) {
				throw new IllegalArgumentException("item can't be null");
			}
			make = item.make;
			model = item.model;
			year = item.year;
			// Any nonzero enrollment flag counts as active.
			active = item.active != 0;
			vin = item.vin;
		}

		public String vin;
		public String make;
		public String model;
		public String year;
		public long timestamp;
		public int odometer;

		long updatedAt;

		boolean active;

		public String describe() {
			StringBuilder sb = new StringBuilder(make);
			sb.append(" ");
			sb.append(model).append(" ").append(year);
			return sb.toString();
		}

		public String formatOdometer(Context context) {
			if (odometer <= 0) {
				return context.getResources().getString(
						R.string.ruc_main_odo_val_na);
			}
			// The first append only measures the digit count, and the digits are re-added after
			// zero padding to six. 4321 becomes "004321", and longer values are left unpadded.
			final int len = 6;
			StringBuilder sb = new StringBuilder();
			sb.append(odometer);
			int diff = len - sb.length();
			sb.delete(0, sb.length());
			while (diff > 0) {
				sb.append(0);
				--diff;
			}
			sb.append(odometer);
			return sb.toString();
		}

		public String formatDate(Context context) {
			if (timestamp <= 0) {
				return context.getResources().getString(
						R.string.ruc_main_odo_date_na);
			}
			return dateFormat.format(new Date(timestamp));
		}

		public String formatNextDate(Context context) {
			long nextSnapshotTime = SnapshotNotificationHandler
					.getNextSnapshotTime();
			long lastNotifyTime = AppHolder.getDriverStore()
					.getSnapshotNotifyTime();

			boolean isSubmitted = false;

			// In odometer mode 1, a reading counts as submitted when none is stored (timestamp 0)
			// or when it falls on an earlier day (year, then day of the year) than the last snapshot
			// notice. In other modes, any reading older than that notice counts.
			if (AppHolder.getConfig().getMileageSnapshotMode() == 1) {
				Calendar tsCal = Calendar.getInstance();
				tsCal.setTimeInMillis(lastNotifyTime);
				// Year times 1000 plus day of year gives a sortable day key. Day of year stays
				// below 1000, so a later year always ranks higher.
				int notifyDay = tsCal.get(Calendar.YEAR) * 1000 + tsCal.get(Calendar.DAY_OF_YEAR);
				tsCal.setTimeInMillis(timestamp);
				int vehicleDay = tsCal.get(Calendar.YEAR) * 1000 + tsCal.get(Calendar.DAY_OF_YEAR);
				isSubmitted = timestamp == 0 || vehicleDay < notifyDay;
			} else {
				isSubmitted = timestamp < lastNotifyTime;
			}

			// A reading counted as submitted shows the localized "now" string; otherwise the next
			// snapshot date is formatted.
			if (isSubmitted) {
				return context.getResources().getString(
						R.string.ruc_main_odo_date_now);
			} else {
				return dateFormat.format(new Date(nextSnapshotTime));
			}
		}

	}

	/**
	 * Loads stored vehicles from 'AppHolder.getDriverStore()'.
	 */
	public static List<VehicleRecord> loadVehicles() {
		ArrayList<VehicleRecord> result = new ArrayList<VehicleStore.VehicleRecord>();
		EnrollmentData enrollmentData = AppHolder.getDriverStore()
				.getEnrollmentData();
		if (enrollmentData != null) {
			if (enrollmentData.vehicles != null) {
				for (EnrollmentVehicle item : enrollmentData.vehicles) {
					// Null entries are skipped, so the result can be shorter than the enrollment
					// list.
					if (item != null) {
						VehicleRecord record = new VehicleRecord(item);
						loadOdometer(record);
						// updatedAt receives the configured update interval itself, not a time
						// derived from it.
						record.updatedAt = AppHolder.getConfig()
								.getUpdateInterval();
						result.add(record);
					}
				}
				Collections.sort(result, new Comparator<VehicleRecord>() {
					@Override
					public int compare(VehicleRecord left, VehicleRecord right) {
						// The comparison ignores case, so VINs differing only in case tie.
						return left.vin.compareToIgnoreCase(right.vin);
					}
				});
			}
		}

		// keep only the first vehicle in VIN order
		while (result.size() > 1) {
			// Trims from the end, leaving only the lowest VIN, or an empty list when nothing was
			// enrolled.
			result.remove(result.size() - 1);
		}

		return result;
	}

	private static void loadOdometer(VehicleRecord record) {
		String json = AppHolder.getDriverStore().getLocalValue(record.vin);
		// With no stored value, timestamp and odometer stay 0, and the formatters then show their
		// not-available strings.
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				record.timestamp = obj.getLong("ts");
				// If "ts" parses but "odo" fails, the timestamp is kept while the odometer stays
				// 0, because the exception is only logged.
				record.odometer = obj.getInt("odo");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static void saveOdometer(String vin, int odometer, long timestamp) {
		// Nothing is written unless the VIN is non-empty and both reading and time are positive,
		// so a zero reading never replaces a stored one.
		if (!TextUtils.isEmpty(vin) && (odometer > 0) && (timestamp > 0)) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("odo", odometer);
				obj.put("ts", timestamp);
				AppHolder.getDriverStore().setLocalValue(vin,
						obj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
