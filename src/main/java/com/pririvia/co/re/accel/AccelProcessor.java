package com.pririvia.co.re.accel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

//    Takes in accelerometer samples and collects time intervals in which the
//    mean acceleration vector (over about 1 sec) changes its direction.
public class AccelProcessor 
{							

	double  startOffset=0;     //  not used by the calculations
	double  timeOffset=0;      //  added to timestamps when they are shown as local time

	long  maxTimestamp=90000000;
	int   running=0;
	int   mode=0;           // modes:  0:input mode , 1: out mode (samples are ignored)
	int   firstSample=1;
	int   inProgress=0;
	int   writeIndex=0;
	int   sampleIndex=0;
	long  lastTimestamp=0;	
	long  windowStart=0;
	long  windowCount=0;
	long  windowDuration=0;
	
	// sample buffers and event intervals		
	int    bufferSize=2048;
	int    intervalCapacity=200;
	float  sumX=0,sumY=0,sumZ=0;
	float  meanX=0,meanY=0,meanZ=0;
	int    windowFull=0;	 
	float  [] xBuf=new float[bufferSize];
	float  [] yBuf=new float[bufferSize];
	float  [] zBuf=new float[bufferSize];
    long   [] timeBuf=new long[bufferSize];
	long   [] durBuf=new long[bufferSize];
	float  [] meanXBuf=new float[bufferSize];
	float  [] meanYBuf=new float[bufferSize];
	float  [] meanZBuf=new float[bufferSize];
	long intervalCount=0;
	long [] intervalStarts=new long[intervalCapacity];
	long [] intervalEnds=new long[intervalCapacity];
	long [] intervalSamples=new long[intervalCapacity];
	int debug=1;
	float angleThreshold=0.04f;
	long intervalLength=30000;
	
	
	public void   setStartOffset(double value) { startOffset=value;   }         
	public void   setTimeOffset (double value) { timeOffset=value;   }
	
	public double adjustTime(long time)        //  this  will change any time to time  + ofset
	{
				
		return ((time) + timeOffset); 
		
		
	}
	
	public  String formatDateTime(long currentTime) {
		
		  String  humanTime="";
      
		
	    if(currentTime>0)
	    {
	    	
		  humanTime="Inavlid";
		  try {  
			  
			   long shownTime=currentTime + (long) timeOffset;
		       Date d = new Date(shownTime);
		       
		       SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		       df2.setTimeZone(TimeZone.getTimeZone("GMT+2"));		       
		       
		       humanTime=df2.format(d); 		  
		   }
		 catch(Exception e) {}
		    
	    }
		
		
			
	    return humanTime;
	   
	 }
	
	public  String formatTime(long currentTime){
		
		  String  humanTime="";
	      
		  if(currentTime>0){
			   
			    humanTime="Inavlid";
				  
				  try {  
				       Date d = new Date(currentTime);
				       SimpleDateFormat df2 = new SimpleDateFormat("HH:mm:ss");
				       df2.setTimeZone(TimeZone.getTimeZone("GMT+2"));
				      
				       humanTime=df2.format(d); 
				   }
				 catch(Exception e) {}
		   }
		  	
	    return humanTime;
	   
	}
	
	public   int getIntervalCount() { return (int) (intervalCount);}
	
	public   long getIntervalStart(int index){
		
		              long value=0;
					  if((index >=0) && (index < intervalCount))
		              {
		                  value=intervalStarts[index];
		              
					  }
				 
					  
					  return value;
		
	}        // getters for the intervals
	
	public   long getIntervalEnd (int index){
		
		              long value=0;
					  if((index >=0) && (index < intervalCount))
		              {
		                  value=intervalEnds[index];
		              
					  }
			 
					  
					  return value;
		
	}
    
	
	// accel  class functions -------------------------------------------------------------------
		
	
	
	public void setAngleThreshold(float value) 
	{
		                          if(value < 0f || value > 2.0f) {}
		                     else angleThreshold=value;
	}			// sets angle treshold
	
	public void setIntervalLength(long value) 
	{
		                          if(value <0 || value > 600000) {}
		                     else intervalLength=value;		
	}
	
		
	

	public void stop()
	{	
		      running=0;				
	}

    public void reset()
    {
    	          if (running==1)  {}
    	     else 
    	     {
    	    	 
    	    	          running=1;	
    	    	 
     	    	          try
     	    	          {
     	    	    	 // reset state variables
     	    	    	
     	    	    	  mode=0;                   
     	    	    	  firstSample=1;
     	    	    	  inProgress=0;
     	    	    	 
     	    	    	  lastTimestamp=0;
     	    	    	  
     	    	    	  sumX=0;sumY=0;sumZ=0;
     	    	    	  
     	    	    	  meanX=0;meanY=0;meanZ=0;
     	    	    	  
     	    	    	  windowStart=0;
     	    	    	  windowDuration=0;
     	    	    	  windowCount=0;
     	    	    	  windowFull=0;
     	    	    	  
     	    	      	  writeIndex=0; 
     	    	      	  sampleIndex=0;
     	    	      	  
     	    	      	 
     	    	      	  intervalCount=0;
     	    	         
     	    	    	  // arrays 
     	    	    	  // zero fill
     	    	                            
     	    	      	  java.util.Arrays.fill(xBuf,0,bufferSize,0);
     	    	      	  java.util.Arrays.fill(yBuf,0,bufferSize,0);
     	    	      	  java.util.Arrays.fill(zBuf,0,bufferSize,0);
     		    	      java.util.Arrays.fill(timeBuf,0,bufferSize,0);
     		    	      java.util.Arrays.fill(durBuf,0,bufferSize,0);
     		    	             
     		    	      java.util.Arrays.fill(meanXBuf,0,bufferSize,0);
     		    	      java.util.Arrays.fill(meanYBuf,0,bufferSize,0);
     		    	      java.util.Arrays.fill(meanZBuf,0,bufferSize,0);
     		   
     		              java.util.Arrays.fill(intervalStarts,0,intervalCapacity,0);
     	    			  java.util.Arrays.fill(intervalEnds,0,intervalCapacity,0);
     	    			  java.util.Arrays.fill(intervalSamples,0,intervalCapacity,0);    
                        
          } catch (Exception ex) {ex.printStackTrace(); running=0;}
    		
     	    
    	    	 }
    }
  
    
	// public   calls-------------------------------------------------------------------------------
	
	public void setMode(int value)  // 0: input   1: output, samples are not added
	{
		    mode=value;		
	}   
	
	public void cutIntervalsBefore(long cutoffTime)   // cutter 
	{
		
	    setMode(1);
		            
	    long i=0;   
	    long newLength=intervalCount;
	   
	     // show existing
	    if((debug==1) && (mode==1))
	    {
	    	for(i=0; i<intervalCount; i++)
	    	{
	    		long startPoint=intervalStarts[(int)i];
	    		long duration=(intervalEnds[(int)i]-intervalStarts[(int)i]) ;
	    		
	    		int durationSec=(int)(duration/1000.0f);
	    		int displacement=(int)(startPoint/1000.0f);
	    		int numSamples=(int)intervalSamples[(int)i];
	    		
	    		String message="!!!!!!!!!!!!!!!!!!!!!!!!!!!!ACC_Intervals PreCut: !!!!!["+i+"] nDur: " + durationSec + " sec";
	    		       message=message + " Displacement: " + displacement + " sec NumSamples: " + numSamples;
	    		       
	    		System.out.println(message);
	    	}
	    	
	    	
	    	;
	    }
	    // end show existing
	    
	    for(i=0; i<intervalCount; i++)
    	{
    		long startPoint=intervalStarts[(int)i];
    		long endPoint          =intervalEnds  [(int)i];
    		 
    		if((startPoint >= cutoffTime) && (endPoint >= cutoffTime))    //  interval is entirely after cut
    		{
    			newLength-=1;
    		}
    		//  interval crosses the cut point: its end is moved to the cut point
    		else if((startPoint < cutoffTime) && (endPoint >= cutoffTime))
    		{
    			
    			  // set end
    			
    			    intervalEnds  [(int) i]=cutoffTime; 
    		        
    			  // set number of samples in proportion to the new duration
    		    
    			  long    originalDuration=endPoint-startPoint; 
  	    		  long    newDuration     =cutoffTime-startPoint;
  	    		  
  	    		  long    originalSamples=intervalSamples[(int)i]; 
  	    		  
  	    		  long    newSamples=1;      if(endPoint>startPoint)    newSamples=(long)(originalSamples*((float)newDuration/(float)originalDuration));
  	    		     		  	    		  
   			      intervalSamples[(int) i]=newSamples;  
   			    
    		}
    	}   
      
	    intervalCount=newLength;
	    
	    if((debug==1) && (mode==1))
	    {
	    	for(i=0; i<intervalCount; i++)
	    	{
	    		long startPoint=intervalStarts[(int)i];
	    		long duration=(intervalEnds[(int)i]-intervalStarts[(int)i]) ;
	    		
	    		int durationSec=(int)(duration/1000.0f);
	    		int displacement=(int)(startPoint/1000.0f);
	    		int numSamples=(int)intervalSamples[(int)i];
	    		
	    		String message="!!!!!!!!!!!!!!!!!!!!!!!!!!!!ACC_Intervals PostCut: !!!!![" +i+"] nDur: " + durationSec + " sec";
	    		       message=message + " Displacement: " + displacement + " sec NumSamples: " + numSamples;
	    		       
	    		System.out.println(message);
	    	}
	    	
	    	
	    	;
	    }
		
	}   // drops or shortens the intervals which reach past the cutoff
	
	public void addSample (long timestamp,float  x,float  y, float  z)
    {
	  try
	  {
	   		// ignore sample when mode=1 do not edit samples
			// ignore sample when being processed
		
	        if(mode==1) {return;}
		    if(inProgress > 0) {return;    }
		    	
			  inProgress=1;
			  reset();  
			  
		// validate data sample
		      int     duration=1;
		      int     valid=1;
		      int i;
		
		 
	          if((timestamp < 0 ) ||  (timestamp > maxTimestamp))  {valid=0;duration=10;}
	          
		 else { if               ((x < -10) || (y< -10) || (z< -10))  {valid=0;duration=10;}
		 
	          else {  if               ((x >  10) || (y> 10) || (z> 10))  {valid=0;duration=10;}
	          
	          
			  else    { if(firstSample==1)  
			  
	                     {
	                         writeIndex=0;
	                         sampleIndex=0;
	                         windowStart=0;
	                         
	                         lastTimestamp=timestamp;   
	                         duration=100;    
	                       }
	                   else  {    
	                              duration=(int)(timestamp - lastTimestamp);
	                              if(timestamp <= lastTimestamp)   {if(debug==1){   } valid=0; duration=30;}
	                       }
	                          
	                   if ((duration < 100) || (duration <= 0))  {if(debug==1){   } duration=30; valid=0;}
	                    
	                   if (duration > 200 )  {if(debug==1){  log("err_acl_data", "!!!!ACCEL!!!!! nDur > 200 || nDur <= 0 => SetDur(100) nDur: " + duration + " " + formatTime(timestamp) +" "+  (long) adjustTime(timestamp) ); } duration=100;}  
	  
	       }
	 }
     }
			  
	  if(valid==0)
	  {	
		  // describe malformed sample
	
		   if(debug==1) { describeSample(timestamp,x,y,z);}	
		
		  inProgress=0;
		  return; 
		  
	  }
			
		    // sample statistics
	        // sum samples
	        timeBuf[writeIndex]=timestamp;   // pointer to current sample 
         
	        if(windowDuration < 1000)
	        {
	        	 if(windowDuration == 0) {windowStart=writeIndex; }        
	           sumX=sumX+x;
	           sumY=sumY+y;
	           sumZ=sumZ+z;    
	       
	           windowDuration+=duration;
	           windowCount+=1;
	        
	        }
	        
	        if(windowDuration >= 1000)  
	        {
	        	
	        	windowFull=1;
	        	while((windowDuration>= 1000) && (windowCount > 0))  
	        	{
	            // drop the oldest samples until the window is shorter than 1 sec
	                
	                 long removedDuration=durBuf[(int) windowStart];
	            	 sumX=sumX-xBuf[(int)windowStart]; 
	                 sumY=sumY-yBuf[(int)windowStart];
	                 sumZ=sumZ-zBuf[(int)windowStart];
	                                  
	                 windowDuration=windowDuration - removedDuration;
	                 windowCount-=1;
	                                  
	                 windowStart+=1;
	                 if(windowStart > bufferSize-1) {windowStart=0;    }
	        	}
	        	
	        	// the while loop stops because windowDuration is decreased every time
	        	
          }
	        
	                  
           if(windowCount <= 0)   windowCount=1;                   
           if(windowDuration<= 0) windowDuration=1; 
	        
           // windowCount is never 0 here, so no division by 0
	                                             
	        meanX=sumX/windowCount;   
	        meanY=sumY/windowCount;  
	        meanZ=sumZ/windowCount;
	      
	        // compare the current mean with the mean about 1 sec earlier
			              
			    if(windowFull==1)
			    {
					int  current=writeIndex;
					int  lookBack=current;     //  at most 50 samples back
					
					int  kBack=0;
					long kBackMs=0;
					
					while((kBackMs < 1000) && (kBack <50))
					{
						
				       kBack+=1; lookBack-=1; if(lookBack < 0) {lookBack+=bufferSize;  }
				       kBackMs+=durBuf[lookBack];
					}
		     
					;			    	
		   		    
	                   // store current sample  mean to buffer
			              meanXBuf[writeIndex]=meanX;  
			              meanYBuf[writeIndex]=meanY;
			              meanZBuf[writeIndex]=meanZ;
			   
					  float currentMeanX=meanXBuf[writeIndex];
					  float currentMeanY=meanYBuf[writeIndex];
					  float currentMeanZ=meanZBuf[writeIndex];
					
					  float lookbackMeanX=meanXBuf[lookBack];
					  float lookbackMeanY=meanYBuf[lookBack];
					  float lookbackMeanZ=meanZBuf[lookBack];
												
					  float currentSquare=((currentMeanX*currentMeanX)+ (currentMeanY*currentMeanY)+(currentMeanZ*currentMeanZ));
					  float lookbackSquare=((lookbackMeanX*lookbackMeanX)+ (lookbackMeanY*lookbackMeanY)+(lookbackMeanZ*lookbackMeanZ)) ;
					  
				
					  
					  float currentmagSqrt=(float)(Math.sqrt(currentSquare*lookbackSquare));
					  float magnitudeProduct=(currentmagSqrt <= 0.0f) ? 0.00001f : currentmagSqrt;         // will never be equal 0     
                  
					  float dotProduct=((currentMeanX*lookbackMeanX)+(currentMeanY*lookbackMeanY)+(currentMeanZ*lookbackMeanZ));   // can be negative
					  
					  float cosAngle =(dotProduct/ magnitudeProduct);                                                // cosin
            
					  if(cosAngle > 1.0f)   {cosAngle=1.0f;}                   // should never be bigger than 1;
					  if(cosAngle < -1.0f)   cosAngle=-1.0f;                   // should never be smaller than -1
                 
					  
					// the sharper the angle between the two mean vectors,
					// the bigger the difference  1 - cos
					// angle 0:  diff= 0 , angle 90: diff=1
            
					  
					  boolean angleBigger=false;
					                            angleBigger=((lookbackSquare != 0.0f) &&((1 - cosAngle) > angleThreshold));                  // angle change above threshold
            
				      // angle change is high --  compute new intervals
			
			         if(angleBigger)
			            {
			                     
			                	   if(intervalCount==0)                                        // open first
			                	   {
			                		     	i=(int) intervalCount;                  // equals to const=0
			                		      
			                		    	intervalStarts[(int) i]=timestamp;                  // update start timestamp-i
			                		        intervalEnds[(int) i]=timestamp + intervalLength;   // update end timestamp-i
			                		    	intervalSamples[(int) i]+=1;                        // increment counter
			                		    	
			                		    	intervalCount+=1;             
			                	   }
			                	   else if (intervalCount > 0)                             // extend last interval or append a new one
			                	   {
			                		      
			                		               i=(int) intervalCount-1;      // check last
			                		                 
			                		    
			                                    long startPoint=intervalStarts[(int) i];  
			                		              long endPoint=intervalEnds[(int) i];   
			                		    
			                		              // move the end of the last interval if the timestamp lies between its start and end
			                		              
			                		              if((timestamp > startPoint) && (timestamp < endPoint))
			                		              {
			                		            	   intervalEnds[(int) i]=timestamp + intervalLength;                  // update end timestamp-i
            	 
			                		               	  	  intervalSamples[(int) i]+=1; 
			                		            	   
			                		              }   
                    	   
			                		              // add new interval if the current sample is past the last interval end
			                		              
			                		    		      else if((timestamp > endPoint) &&  (intervalCount < (intervalCapacity-1)))           // less than lastindex 
			                		              {
			                		    			   
				                		    	    	i=(int) intervalCount;
				                		    	      
				                		    	    	intervalStarts[(int) i]=timestamp;                  // update start timestamp-i
				                		    	        intervalEnds[(int) i]=timestamp +  intervalLength;   // update end timestamp-i
				                		    	    	intervalSamples[(int) i]+=1;                        // increment counter
				                		    	    	
				                		    	    	intervalCount+=1; 
			                		    		
			                		              }
			                	   }
			                	    	           		    
			            }
			            
					
			            if(debug==1)       {;}
			            	          
	        } // end  look back if bufer is full
   
	         // buffer data
	         xBuf[writeIndex]=x;    //used for mean and lookback
	         yBuf[writeIndex]=y;
	         zBuf[writeIndex]=z;  
	         
	         durBuf[writeIndex]=duration;
	         
	        // buffer handling - xyz increment circular buffer pointers
	         writeIndex+=1;
	         if(writeIndex > bufferSize-1) { writeIndex=0;}

	         
	         if(firstSample==1) { sampleIndex= 0;  }	          	 
			 else               { sampleIndex+=1;  
			 
			                      if(sampleIndex > bufferSize-1) {sampleIndex=0; }
			 
			 }


          // reset state vars
          lastTimestamp=timestamp;
          firstSample=0; 
          inProgress=0;
	  }
	  catch (Exception ex) {ex.printStackTrace(); firstSample=0; inProgress=0;}
	  finally {firstSample=0; inProgress=0;}
		
	}	
	 
	
	  void log(String logName, String message)
	 {
		   
		 
	 }
	 
	  public String describeSample(long timestamp,float x, float y, float z)    //  returns empty string for a well formed sample
	  {
		    
	    	  String result="";
	    	  
	    	  try
	    	  {
	    		                               //  sample-validation	    		
	    		  int valid=1; 
	    		  String explanation="";
	    		 
	    		  if(timestamp < 0)                           {explanation=explanation + " timestamp out of range: " + formatTime(timestamp) + " (" + timestamp  +")";   valid=0; }  
		          if((x < -10) || (y< -10) || (z< -10))       {explanation=explanation + " g values out of range: "  + x + " " + y + " " +z;                  valid=0; }
		          if((x >  10) || (y> 10)  || (z> 10) )       {explanation=explanation + " g values out of range: "  + x + " " + y + " " +z;                  valid=0; }
	    	     
			     if(valid==0) 
			           		     { 
			                     	String dateString=formatDateTime(timestamp);
			                     	    String shownTimestamp = "" + (timestamp + (long) timeOffset)  ;
			                     	
			                     	result=dateString + " (" + shownTimestamp  +")" +  explanation  + "x: " + x + "y: " + y + "z: " + z;
			                     	  
			                     	log("invalid Acc sample",result); 
			                     	 
			           		}
	    	   
			 }  catch(Exception e)   {result="Invalid = NA???";}
	    	  
	    	  return result;
	
	  }
	
	
}
