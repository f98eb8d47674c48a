/*
 * Turns stored counts and durations into percentile ranks by looking them up in reference tables,
 * then mixes those ranks into scores. Five lookups each take one stored value as a percentage of a
 * stored total and place it in a 100-entry table, once in an on table and once in an off table;
 * each Blended method weights the two ranks by weightHigh and weightLow. Two more lookups place
 * time fractions in 101-entry tables. overallScore, combinedScore and weightedScore combine these
 * ranks with weights, so tables, values and weights must all be set before scores are read.
 */
package com.pririvia.co.re.accel;

import java.util.Arrays;

public class ScreenStats {    
	        /**
	         * Fixes every table length when the object is built; the arrays are allocated once
	         * from its initial value, so changing it later would make loop bounds and index checks
	         * disagree with the array lengths.
	         */
	        int binCount = 100;
	        /**
	         * Weights for overallScore: each On and Off field multiplies one of the five blended
	         * ranks in either the low sum or the high sum there. All start at 0, so the weighted
	         * part of overallScore is 0 until they are set.
	         */
	        float weightOnA = 0;
	        float weightOnB = 0;
	        float weightOnC = 0;
	        float weightOnD = 0;
	        float weightOnE = 0;
	        
	        float weightOffA = 0;
	        float weightOffB = 0;
	        float weightOffC = 0;
	        float weightOffD = 0;
	        float weightOffE = 0;

	        /**
	         * Weights for weightedScore, one per blended rank in the order screen on, screen off,
	         * low, high, off.
	         */
	        float weightLowA = 0;
	        float weightLowB = 0;
	        float weightLowC = 0;
	        float weightLowD = 0;
	        float weightLowE = 0;
	        
	        /**
	         * blendRatio is the share of onPercentOfTotal in combinedScore, the rest going to
	         * offPercentOfTotal; mixRatio is the share of combinedScore in overallScore.
	         */
	        float blendRatio = 0;
	        float mixRatio = 0;

	        /**
	         * scaleFactor multiplies the partial-on time in onPercentOfTotal and is set through
	         * setScore; weightLow and weightHigh weight the off-table and on-table ranks in every
	         * Blended method and the two sums in overallScore.
	         */
	        float scaleFactor = 0;
	        float weightLow = 0.5f;
	        float weightHigh = 0.5f;

	        /**
	         * totalScale divides the screen-on, screen-off and high lookups, and a value of 0 or
	         * below makes them return 100 without dividing; valueR is the numerator of
	         * highPercentile.
	         */
	        float totalScale = 0;
	        float valueR = 0;
	        /**
	         * The count setters fill fields with different letters: setOnCountA fills valueNbOnB
	         * for screenOnPercentile, setOnCountB fills valueNbOnC for screenOffPercentile,
	         * setOnCountC fills valueNbOnD for lowPercentile and setOnCountD fills valueNbOnA for
	         * offPercentile. valueNbTotal divides lowPercentile.
	         */
	        long valueNbOnA = 0;
	        long valueNbOnB = 0;
	        long valueNbOnC = 0;
	        long valueNbOnD = 0;
	        long valueNbTotal = 0;

	        /**
	         * valueTotalTimeDuration divides offPercentile, onPercentOfTotal and
	         * offPercentOfTotal; the on time feeds offPercentOfTotal, while the off time plus the
	         * scaled partial time feed onPercentOfTotal.
	         */
	        long valueTimeDurationOn = 0;
	        long valueTimeDurationOff = 0;
	        long valueTimeDurationPartialOn = 0;
	        long valueTotalTimeDuration = 0;

	        /**
	         * One on and one off table per lookup A to E. The lookups treat index 0 as the top of
	         * a table and the last index as the bottom, so a value at or above entry 0 ranks low
	         * and a value at or below the last entry ranks 100.
	         */
	        float[] screenOnHistA = new float[binCount],
	        		screenOffHistA = new float[binCount];

	        float[] screenOnHistB = new float[binCount],
	        		screenOffHistB = new float[binCount];

	        float[] screenOnHistC = new float[binCount],
	        		screenOffHistC = new float[binCount];

	        float[] screenOnHistD = new float[binCount],
	        		screenOffHistD = new float[binCount];

	        float[] screenOnHistE = new float[binCount],
	        		screenOffHistE = new float[binCount];

	        /**
	         * One entry longer than the rank tables, indices 0 to binCount, because the
	         * time-fraction lookups return the bin index itself, from 0 to 100.
	         */
	        float[] durationHist = new float[binCount+1],
	        		timeHist = new float[binCount+1];
	        
	        
	        /**
	         * Zeroes the ten rank tables and every weight and ratio, then restores weightLow and
	         * weightHigh to 0.5; durationHist, timeHist, the counts, durations, totalScale and
	         * valueR keep their values.
	         */
	        public void reset()
	        {
	            Arrays.fill(screenOnHistA, 0, binCount, 0);
	            Arrays.fill(screenOffHistA, 0, binCount, 0);

	            Arrays.fill(screenOnHistB, 0, binCount, 0);
	            Arrays.fill(screenOffHistB, 0, binCount, 0);

	            Arrays.fill(screenOnHistC, 0, binCount, 0);
	            Arrays.fill(screenOffHistC, 0, binCount, 0);

	            Arrays.fill(screenOnHistD, 0, binCount, 0);
	            Arrays.fill(screenOffHistD, 0, binCount, 0);

	            Arrays.fill(screenOnHistE, 0, binCount, 0);
	            Arrays.fill(screenOffHistE, 0, binCount, 0);
	            
	            weightOnA =0;
	            weightOnB = 0;
	            weightOnC = 0;
	            weightOnD = 0;
	            weightOnE = 0;
	                    
	            weightOffA = 0;
	            weightOffB = 0;
	            weightOffC = 0;
	            weightOffD = 0;
	            weightOffE = 0;

	            weightLowA = 0;
	            weightLowB = 0;
	            weightLowC = 0;
	            weightLowD = 0;
	            weightLowE = 0;
	            blendRatio = 0;
	            mixRatio = 0;
	            scaleFactor = 0;
	            
	            weightLow = 0.5f;
	            weightHigh = 0.5f;
	        }
	        
	        public void setOnTime(long val) { this.valueTimeDurationOn = val; }
	        public void setOffTime(long val) { this.valueTimeDurationOff = val; }
	        public void setPartialTime(long val) { this.valueTimeDurationPartialOn = val; }
	        public void setScale(float scale) { this.totalScale = scale; }
	        public void setTotalDuration(long val) { this.valueTotalTimeDuration = val; }
	        public void setValueR(float val) { this.valueR = val; }
	        public void setOnCountD(long val) { this.valueNbOnA = val; }
	        public void setOnCountA(long val) { this.valueNbOnB = val; }
	        public void setOnCountB(long val) { this.valueNbOnC = val; }
	        public void setOnCountC(long val) { this.valueNbOnD = val; }
	        public void setTotalCount(long val) { this.valueNbTotal = val; }

	        //rank of the value in the histogram chosen by testVal (1 = on, else off), 0..100
	        public int screenOnPercentile(int testVal) 
	        {
	            // Looks up valueNbOnB as a percentage of totalScale, in screenOnHistA when testVal
	            // is 1 and in screenOffHistA otherwise. Checked in this order: a value at or above
	            // entry 0 returns the length of the run of entries equal to entry 0; one at or
	            // below entry 99 returns 100; anything else returns one more than the first index
	            // whose entry it reaches. Example with a table falling as 100 minus the index and
	            // a value of 42.5: index 58 (value 42) is the first reached, giving 59.
	            float total = totalScale;
	            float pos = 0;
	            int binIdx = -1;
	            float maxValue = 0;
	            float minValue = 0;
	            if (total > 0) 
	            {
	            	
	            	if(testVal==1)
	            	{
	            		minValue = screenOnHistA[0];
	            		maxValue = screenOnHistA[binCount -1];
	            		// Float division, then times 100: 30 counts over a scale of 120 give 25.
	            		float fracOn = (float)valueNbOnB / total * 100;
	            		
	            		if(fracOn >= minValue)
	            		{
		            		for (int i = 1; i < screenOnHistA.length; i++) 
		            		{
		            			// Finds where the run equal to entry 0 ends: for a value of 150
		            			// against the falling table, entry 1 already differs, so binIdx is
		            			// 0 and the result is 1. If all entries are equal, binIdx stays
		            			// -1.
		            			if(screenOnHistA[i] != screenOnHistA[0])
		            			{
		            				binIdx = i-1;
		            				break;
		            			} 
		            		}
	            		}
	            		else if(fracOn <= maxValue)
	            		{
	            			binIdx = binCount - 1;
	            		}
	            		else
	            		{
		            		// Reached only with a value below entry 0 and above entry 99, so the
		            		// loop always stops by index 99.
		            		for (int i = 0; i < binCount; i++) 
		            		{
		            			if (fracOn >= screenOnHistA[i]) 
		            			{
		            				binIdx = i;
		            				break;
		            			}
		            		}	            			
	            		}
		
	            	} 
	            	else
	            	{
	                	minValue = screenOffHistA[0];
	            		maxValue = screenOffHistA[binCount -1];
	            		
	            		float fracOff = (float)valueNbOnB / total * 100;

	            		if(fracOff >= minValue)
	            		{
		            		for (int i = 1; i < screenOffHistA.length; i++) 
		            		{
		            			if(screenOffHistA[i] != screenOffHistA[0])
		            			{
		            				binIdx = i-1;
		            				break;
		            			} 
		            		}	            			
	            		}else if(fracOff <= maxValue)
	            		{
	            			binIdx = binCount - 1;
	            		}
	            		else
	            		{
		            		for (int i = 0; i < binCount; i++) 
		            		{
		            			if (fracOff >= screenOffHistA[i]) 
		            			{
		            				binIdx = i;
		            				break;
		            			}
		            		}	            			
	            		}

	            	}
	            	
	            	// -1 arises only when every entry equals entry 0 and the value is at or above
	            	// it; that case reports the midpoint 50.
	            	if(binIdx == -1)
	            	{
	            		pos = 50.0f;
	            	}
	            	else
	            	{
	            		pos =  (float)(binIdx +1);
	            	}

	                if (pos < 0) pos = 0f;
	                if (pos > 100) pos = 100f;
	            } else {
	                // A total of 0 or below skips the division and reports 100.
	                pos = 100f;
	            }

	            return Math.round(pos);
	            
	        }

	        /**
	         * Ranks 40 and 60 with the default 0.5 weights give 50. The weights are not
	         * normalised, so weights summing above 1 can push the result past 100.
	         */
	        public int screenOnBlended() 
	        {
	            float pctHi = screenOnPercentile(1);
	            float pctLo = screenOnPercentile(0);

	            return Math.round(pctHi * weightHigh + pctLo * weightLow);          
	        }
	        
	        /**
	         * Math.round widens the int rank to float and back, so this returns
	         * screenOnPercentile(1) unchanged; the other High and Low methods work the same way.
	         */
	        public int screenOnPercentileHigh() {

	            int pctHi = Math.round(screenOnPercentile(1));
	            return pctHi;
	        }
	        public int screenOnPercentileLow() {

	            int pctLo = Math.round(screenOnPercentile(0));
	            return pctLo;
	        }
	        /**
	         * Same three-case lookup as screenOnPercentile, on valueNbOnC as a percentage of
	         * totalScale against screenOnHistB or screenOffHistB.
	         */
	        public int screenOffPercentile(int testVal) 
	        {        	
	        	
	            float total = totalScale;
	            float pos = 0;
	            int binIdx = -1;
	            float maxValue = 0;
	            float minValue = 0;
	            if (total > 0) {

	            	
                if(testVal==1)
                {
                	minValue = screenOnHistB[0];
                	maxValue = screenOnHistB[binCount -1];
                	float fracOn = (float)valueNbOnC / total * 100;
                	
                	if(fracOn >= minValue)
                	{
                		for (int i = 1; i < screenOnHistB.length; i++) 
                		{
                			if(screenOnHistB[i] != screenOnHistB[0])
                			{
                				binIdx = i-1;
                				break;
                			}                			
                		}
                	} else if(fracOn <= maxValue)
                	{
                		binIdx = binCount - 1;
                	}
                	else
                	{
                		for (int i = 0; i < binCount; i++) {
                			if (fracOn >= screenOnHistB[i]) {
                				binIdx = i;
                				break;
                			}

                		}                		
                	}


                }
                else
                {
                	minValue = screenOffHistB[0];
                	maxValue = screenOffHistB[binCount -1];
                	
                	float fracOff = (float)valueNbOnC / total * 100;
                	
                	if(fracOff >= minValue)
                	{
                		for (int i = 1; i < screenOffHistB.length; i++) 
                		{
                			if(screenOffHistB[i] != screenOffHistB[0])
                			{
                				binIdx = i-1;
                				break;
                			} 
                		}

                		
                	}else if(fracOff <= maxValue)
                	{
                		binIdx = binCount - 1;
                	}
                	else
                	{
                		for (int i = 0; i < binCount; i++) {
                			if (fracOff >= screenOffHistB[i]) {
                				binIdx = i;
                				break;
                			}

                		}
                		
                	}
                }
                
            	if(binIdx == -1)
            	{
            		pos = 50.0f;
            	}
            	else
            	{
            		pos =  (float)(binIdx +1);
            	}
	                
	                if (pos < 0) pos = 0f;
	                if (pos > 100) pos = 100f;
	            } else {
	                pos = 100f;
	            }

	            return Math.round(pos);
	        }
	       
	        public int screenOffBlended() 
	        {
	            float pctHi = screenOffPercentile(1);
	            float pctLo = screenOffPercentile(0);

	            return Math.round(pctHi * weightHigh + pctLo * weightLow);          
	        }
	        
	        public int screenOffPercentileHigh() {

	            int pctHi = Math.round(screenOffPercentile(1));
	            return pctHi;
	        }
	        public int screenOffPercentileLow() {

	            int pctLo = Math.round(screenOffPercentile(0));
	            return pctLo;
	        }
	        /**
	         * Same lookup on valueNbOnD as a percentage of valueNbTotal against screenOnHistC or
	         * screenOffHistC; a valueNbTotal of 0 or below returns 100.
	         */
	        public int lowPercentile(int testVal) {
	            float total = (float) valueNbTotal;
	            float pos = 0;
	            int binIdx = -1;
	            float maxValue = 0;
	            float minValue = 0;
	            if (total > 0) {

	            	
                if(testVal==1)
                {
                	minValue = screenOnHistC[0];
                	maxValue = screenOnHistC[binCount -1];
                	// Multiplies before dividing: 15 counts out of 60 give 25.
                	float fracOn = (float)valueNbOnD*100 / (float)total;
                	
                	if(fracOn >= minValue)
                	{
                		for (int i = 1; i < screenOnHistC.length; i++) 
                		{
                			if(screenOnHistC[i] != screenOnHistC[0])
                			{
                				binIdx = i-1;
                				break;
                			} 
                		}

                		
                	} else if(fracOn <= maxValue)
                	{
                		binIdx = binCount - 1;
                	}
                	else
                	{
                		for (int i = 0; i < binCount; i++) {
                			if (fracOn >= screenOnHistC[i]) {
                				binIdx = i;
                				break;
                			}

                		}
                		
                	}


                }
                else
                {
                	minValue = screenOffHistC[0];
                	maxValue = screenOffHistC[binCount -1];
                	
                	float fracOff = (float)valueNbOnD*100 / (float)total;
                	
                	if(fracOff >= minValue)
                	{
                		for (int i = 1; i < screenOffHistC.length; i++) 
                		{
                			if(screenOffHistC[i] != screenOffHistC[0])
                			{
                				binIdx = i-1;
                				break;
                			} 
                		}
                	}else if(fracOff <= maxValue)
                	{
                		binIdx = binCount - 1;
                	}
                	else
                	{
                		for (int i = 0; i < binCount; i++) {
                			if (fracOff >= screenOffHistC[i]) {
                				binIdx = i;
                				break;
                			}

                		}
                		
                	}
                	
                }
                
            	if(binIdx == -1)
            	{
            		pos = 50.0f;
            	}
            	else
            	{
            		pos =  (float)(binIdx +1);
            	}

	                
	                if (pos < 0) pos = 0f;
	                if (pos > 100) pos = 100f;
	            } else {
	                pos = 100f;
	            }

	            return Math.round(pos);           
	        }

	        public int lowBlended() 
	        {
	            float pctHi = lowPercentile(1);
	            float pctLo = lowPercentile(0);

	            return Math.round(pctHi * weightHigh + pctLo * weightLow);          
	        }

	        public int lowPercentileHigh() {

	            int pctHi = Math.round(lowPercentile(1));
	            return pctHi;
	        }

	        public int lowPercentileLow() {

	            int pctLo = Math.round(lowPercentile(0));
	            return pctLo;
	        }
	        /**
	         * Same lookup on valueR as a percentage of totalScale against screenOnHistD or
	         * screenOffHistD.
	         */
	        public int highPercentile(int testVal) {



	            float total = totalScale;
	            float pos = 0;
	            int binIdx = -1;
	            float maxValue = 0;
	            float minValue = 0;
	            if (total > 0) {

	            	
                if(testVal==1)
                {
                	minValue = screenOnHistD[0];
                	maxValue = screenOnHistD[binCount -1];
                	float fracOn = valueR*100 / total;
                	
                	if(fracOn >= minValue)
                	{
                		for (int i = 1; i < screenOnHistD.length; i++) 
                		{
                			if(screenOnHistD[i] != screenOnHistD[0])
                			{
                				binIdx = i-1;
                				break;
                			}                			
                		}
                	} else if(fracOn <= maxValue)
                	{
                		binIdx = binCount - 1;
                	}
                	else
                	{
                		for (int i = 0; i < binCount; i++) {
                			if (fracOn >= screenOnHistD[i]) {
                				binIdx = i;
                				break;
                			}

                		}                		
                	}


                }
                else
                {
                	minValue = screenOffHistD[0];
                	maxValue = screenOffHistD[binCount -1];
                	
                	float fracOff = valueR*100 / total;
                	
                	if(fracOff >= minValue)
                	{
                		for (int i = 1; i < screenOffHistD.length; i++) 
                		{
                			if(screenOffHistD[i] != screenOffHistD[0])
                			{
                				binIdx = i-1;
                				break;
                			} 
                		}

                		
                	}else if(fracOff <= maxValue)
                	{
                		binIdx = binCount - 1;
                	}
                	else
                	{
                		for (int i = 0; i < binCount; i++) {
                			if (fracOff >= screenOffHistD[i]) {
                				binIdx = i;
                				break;
                			}

                		}
                		
                	}
                }
                
            	if(binIdx == -1)
            	{
            		pos = 50.0f;
            	}
            	else
            	{
            		pos =  (float)(binIdx +1);
            	}
	                
	                if (pos < 0) pos = 0f;
	                if (pos > 100) pos = 100f;
	            } else {
	                pos = 100f;
	            }

	            return Math.round(pos);
	        }
	        
	        public int highBlended() 
	        {
	            float pctHi = highPercentile(1);
	            float pctLo = highPercentile(0);

	            return Math.round(pctHi * weightHigh + pctLo * weightLow);          
	        }
	        
	        public int highPercentileHigh() {

	            int pctHi = Math.round(highPercentile(1));
	            return pctHi;
	        }
	        public int highPercentileLow() {

	            int pctLo = Math.round(highPercentile(0));
	            return pctLo;
	        }
	        /**
	         * Same lookup on valueNbOnA as a percentage of valueTotalTimeDuration against
	         * screenOnHistE or screenOffHistE; a total of 0 or below returns 100.
	         */
	        public int offPercentile(int testVal) 
	        {


	            float total = (float) valueTotalTimeDuration;
	            float pos = 0;
	            int binIdx = -1;
	            float maxValue = 0;
	            float minValue = 0;
	            if (total > 0) 
	            {

	            	if(testVal==1)
	            	{
	            		minValue = screenOnHistE[0];
	            		maxValue = screenOnHistE[binCount -1];
	            		float fracOn = (float)valueNbOnA*100 / (float)total;
	            		
	            		if(fracOn >= minValue)
	            		{
		            		for (int i = 1; i < screenOnHistE.length; i++) 
		            		{
		            			if(screenOnHistE[i] != screenOnHistE[0])
		            			{
		            				binIdx = i-1;
		            				break;
		            			}                			
		            		}
	            		} else if(fracOn <= maxValue)
	            		{
	            			binIdx = binCount - 1;
	            		}
	            		else
	            		{
		            		for (int i = 0; i < binCount; i++) 
		            		{
		            			if (fracOn >= screenOnHistE[i]) 
		            			{
		            				binIdx = i;
		            				break;
		            			}
		
		            		}                		
	            		}
	
	
	            	}
	            	else
	            	{
	                	minValue = screenOffHistE[0];
	            		maxValue = screenOffHistE[binCount -1];
	            		
	            		float fracOff = (float)valueNbOnA * 100 / (float)total;
	            		
	            		if(fracOff >= minValue)
	            		{
		            		for (int i = 1; i < screenOnHistE.length; i++) 
		            		{
		            			if(screenOffHistE[i] != screenOffHistE[0])
		            			{
		            				binIdx = i-1;
		            				break;
		            			} 
		            		}

		            		
		            	}else if(fracOff <= maxValue)
		            	{
		            		binIdx = binCount - 1;
		            	}
		            	else
		            	{
		            		for (int i = 0; i < 100; i++) {
		            			if (fracOff >= screenOffHistE[i]) {
		            				binIdx = i;
		            				break;
		            			}

		            		}                		
		            	}

	            	}

            		if(binIdx == -1)
            		{
            			pos = 50.0f;
            		}
            		else
            		{
            			pos =  (float)(binIdx +1);
            		}
	
	            	if (pos < 0) pos = 0f;
	            	if (pos > 100) pos = 100f;
	            } 
	            else 
	            {
	                pos = 100f;
	            }

	            return Math.round(pos);
	            
	        }

	        public int offBlended() 
	        {
	            float pctHi = offPercentile(1);
	            float pctLo = offPercentile(0);

	            return Math.round(pctHi * weightHigh + pctLo * weightLow);          
	        }

	        public int offPercentileHigh() {

	            int pctHi = Math.round(offPercentile(1));
	            return pctHi;
	        }

	        public int offPercentileLow() {

	            int pctLo = Math.round(offPercentile(0));
	            return pctLo;
	        }

	        
	 
	        /**
	         * offPercentOfTotal is weighted by 1 minus blendRatio and onPercentOfTotal by
	         * blendRatio: ranks 80 and 40 with blendRatio 0.25 give 60 + 10 = 70. With blendRatio
	         * at its starting 0 this equals offPercentOfTotal.
	         */
	        public int combinedScore() 
	        {

	        	float offPct = offPercentOfTotal();
	        	float onPct = onPercentOfTotal();
	        	
	        	offPct = offPct * (1-blendRatio);
	        	onPct = onPct * blendRatio;
	        	float result = (offPct + onPct);	        	
	        	
	            return Math.round(result);
	        }
	        
	        
	        /**
	         * Computes each of the five blended ranks once, forms a low sum and a high sum with
	         * separate weights per rank, weights those by weightLow and weightHigh, then mixes in
	         * combinedScore by mixRatio.
	         */
	        public int overallScore() 
	        {
	        	float screenOn = screenOnBlended();
	        	float screenOff = screenOffBlended();
	        	float low = lowBlended();
	        	float high = highBlended();
	        	float off = offBlended();
	        	
	            float lowVal = 0;

	            lowVal = 
	            weightOnA * screenOn + 
	            weightOnC * screenOff + 
	            weightOnE * low + 
	            weightOffB * high + 
	            weightOffD * off;
	            
	            float highVal = 0;

	            highVal = 
	            		screenOn * weightOnB + 
	            		screenOff * weightOnD + 
	            		weightOffA * low + 
	            		weightOffC * high + 
		            	weightOffE * off ;

	            // Example: low sum 40 and high sum 60 with the default 0.5 weights give 50; with
	            // combinedScore 70 and mixRatio 0.2 the mix below is 50 × 0.8 + 70 × 0.2 = 54.
	            float result =  lowVal * weightLow + highVal * weightHigh;
	            
	            float percentileScore = combinedScore();
	            
	            //now calculate percentile mixing level
	            float mixLow  = result * (1 - mixRatio);
	            float mixHigh = percentileScore * mixRatio;
	            
	            result = (mixLow + mixHigh);
	            
	            
	            // Each weight is capped at 1 but their sums are not, so results outside 0 to 100
	            // are clamped here.
	            if (result < 0) result = 0f;

	            if (result > 100) result = 100f;
	            return Math.round(result);
	        }
	        

	        /**
	         * Places off time plus partial-on time scaled by scaleFactor, as a fraction of
	         * valueTotalTimeDuration, in durationHist. A fraction of 1 or more returns the last
	         * index of the run equal to entry 0, one of 0 or less returns 100, and anything
	         * between takes the nearer of the first reached entry and the one before it.
	         */
	        public int onPercentOfTotal() {
	            float pos = 0;
	            // Float division: 3,000 ms off plus 1,000 ms partial at scaleFactor 0.5 over
	            // 10,000 ms gives 0.35. A total of 0 gives infinity, handled as 1 or more, or NaN
	            // when the numerator is also 0, which fails every test and ends at 50.
	            float fracDuration = (float) ((valueTimeDurationOff + (valueTimeDurationPartialOn * scaleFactor)) / valueTotalTimeDuration);
	            int binIdx = -1;
	            if (fracDuration >= 1.0f) 
	            {
	            	for (int i = 1; i < durationHist.length; i++) 
	            	{
	            		if(durationHist[i] != durationHist[0])
	            		{
	            			binIdx = i-1;
	            			break;
	            		}

	            	}
	            } 
	            else if (fracDuration <= 0) 
	            {
	                binIdx = binCount;
	            } 
	            else 
	            {
	                // Example with durationHist falling as 1 minus index/100 and a fraction of
	                // 0.423: index 58 (0.42) is reached first, 0.003 away against 0.007 for index
	                // 57, so the result is 58. Ties keep i, and if no entry is reached the result
	                // is 50.
	                for (int i = 1; i < binCount + 1; i++) 
	                {
	                    if (fracDuration >= durationHist[i]) 
	                    {
	                        binIdx = i;
	                        if (binIdx > 0) 
	                        {                        
	                            //pick the nearer of the two neighbouring bins
	                            float dist0 = (float) fracDuration - (float) durationHist[i];
	                            float dist1 = (float) durationHist[i - 1] - (float) fracDuration;
	                            if (dist0 <= dist1) 
	                            {
	                                binIdx = i;
	                            } 
	                            else
	                            {
	                                binIdx = i - 1;
	                            }
	                        }
	                        break;
	                    }
	                }
	            }
	            
            	if(binIdx == -1)
            	{
            		pos = 50.0f;
            	}
            	else
            	{
            		// The bin index is returned without adding 1, unlike the rank lookups, so
            		// results run from 0 to 100.
            		pos =  (float)(binIdx +0);
            	}
                
                if (pos < 0) pos = 0f;
                if (pos > 100) pos = 100f;
          
	            return Math.round(pos);
	        }
	        

	        /**
	         * Same lookup as onPercentOfTotal for valueTimeDurationOn as a fraction of
	         * valueTotalTimeDuration, against timeHist and with no scaling.
	         */
	        public int offPercentOfTotal() {
	            float pos = 0;
	            float fracTime = (float) valueTimeDurationOn / (float) valueTotalTimeDuration;
	            int binIdx = -1;
	            if (fracTime >= 1.0f) 
	            {
	            	for (int i = 1; i < timeHist.length; i++) 
	            	{
	            		if(timeHist[i] != timeHist[0])
	            		{
	            			binIdx = i-1;
	            			break;
	            		}

	            	}
	            } 
	            else if (fracTime <= 0) 
	            {
	                binIdx = binCount;
	            } 
	            else 
	            {
	                for (int i = 1; i < binCount + 1; i++) 
	                {
	                    if (fracTime >= timeHist[i]) 
	                    {
	                        binIdx = i;
	                        if (binIdx > 0) {

	                            //pick the nearer of the two neighbouring bins
	                            float dist0 = (float) fracTime - (float) timeHist[i];
	                            float dist1 = (float) timeHist[i - 1] - (float) fracTime;

	                            if (dist0 <= dist1) 
	                            {
	                                binIdx = i;
	                            } 
	                            else
	                            {
	                                binIdx = i - 1;
	                            }
	                        }
	                        break;
	                    }
	                }
	            }
	            
            	if(binIdx == -1)
            	{
            		pos = 50.0f;
            	}
            	else
            	{
            		pos =  (float)(binIdx +0);
            	}
                
                if (pos < 0) pos = 0f;
                if (pos > 100) pos = 100f;
	            return Math.round(pos);
	        }
	      

	        /**
	         * Stores scaleFactor for onPercentOfTotal; values outside 0 to 100 are ignored and the
	         * previous value stays.
	         */
	        public void setScore(float val) 
	        {
	            if (val >= 0 && val <= 100) 
	            {
	                scaleFactor = val;
	            }
	        } 
	        

	        /**
	         * Sums the five blended ranks times weightLowA to weightLowE and clamps to 0 to 100:
	         * every rank 60 with each weight 0.2 gives 60, and weights at their reset value 0 give
	         * 0.
	         */
	        public int weightedScore() 
	        {     	

	        	
	        	float screenOn = screenOnBlended();
	        	float screenOff = screenOffBlended();
	        	float low = lowBlended();
	        	float high = highBlended();
	        	float off = offBlended();
	        	

	        	
	            float result = 
	            screenOn * weightLowA + 
	            screenOff * weightLowB + 
	            weightLowC * low + 
	            weightLowD * high + 
	            weightLowE * off;
	 
	            if (result < 0) result = 0f;
	            if (result > 100) result = 100f;
	            return Math.round(result);
	        }

	        /**
	         * Every weight and ratio setter accepts only 0 to 1 inclusive and keeps the old value
	         * otherwise, so 1.5 or NaN changes nothing.
	         */
	        public void setWeightHigh(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	                weightHigh = val;
	            }
	        } 

	        public void setWeightLow(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightLow = val;
	            }
	        } 

	        public void setWeightOnA(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightOnA = val;
	            }
	        } 

	        public void setWeightOnB(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightOnB = val;
	            }
	        } 

	        public void setWeightOnC(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightOnC = val;
	            }
	        } 

	        public void setWeightOnD(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightOnD = val;
	            }

	        } 

	        public void setWeightOnE(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightOnE = val;
	            }
	        } 
	 

	        public void setWeightOffA(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightOffA = val;
	            }
	        } 			


	        public void setWeightOffB(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightOffB = val;
	            }
	        } 


	        public void setWeightOffC(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightOffC = val;
	            }
	        } 


	        public void setWeightOffD(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightOffD = val;
	            }

	        } 


	        public void setWeightOffE(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightOffE = val;
	            }
	        } 

	        public void setWeightLowA(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightLowA = val;
	            }
	        } 

	        public void setBlendRatio(float val)
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	blendRatio = val; 
	            }
	        } 

	        public void setMixRatio(float val)
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	mixRatio = val; 
	            }
	        } 

	        public void setWeightLowB(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightLowB = val;
	            }
	        } 

	        public void setWeightLowC(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightLowC = val;
	            }
	        } 


	        public void setWeightLowD(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightLowD = val;
	            }

	        } 


	        public void setWeightLowE(float val) 
	        {
	            if (val >= 0 && val <= 1) 
	            {
	            	weightLowE = val;
	            }
	        } 
	 

	        /**
	         * Table setters ignore an out-of-range index; the rank tables take 0 to binCount - 1.
	         */
	        public void setScreenOnHistA(int idx, float val) {
	            if (idx >= 0 && idx <= binCount-1) {
	                screenOnHistA[idx] = val;
	            }
	        }
	        /**
	         * timeHist and durationHist take indices 0 to binCount, one more than the rank tables.
	         */
	        public void setTimeHist(int idx, float val) 
	        {
	            if (idx >= 0 && idx <= binCount) 
	            {
	                timeHist[idx] = val;
	            }
	        }
	          	


	        public void setDurationHist(int idx, float val) {
	            if (idx >= 0 && idx <= binCount) {
	                durationHist[idx] = val;
	            }
	        }

	        public void setScreenOffHistA(int idx, float val) {
	            if (idx >= 0 && idx <= binCount-1) {
	                screenOffHistA[idx] = val;
	            }
	        }


	        public void setScreenOnHistB(int idx, float val) {
	            if (idx >= 0 && idx <= binCount-1) {
	                screenOnHistB[idx] = val;
	            }
	        }

	        public void setScreenOffHistB(int idx, float val) {
	            if (idx >= 0 && idx <= binCount-1) {
	                screenOffHistB[idx] = val;
	            }

	        }

	        public void setScreenOnHistC(int idx, float val) {
	            if (idx >= 0 && idx <= binCount-1) {
	                screenOnHistC[idx] = val;
	            }
	        }

	        public void setScreenOffHistC(int idx, float val) {
	            if (idx >= 0 && idx <= binCount-1) {
	                screenOffHistC[idx] = val;
	            }

	        }

	        public void setScreenOnHistD(int idx, float val) {
	            if (idx >= 0 && idx <= binCount-1) {
	                screenOnHistD[idx] = val;
	            }
	        }

	        public void setScreenOffHistD(int idx, float val) {
	            if (idx >= 0 && idx <= binCount-1) {
	                screenOffHistD[idx] = val;
	            }

	        }

	        public void setScreenOnHistE(int idx, float val) {
	            if (idx >= 0 && idx <= binCount-1) {
	                screenOnHistE[idx] = val;
	            }
	        }

	        public void setScreenOffHistE(int idx, float val) {
	            if (idx >= 0 && idx <= binCount-1) {
	                screenOffHistE[idx] = val;
	            }
	        }      
	}
