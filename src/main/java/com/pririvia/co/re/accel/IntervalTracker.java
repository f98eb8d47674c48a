/*
 * Records screen-on periods as parallel start and end times built from an ordered stream of on/off
 * samples. addSample opens an interval in the slot at intervalCount when the screen turns on, with
 * start equal to end, and closes it on the next off sample, which also advances intervalCount.
 * Samples must lie between 0 and maxTimestamp and must never go backwards. trimBefore cuts the
 * list at a cutoff and sets debugLevel to 1, which makes addSample ignore every later sample until
 * setDebugLevel is given another value.
 */
package com.pririvia.co.re.accel;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class IntervalTracker 
{

    double offsetMillis = 0;  //Time Offset 
    /**
     * Added to the sample time by formatDateTime and to the raw number in
     * describeInvalidTimestamp; formatTime ignores it, and the long cast drops any fraction.
     */
    double zoneOffset = 0;  //Time Offset    

    /**
     * Slots below intervalCount hold closed intervals; the slot at intervalCount holds an open
     * interval while its start and end are equal and positive.
     */
    long[] startTimes,
           endTimes;

    /**
     * updating is 1 only while addSample runs, so a nested call returns at once; trackingState
     * lets reset clear state only on its first successful call.
     */
    int debugLevel = 0,
        updating = 0,
        maxIntervals = 500,
        trackingState = 0;  // 0 = not reset yet, 1 = reset done
    /**
     * lastTimestamp is the lower bound for the next sample; intervalCount counts closed intervals
     * only, so an open one is not reported. 90,000,000 ms is 25 hours.
     */
    long lastTimestamp = 0,
         intervalCount = 0,
         maxTimestamp = 90000000L; //in millis, limit just over 1 day


    /**
     * When 1, trimBefore prints the interval list and addSample builds a message for each rejected
     * sample.
     */
    int logEnabled = 1;

    public void setOffsetMillis(double offset)
    {
    	this.offsetMillis = offset;
    }
    
    public void setZoneOffset(double offset)
    {
    	this.zoneOffset = offset;
    }
    
    /**
     * Returns an empty string for times of 0 or below; otherwise renders the shifted time in a
     * fixed GMT+2 zone, so the host's default zone has no effect.
     */
    public String formatDateTime(long dateTimeMilliSeconds)
    {
        String dateStr = "";
        
        if(dateTimeMilliSeconds > 0)
        {
            dateStr = "Inavlid";
        	try
        	{
        		long zoneTimeValue = (long)this.zoneOffset + dateTimeMilliSeconds;
        	
	            Date date = new Date(zoneTimeValue);
	            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	            format.setTimeZone(TimeZone.getTimeZone("GMT+2"));
	            
	            dateStr = format.format(date);
        	}
        	catch(Exception ex)
        	{
        	}
                
        }

        return dateStr;
        
    }
    
    
    
    /**
     * Prints only the time of day in fixed GMT+2 without zoneOffset; for example 3,600,000 ms is
     * 01:00 UTC and prints as 03:00:00.
     */
    public String formatTime(long timeMilliSeconds)
    {
        String timeStr = "";
        
        if(timeMilliSeconds > 0)
        {
        	timeStr = "Inavlid";
	        try
	        {
	        	
	            Date date = new Date(timeMilliSeconds);
	            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
	            format.setTimeZone(TimeZone.getTimeZone("GMT+2"));
	            
	            timeStr = format.format(date);       
		        
	        }
	        catch(Exception ex)
	        {
	        }
        }

        return timeStr;
        
    }
    
    
    public int getIntervalCount()
    {
    	return (int) this.intervalCount;
    	
    }
    
    /**
     * Returns 0 for any index outside the closed intervals, including the open slot at
     * intervalCount.
     */
    public long getStartTime(int idx)
    {
    	long time = 0;
    	
    	if(idx >=0 && idx < intervalCount)
    		time = this.startTimes[idx];
    	
    	return time;
    }

    public long getEndTime(int idx)
    {
    	long time = 0;
    	
    	if(idx >=0 && idx < intervalCount)
    		time = this.endTimes[idx];
    	
    	return time;
    }
    
      	
    /**
     * Sized once from maxIntervals, so changing that field later does not resize the arrays.
     */
    public IntervalTracker()
    {
     	this.startTimes = new long[this.maxIntervals];
        this.endTimes = new long[this.maxIntervals];
    }

    /**
     * After the first run sets trackingState to 1, later calls return at once, so the call inside
     * addSample clears nothing after the first sample; if clearing throws, trackingState returns
     * to 0 and the next call retries.
     */
    public void reset()
    {
        if (trackingState == 1) return;

        try
        {
            this.debugLevel = 0;
            this.updating = 0;
            this.lastTimestamp = 0;
            this.intervalCount = 0;

            Arrays.fill(this.startTimes, 0, maxIntervals-1, 0);
            Arrays.fill(this.endTimes, 0, maxIntervals-1, 0);
            trackingState = 1;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            trackingState = 0;
        }


    }
    
   
    //debugLevel 1 = interval logging on and no new samples accepted
    public void setDebugLevel(int level)
    {
    	this.debugLevel = level;
    }

    /**
     * Drops intervals lying wholly at or after cutoffTime and shortens one that spans it to end
     * there. Accepted samples never go backwards, so intervals are in time order and the dropped
     * ones sit at the tail, which is why lowering the count is enough. Example: (10,20), (30,50),
     * (60,70) with cutoff 40 becomes (10,20), (30,40) and the count goes from 3 to 2.
     */
    public void trimBefore(long cutoffTime)
    {
    	// With debugLevel forced to 1, both log loops run whenever logEnabled is 1, and addSample
    	// is blocked from here on.
    	setDebugLevel(1);
    	
        if(this.logEnabled == 1 )
        {    
            if(this.debugLevel == 1)
            {
                for(int i=0; i < this.intervalCount; i++)
                {               	
		            		
		            long startVal = this.startTimes[i];
		            long endVal = this.endTimes[i];
		        	String text = "!!!!!!!!!!!!!!!!!!!!!!!!!!!!SCREEN_Intervals PreCut: !!!!![" + i  + "] nDur: " + (int) ((endVal-startVal) / 1000.0f) + " sec Displacement: " + (int) ((startVal) / 1000.0f) + " sec"  ;
					System.out.println(text);
                }
            }
        }
    	
        long newCount = this.intervalCount;
    	
        for( int i=0; i < this.intervalCount; i++)
        {
            long startVal = this.startTimes[i];
            long endVal = this.endTimes[i];

        	//total overlap
            if( startVal >= cutoffTime && 
        	endVal >= cutoffTime)
            {
                //discard because in reset interval
                newCount--;   
            }
        	//partial overlap
            else if( startVal < cutoffTime && 
            	endVal >=cutoffTime )
            {
            	//for this case we must set the end time to the current reset time
            	this.endTimes[i] = cutoffTime;
            }
        	
        }

        //attempt to close off last interval in list if it is missing an end
        if(newCount >= 0 && newCount < this.maxIntervals)
        {
            // The slot just past the kept intervals is closed at cutoffTime and counted if it
            // holds an open interval that began before the cutoff: count 2 with an open (35,35)
            // and cutoff 40 gives (35,40) and count 3. After discards this slot is a dropped
            // interval starting at or after the cutoff, so nothing changes.
            long startVal = this.startTimes[(int)newCount];	
            long endVal = this.endTimes[(int)newCount];
            
        	if(startVal == endVal && startVal > 0 && startVal < cutoffTime)
        	{
        		//no end value yet so set current cutoff as new end time
        		this.endTimes[(int)newCount] = cutoffTime;
        		newCount++;
        	}
        	
        }
          
        this.intervalCount = newCount;
        
        if(this.logEnabled == 1 )
        {
            if(this.debugLevel == 1)
            {
                for(int i=0; i < this.intervalCount; i++)
                {              	
		            long startVal = this.startTimes[i];
		            long endVal = this.endTimes[i];
		            
		        	String text = "!!!!!!!!!!!!!!!!!!!!!!!!!!!!SCREEN_Intervals PostCut: !!!!![" + i  + "] nDur: " + (int) ((endVal-startVal) / 1000.0f) + " sec Displacement: " + (int) ((startVal) / 1000.0f) + " sec"  ;
					System.out.println(text);
                }
            }
        }




    }

    /**
     * nbIsScreenOn 1 opens an interval and any other value closes the open one; a sample is
     * dropped while debugLevel is 1 or another call is running, and when its time is out of range
     * or earlier than the last accepted one.
     */
    public void addSample(long timeMillis, int nbIsScreenOn)
    {

        try
        {
        	long maxSafeTimeinMillis = this.maxTimestamp;
        	
        	//debugLevel 1 == no interval updates permitted
            if(this.debugLevel == 1)
            	return;
        	
            if(this.updating > 0)
            	return;
                        
            this.updating = 1;

            reset();
            
            //check for invalid timestamp range
            if( timeMillis < 0 || 
            	timeMillis > maxSafeTimeinMillis || 
            	timeMillis < this.lastTimestamp)
            {
            	if(this.logEnabled == 1)
            		describeInvalidTimestamp(timeMillis, nbIsScreenOn);
            	
            	this.updating = 0;
            	return;
            }
            


        	// When every slot is used the sample changes no interval but still becomes
        	// lastTimestamp below.
        	int idx = (int) this.intervalCount;
        	
        	//dont write past end of array
        	if(idx > this.maxIntervals - 1)
        	{
        		//do nothing for now        		
        	}
        	else
        	{

            	//screen on: open a new interval with equal start and end times
        		if(nbIsScreenOn == 1)
        		{
        			// A second on sample before an off sample overwrites this slot, restarting the
        			// open interval at the newer time.
        			this.startTimes[idx] = timeMillis;
        			this.endTimes[idx] = timeMillis;
        		}
        		//handle screen off event case
        		else
        		{
        			// An off sample with no open interval in this slot changes only lastTimestamp.
        			long startVal = this.startTimes[idx]; 
        			long endVal = this.endTimes[idx];
        			
        			//case where we need to update endtime when screen is off and we are in a SCREEN_Intervals because start time exists
        			if(startVal == endVal && startVal > 0)
        			{
        				this.endTimes[idx] = timeMillis;
        				
        				this.intervalCount++;
        			}
        		}
        		
        	}
            


            // Set even when no interval changed, so every later sample must not be earlier than
            // this one.
            this.lastTimestamp = timeMillis;


            this.updating = 0;


        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            this.updating = 0;
        }
        finally
        {
            this.updating = 0;
        }
    }

    void logMessage(String title, String body)
    {
    }
    
    /**
     * Repeats addSample's range and ordering checks and returns an empty string for an acceptable
     * time; any exception yields a fixed fallback text.
     */
    public String describeInvalidTimestamp(long timestampMillis, int nbIsScreenOn)
    {
    	String errorMessage = "";
    	

        try
        {
        	boolean isValid = true;
            String invalidReason = "";
        	long maxSafeTimeinMillis = this.maxTimestamp;
        	
        	if( timestampMillis < 0 || 
            	timestampMillis > maxSafeTimeinMillis )
            	{ 
        		isValid = false;
				invalidReason = " timestamp out of range: " + formatTime(timestampMillis) + " (" + timestampMillis + ")";
				
            	}
        	else if( timestampMillis < this.lastTimestamp)
            {
            	isValid = false;
            	if(this.lastTimestamp > 0)	
            		invalidReason = " this timestamp is before previous :  this: " + formatTime(timestampMillis) + " (" + timestampMillis + ")"  + " prev: " + formatTime(this.lastTimestamp) + " (" + this.lastTimestamp + ")"; 
            	else
            		invalidReason = " this timestamp is before previous :  this: " + formatTime(timestampMillis) + " (" + timestampMillis + ")"  + " prev: == 0)"; 
           
            }
        	
        	if(isValid == false)
        	{
        		String timeDate = formatDateTime(timestampMillis);
        		// Includes zoneOffset so the raw figure matches the time shown by formatDateTime.
        		String timeRaw = "" + (timestampMillis + (long) this.zoneOffset);
               
        		errorMessage = timeDate + " (" + timeRaw + ")" + invalidReason + "nbIsScreenOn: " + nbIsScreenOn;
        		logMessage("invalid int ScreenStatus sample", errorMessage);
        	}
        
        }
        catch(Exception ex)
        {
         	errorMessage = "Invalid = NA???";
        }

        return errorMessage;
    }    
    
    
    
}
