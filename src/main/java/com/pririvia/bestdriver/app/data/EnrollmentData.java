/*
 * Gson-mapped enrollment data: a list read from the "enrollment_data" key, each entry holding a
 * vehicle's year, make, model, VIN and an integer active flag.
 */
package com.pririvia.bestdriver.app.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EnrollmentData {

	public static class EnrollmentVehicle {
		@SerializedName("year")
		public String year;
		@SerializedName("make")
		public String make;
		@SerializedName("model")
		public String model;
		@SerializedName("vin")
		public String vin;
		@SerializedName("active")
		public int active;
	}

	@SerializedName("enrollment_data")
	public ArrayList<EnrollmentVehicle> vehicles;
}
