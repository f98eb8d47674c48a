/*
 * Holds five independent groups of fixed-size sample storage, each kept as parallel arrays where
 * slot i of every array in a group belongs to the same sample. Samples are appended with the
 * group's add method, read back by index through getters that return 0 outside the filled range,
 * and located by timestamp with the find methods. Each group has its own count and capacity; the
 * quinary group stores a second timestamp and five doubles in place of the float and double pairs
 * of the other four. clearAll zeroes every group at once, guarded by the shared state flag that
 * resetState re-arms.
 */
package com.pririvia.co.re.accel;

public class SensorBuffer {

	/**
	 * Number of filled slots in each group, which is also the index the next add writes to;
	 * getters and find methods treat only indices below it as valid.
	 */
	int primaryCount = 0;  
	int secondaryCount = 0;
	int tertiaryCount = 0;
	int quaternaryCount = 0;
	int quinaryCount = 0;
	/**
	 * Guard for clearAll: 0 lets the next clearAll run, 1 makes further clearAll calls do nothing
	 * until resetState sets it back to 0. Adding samples does not change it.
	 */
	int state = 0;
	
	/**
	 * The array initializers below read these capacities, so they must stay declared above them.
	 * The arrays are sized once at construction; the add methods and clearAll loops compare
	 * against these fields, so changing a capacity afterwards no longer matches the array lengths.
	 */
	int primaryCapacity = 200;
	int secondaryCapacity = 200;
	int quinaryCapacity = 1000;
	int quaternaryCapacity = 1000;
	int tertiaryCapacity = 250;
	
	/**
	 * Primary group: one array per sample field, all primaryCapacity long and written at the same
	 * index by addPrimarySample. The secondary, quaternary and tertiary groups below use the same
	 * eight-field layout.
	 */
	long primaryTimestamps[] = new long[primaryCapacity];
	float primaryValues1[] = new float[primaryCapacity];
	float primaryValues2[] = new float[primaryCapacity];
	double primaryDoubles1[] = new double[primaryCapacity]; 
	double primaryDoubles2[] = new double[primaryCapacity];
	float primaryValues3[] = new float[primaryCapacity];
	int primaryAccuracies[] = new int[primaryCapacity];
	float primaryValues4[] = new float[primaryCapacity];
	
	long secondaryTimestamps[] = new long[secondaryCapacity];
	float secondaryValues1[] = new float[secondaryCapacity];
	float secondaryValues2[] = new float[secondaryCapacity];
	double secondaryDoubles1[] = new double[secondaryCapacity];
	double secondaryDoubles2[] = new double[secondaryCapacity];
	float secondaryValues3[] = new float[secondaryCapacity];
	int secondaryAccuracies[] = new int[secondaryCapacity];
	float secondaryValues4[] = new float[secondaryCapacity];
	
	long quaternaryTimestamps[] = new long[quaternaryCapacity];
	float quaternaryValues1[] = new float[quaternaryCapacity];
	float quaternaryValues2[] = new float[quaternaryCapacity];
	double quaternaryDoubles1[] = new double[quaternaryCapacity];
	double quaternaryDoubles2[] = new double[quaternaryCapacity];
	float quaternaryValues3[] = new float[quaternaryCapacity];
	int quaternaryAccuracies[] = new int[quaternaryCapacity];
	float quaternaryValues4[] = new float[quaternaryCapacity];
	

	
	long tertiaryTimestamps[] = new long[tertiaryCapacity];
	float tertiaryValues1[] = new float[tertiaryCapacity];
	float tertiaryValues2[] = new float[tertiaryCapacity];
	double tertiaryDoubles1[] = new double[tertiaryCapacity];
	double tertiaryDoubles2[] = new double[tertiaryCapacity];
	float tertiaryValues3[] = new float[tertiaryCapacity];
	int tertiaryAccuracies[] = new int[tertiaryCapacity];
	float tertiaryValues4[] = new float[tertiaryCapacity];
	
	/**
	 * Quinary group: a timestamp, two floats, an accuracy, a second timestamp and five doubles per
	 * sample, with no third or fourth float.
	 */
	long quinaryTimestamps[] = new long[quinaryCapacity];
	float quinaryValues1[] = new float[quinaryCapacity];
	float quinaryValues2[] = new float[quinaryCapacity];
	int quinaryAccuracies[] = new int[quinaryCapacity];
	long quinarySecondTimestamps[] = new long[quinaryCapacity];

	double quinaryDoubles1[] = new double[quinaryCapacity];
	double quinaryDoubles2[] = new double[quinaryCapacity];
	double quinaryDoubles3[] = new double[quinaryCapacity];
	double quinaryDoubles4[] = new double[quinaryCapacity];
	double quinaryDoubles5[] = new double[quinaryCapacity];

	
	/**
	 * Returns the stored value only for 0 <= i < primaryCount; any other index yields 0, so a
	 * returned 0 cannot be told apart from a stored 0. Every getter below follows the same rule
	 * against its own group's count.
	 */
	public long getPrimaryTimestamp(int i) {
		return i>=0 && i<primaryCount? primaryTimestamps[i] : 0;
	}
	
	public long getSecondaryTimestamp(int i) {
		return i>=0 && i<secondaryCount? secondaryTimestamps[i] : 0;
	}
	
	public long getTertiaryTimestamp(int i) {
		return i>=0 && i<tertiaryCount ? tertiaryTimestamps[i] : 0;
	}
	
	public long getQuaternaryTimestamp(int i) {
		return i>=0 && i<quaternaryCount ? quaternaryTimestamps[i] : 0;
	}
	
	public float getPrimaryValue1(int i) {
		return i>=0 && i<primaryCount? primaryValues1[i] : 0;
	}
	
	public float getSecondaryValue1(int i) {
		return i>=0 && i<secondaryCount? secondaryValues1[i] : 0;
	}

	public float getQuaternaryValue1(int i) {
		return i>=0 && i<quaternaryCount ? quaternaryValues1[i] : 0;
	}

	public float getTertiaryValue1(int i) {
		return i>=0 && i<tertiaryCount ? tertiaryValues1[i] : 0;
	}
	
	public float getPrimaryValue2(int i) {
		return i>=0 && i<primaryCount ? primaryValues2[i] : 0;
	}
	
	public float getTertiaryValue2(int i) {
		return i>=0 && i<tertiaryCount ? tertiaryValues2[i] : 0;
	}
	
	public float getQuaternaryValue2(int i) {
		return i>=0 && i<quaternaryCount ? quaternaryValues2[i] : 0;
	}
	
	public float getSecondaryValue2(int i) {
		return i>=0 && i<secondaryCount? secondaryValues2[i] : 0;
	}
	
	public double getSecondaryDouble1(int i) {
		return i>=0 && i<secondaryCount? secondaryDoubles1[i] : 0;
	}
	
	public double getPrimaryDouble1(int i) {
		return i>=0 && i<primaryCount? primaryDoubles1[i] : 0;
	}
	
	public double getQuaternaryDouble1(int i) {
		return i>=0 && i<quaternaryCount ? quaternaryDoubles1[i] : 0;
	}
	
	public double getTertiaryDouble1(int i) {
		return i>=0 && i<tertiaryCount ? tertiaryDoubles1[i] : 0;
	}
	
	public double getTertiaryDouble2(int i) {
		return i>=0 && i<tertiaryCount ? tertiaryDoubles2[i] : 0;
	}
	
	public double getPrimaryDouble2(int i) {
		return i>=0 && i<primaryCount? primaryDoubles2[i] : 0;
	}
	
	public double getSecondaryDouble2(int i) {
		return i>=0 && i<secondaryCount? secondaryDoubles2[i] : 0;
	}
	
	public double getQuaternaryDouble2(int i) {
		return i>=0 && i<quaternaryCount ? quaternaryDoubles2[i] : 0;
	}
	
	/**
	 * The stored float is widened to double on return, as in the other Value3 getters.
	 */
	public double getPrimaryValue3(int i) {
		return i>=0 && i<primaryCount ? primaryValues3[i] : 0;
	}
	
	public double getSecondaryValue3(int i) {
		return i>=0 && i<secondaryCount ? secondaryValues3[i] : 0;
	}
	
	public double getQuaternaryValue3(int i) {
		return i>=0 && i<quaternaryCount ? quaternaryValues3[i] : 0;
	}
	
	public double getTertiaryValue3(int i) {
		return i>=0 && i<tertiaryCount ? tertiaryValues3[i] : 0;
	}
	
	public int getPrimaryAccuracy(int i) {
		return i>=0 && i<primaryCount ? primaryAccuracies[i] : 0;
	}
	
	public int getSecondaryAccuracy(int i) {
		return i>=0 && i<secondaryCount ? secondaryAccuracies[i] : 0;
	}
	
	public int getQuaternaryAccuracy(int i) {
		return i>=0 && i<quaternaryCount ? quaternaryAccuracies[i] : 0;
	}
	
	public int getTertiaryAccuracy(int i) {
		return i>=0 && i<tertiaryCount ? tertiaryAccuracies[i] : 0;
	}
	
	public float getPrimaryValue4(int i) {
		return i>=0 && i<primaryCount ? primaryValues4[i] : 0;
	}
	
	public float getSecondaryValue4(int i) {
		return i>=0 && i<secondaryCount ? secondaryValues4[i] : 0;
	}
	
	public float getQuaternaryValue4(int i) {
		return i>=0 && i<quaternaryCount ? quaternaryValues4[i] : 0;
	}
	
	public float getTertiaryValue4(int i) {
		return i>=0 && i<tertiaryCount ? tertiaryValues4[i] : 0;
	}
	
	public long getQuinaryTimestamp(int i) {
		return i>=0 && i<quinaryCount ? quinaryTimestamps[i] : 0;
	}
	
	public float getQuinaryValue1(int i) {
		return i>=0 && i<quinaryCount ? quinaryValues1[i] : 0;
	}
	
	public float getQuinaryValue2(int i) {
		return i>=0 && i<quinaryCount ? quinaryValues2[i] : 0;
	}
	
	public int getQuinaryAccuracy(int i) {
		return i>=0 && i<quinaryCount ? quinaryAccuracies[i] : 0;
	}
	
	public long getQuinarySecondTimestamp(int i) {
		return i>=0 && i<quinaryCount ? quinarySecondTimestamps[i] : 0;
	}
	
	public double getQuinaryDouble1(int i) {
		return i>=0 && i<quinaryCount ? quinaryDoubles1[i] : 0;
	}
	
	public double getQuinaryDouble2(int i) {
		return i>=0 && i<quinaryCount ? quinaryDoubles2[i] : 0;
	}
	
	public double getQuinaryDouble4(int i) {
		return i>=0 && i<quinaryCount ? quinaryDoubles4[i] : 0;
	}
	
	public double getQuinaryDouble5(int i) {
		return i>=0 && i<quinaryCount ? quinaryDoubles5[i] : 0;
	}
	
	public double getQuinaryDouble3(int i) {
		return i>=0 && i<quinaryCount ? quinaryDoubles3[i] : 0;
	}
	
	/**
	 * Appends at index primaryCount; once primaryCapacity (200) samples are held, further calls
	 * are ignored without error, so the earliest samples are kept rather than overwritten. The
	 * other add methods behave the same against their own capacity.
	 */
	public void addPrimarySample(long timestamp, float value1, float value2, double double1, double double2, float value3, int accuracy, float value4){
		if (primaryCount < primaryCapacity){
			this.primaryTimestamps[primaryCount]=timestamp;
			this.primaryValues1[primaryCount]=value1;
			this.primaryValues2[primaryCount]=value2;
			
			this.primaryDoubles1[primaryCount]=double1;
			this.primaryDoubles2[primaryCount]=double2;
			
			this.primaryValues3[primaryCount]=value3;
			this.primaryAccuracies[primaryCount]=accuracy;
			this.primaryValues4[primaryCount]=value4;
			
			// The count moves only after every field of the slot is written, so the slot becomes
			// readable as a whole sample.
			primaryCount++;
		}
	}
	
	public void addSecondarySample(long timestamp, float value1, float value2, double double1, double double2, float value3, int accuracy, float value4){
		if (secondaryCount < secondaryCapacity){
			this.secondaryTimestamps[secondaryCount]=timestamp;
			this.secondaryValues1[secondaryCount]=value1;
			this.secondaryValues2[secondaryCount]=value2;
			
			this.secondaryDoubles1[secondaryCount]=double1;
			this.secondaryDoubles2[secondaryCount]=double2;
			
			this.secondaryValues3[secondaryCount]=value3;
			this.secondaryAccuracies[secondaryCount]=accuracy;
			this.secondaryValues4[secondaryCount]=value4;
			
			secondaryCount++;
		}
	}
	
	public void addTertiarySample(long timestamp, float value1, float value2, double double1, double double2, float value3, int accuracy, float value4){
		if (tertiaryCount < tertiaryCapacity){
			this.tertiaryTimestamps[tertiaryCount]=timestamp;
			this.tertiaryValues1[tertiaryCount]=value1;
			this.tertiaryValues2[tertiaryCount]=value2;
			
			this.tertiaryDoubles1[tertiaryCount]=double1;
			this.tertiaryDoubles2[tertiaryCount]=double2;
			
			this.tertiaryValues3[tertiaryCount]=value3;
			this.tertiaryAccuracies[tertiaryCount]=accuracy;
			this.tertiaryValues4[tertiaryCount]=value4;
			
			tertiaryCount++;
		}
	}
	
	public void addQuaternarySample(long timestamp, float value1, float value2, double double1, double double2, float value3, int accuracy, float value4){
		if (quaternaryCount < quaternaryCapacity){
			this.quaternaryTimestamps[quaternaryCount]=timestamp;
			this.quaternaryValues1[quaternaryCount]=value1;
			this.quaternaryValues2[quaternaryCount]=value2;
			
			this.quaternaryDoubles1[quaternaryCount]=double1;
			this.quaternaryDoubles2[quaternaryCount]=double2;
			
			this.quaternaryValues3[quaternaryCount]=value3;
			this.quaternaryAccuracies[quaternaryCount]=accuracy;
			this.quaternaryValues4[quaternaryCount]=value4;
			
			quaternaryCount++;
		}
	}
	
	/**
	 * Parameter order differs from the other groups: accuracy and the second timestamp come before
	 * the five doubles. Samples beyond quinaryCapacity (1000) are dropped.
	 */
	public void addQuinarySample(long timestamp, float value1, float value2, int accuracy, long sectimestamp, double double1, double double2, double double3, double double4, double double5){
		if (quinaryCount < quinaryCapacity){
			this.quinaryTimestamps[quinaryCount]=timestamp;
			this.quinaryValues1[quinaryCount]=value1;
			this.quinaryValues2[quinaryCount]=value2;
			this.quinaryAccuracies[quinaryCount]=accuracy;
			this.quinarySecondTimestamps[quinaryCount]=sectimestamp;
		
			this.quinaryDoubles1[quinaryCount]=double1;
			this.quinaryDoubles2[quinaryCount]=double2;
			this.quinaryDoubles3[quinaryCount]=double3;
			this.quinaryDoubles4[quinaryCount]=double4;
			this.quinaryDoubles5[quinaryCount]=double5;
			
			quinaryCount++;
		}
	}
	
	/**
	 * Linear scan for the first filled slot whose timestamp is strictly greater than the argument,
	 * returning primaryCount if there is none. With 10, 20, 30 stored, a query for 20 returns 2
	 * and a query for 35 returns 3. The result is an insertion point only when samples were added
	 * in ascending timestamp order; the scan does not check order.
	 */
	public int findPrimaryIndex(long timestamp) {
		for (int i=0; i < this.primaryCount; i++){
			if (this.primaryTimestamps[i] > timestamp){
				return i;
			}
		}
		
		return this.primaryCount;
	}
	
	public int findSecondaryIndex(long timestamp) {
		for (int i=0; i < this.secondaryCount; i++){
			if (this.secondaryTimestamps[i] > timestamp){
				return i;
			}
		}
		
		return this.secondaryCount;
	}
	
	public int findQuaternaryIndex(long timestamp) {
		for (int i=0; i < this.quaternaryCount; i++){
			if (this.quaternaryTimestamps[i] > timestamp){
				return i;
			}
		}
		
		return this.quaternaryCount;
	}
	
	public int findTertiaryIndex(long timestamp) {
		for (int i=0; i < this.tertiaryCount; i++){
			if (this.tertiaryTimestamps[i] > timestamp){
				return i;
			}
		}
		
		return this.tertiaryCount;
	}
	
	/**
	 * Same scan over the quinary timestamps, so it can take up to 1000 iterations when the group
	 * is full.
	 */
	public int findQuinaryIndex(long timestamp) {
		for (int i=0; i < this.quinaryCount; i++){
			if (this.quinaryTimestamps[i] > timestamp){
				return i;
			}
		}
		
		return this.quinaryCount;
	}
	
	/**
	 * Re-arms clearAll by moving state from 1 back to 0.
	 */
	public void resetState(){
		this.state = 0;
	}
	/**
	 * Zeroes all five groups and their counts when state is not already 1, then leaves state at 1
	 * so repeated calls do nothing until resetState runs.
	 */
	public void clearAll(){
		if (this.state != 1){
			this.state = 1;
			// Each loop runs to the group's capacity rather than its count, so slots that were
			// never filled are cleared too.
			for (int i = 0; i < this.primaryCapacity; i++){
				this.primaryTimestamps[i]=0;
				this.primaryValues1[i]=0;
				this.primaryValues2[i]=0;
			
				this.primaryDoubles1[i]=0;
				this.primaryDoubles2[i]=0;
			
				this.primaryValues3[i]=0;
				this.primaryAccuracies[i]=0;
				this.primaryValues4[i]=0;
			}
			for (int i = 0; i < this.secondaryCapacity; i++){
				this.secondaryTimestamps[i]=0;
				this.secondaryValues1[i]=0;
				this.secondaryValues2[i]=0;
			
				this.secondaryDoubles1[i]=0;
				this.secondaryDoubles2[i]=0;
			
				this.secondaryValues3[i]=0;
				this.secondaryAccuracies[i]=0;
				this.secondaryValues4[i]=0;
			}
			for (int i = 0; i < this.quaternaryCapacity; i++){
				this.quaternaryTimestamps[i]=0;
				this.quaternaryValues1[i]=0;
				this.quaternaryValues2[i]=0;
			
				this.quaternaryDoubles1[i]=0;
				this.quaternaryDoubles2[i]=0;
			
				this.quaternaryValues3[i]=0;
				this.quaternaryAccuracies[i]=0;
				this.quaternaryValues4[i]=0;
			}
			for (int i = 0; i < this.tertiaryCapacity; i++){
				this.tertiaryTimestamps[i]=0;
				this.tertiaryValues1[i]=0;
				this.tertiaryValues2[i]=0;
			
				this.tertiaryDoubles1[i]=0;
				this.tertiaryDoubles2[i]=0;
			
				this.tertiaryValues3[i]=0;
				this.tertiaryAccuracies[i]=0;
				this.tertiaryValues4[i]=0;
			}
			for (int i = 0; i < this.quinaryCapacity; i++){
				this.quinaryTimestamps[i]=0;
				this.quinaryValues1[i]=0;
				this.quinaryValues2[i]=0;
				this.quinaryAccuracies[i]=0;
				this.quinarySecondTimestamps[i]=0;
		
				this.quinaryDoubles1[i]=0;
				this.quinaryDoubles2[i]=0;
				this.quinaryDoubles3[i]=0;
				this.quinaryDoubles4[i]=0;
				this.quinaryDoubles5[i]=0;
			}
			// Counts are reset last; once they are 0 every getter returns 0 and every find method
			// returns 0.
			this.primaryCount = 0;
			this.secondaryCount = 0;
			this.tertiaryCount = 0;
			this.quaternaryCount = 0;
			this.quinaryCount = 0;
		}
	}
}
