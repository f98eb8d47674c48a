/*
 * Intersects interval lists in two stages: intervals added through addA and addB are paired by
 * intersectOrientScreen into the result list, and intersectOrientScreenSpeed then intersects that
 * result list with the intervals from addC into the speed list. Each list is a pair of parallel
 * start/end arrays plus a count, and loops and getters read only the entries below that count. The
 * stages must run in that order, because the second reads whatever the first left behind. Outputs
 * are appended to rather than replaced, so reset is needed between runs.
 */
package com.pririvia.co.re.accel;

//
//    Takes in several arrays of time intervals and returns the time intervals
//    in which they intersect.
//	  -  adding to a full buffer returns 0 instead of throwing

public class IntervalIntersector 
{							
	
	   double offsetA=0;
	   double offsetB= 0;	
	   
	   /**
	    * Starts and ends of one interval share an index, and aCount is both the number of stored
	    * intervals and the next free slot.
	    */
	   int   aCapacity=500;  // input buffers
	   long  aCount=0;
	   long  [] aStarts=new long[aCapacity];
	   long  [] aEnds=new long[aCapacity];
	
	   int    bCapacity=500;
	   long  bCount=0; 
	   long  [] bStarts=new long[bCapacity];
	   long  [] bEnds=new long[bCapacity];   
	   
	   int    cCapacity=500;  // speed intervals
	   long  cCount=0; 
	   long  [] cStarts=new long[cCapacity];
	   long  [] cEnds=new long[cCapacity];   

	   // computed buffers  
	   int  resultCapacity=500;                     
	   /**
	    * Filled only by intersectOrientScreen and read by intersectOrientScreenSpeed. Overlaps
	    * beyond the 500 slots are dropped without an error.
	    */
	   long  resultCount=0;                                                   // intersections of a and b
	   long  [] resultStarts=new long[resultCapacity];
	   long  [] resultEnds=new long[resultCapacity];
   
	   
	   // computed buffers 2
	   int  speedCapacity=500;                     
	   long  speedResultCount=0;                                              // intersections of the results with c
	   long  [] speedStarts=new long[speedCapacity];
	   long  [] speedEnds=new long[speedCapacity];
       
		
		
	   /**
	    * When 1, both intersection methods print every computed interval and a running total to
	    * standard output.
	    */
	   int debug=1;
			
	public void   setOffsetA(double value) { offsetA=value;   }
	public void   setOffsetB(double value) { offsetB=value;   }   
    		
	// internal setters
	
    public int addA(long start, long end) 
    {    
    	        // Returns 1 when the interval was stored and 0 when all 500 slots are taken. Start
    	        // and end are stored as given, but the overlap test in the intersection methods
    	        // assumes start is not after end.
    	        int result=0;
    	
    	
                if(aCount >=aCapacity )  { result=0; }  
		   else 
		   {
	    	        int i=(int) aCount;    
	    	    
				    aStarts[i]=start;
				    aEnds  [i]=end;
				  
				    aCount+=1;
			        
			        result=1;
		   }
			   
		
		
		return result;
    }
    
    /**
     * Same contract as addA, for the B list.
     */
    public int addB(long start, long end) 
    {   
    	         int result=0;
		    	  
                 if(bCount >=bCapacity )  {result=0; }  
			       else 
			       {    
		    	        int i=(int) bCount;    
		    	    
					    bStarts[i]=start;
					    bEnds  [i]=end;
					  
					    bCount+=1;
					     
					    result=1;
			       }
    
		
		    return result;
    }
    
    public int addC(long start, long end) 
    {   
    	         // Same contract as addA, for the C list that the second stage intersects with.
    	         int result=0;
		    	  
                 if(cCount >=cCapacity )  {result=0; }  
			       else 
			       {    
		    	        int i=(int) cCount;    
		    	    
					    cStarts[i]=start;
					    cEnds  [i]=end;
					  
					    cCount+=1;
					     
					    result=1;
			       }
    
		
		    return result;
    }


    public int   getResultCount()  {  return (int)  resultCount;   }                              
    /**
     * An index outside 0 to count-1 yields 0 instead of throwing, so a returned 0 cannot be told
     * apart from a stored zero timestamp.
     */
    public long  getResultStart (int index){  long value=0;     if((index >=0) && (index < resultCount)) { value=resultStarts[index];   }  return value;}       
    public long  getResultEnd  (int index){  long value=0;     if((index >=0) && (index < resultCount)) {  value=resultEnds  [index];   }  return value;}    
   
    public int   getSpeedResultCount()  {  return (int)  speedResultCount;   }                              
    /**
     * Same bounds rule as the result getters, applied to the speed list.
     */
    public long  getSpeedStart (int index){  long value=0;     if((index >=0) && (index < speedResultCount)) { value=speedStarts[index];   }  return value;}       
    public long  getSpeedEnd  (int index){  long value=0;     if((index >=0) && (index < speedResultCount)) {  value=speedEnds  [index];   }  return value;}   


    public void reset()
    {
     	            try
     	            { 
    	    	    
     	    	      	  // Zeroing the counts is what empties the lists, because every loop and
     	    	      	  // getter is bounded by them; the fills below only clear old values.
     	    	      	  aCount=0; 
     	    	      	  bCount=0;
     	    	      	  cCount=0;

     	    	      	  resultCount=0;   
     	    	      	  speedResultCount=0;

     	    	      	  java.util.Arrays.fill(aStarts,0,aCapacity-1,0);
     	    	  		  java.util.Arrays.fill(aEnds  ,0,aCapacity-1,0);
                      
     	    	  		  java.util.Arrays.fill(bStarts,0,bCapacity-1,0);
     	    	  		  java.util.Arrays.fill(bEnds,0,bCapacity-1,0);
     	    	  		        
     	    	  		  java.util.Arrays.fill(cStarts,0,cCapacity-1,0);
     	    	  		  java.util.Arrays.fill(cEnds,0,cCapacity-1,0);

     	    	  		  java.util.Arrays.fill(resultStarts,0,resultCapacity-1,0);
     	    	  		  java.util.Arrays.fill(resultEnds,0,resultCapacity-1,0);

                        // speed results-
     	    	  		  java.util.Arrays.fill(speedStarts,0,speedCapacity-1,0);
     	    	  		  java.util.Arrays.fill(speedEnds,0,speedCapacity-1,0);
    	            
          } catch (Exception ex) {ex.printStackTrace(); }
    		
     	    
    }
  
    
    public void intersectOrientScreen()
    {
    	    int bIndex,aIndex;
    		long bInterval_start,bInterval_end;
    		long aInterval_start,aInterval_end;  
    	 
    		int i=0;
    		// B is the outer loop and A the inner one, so results are grouped by B interval and,
    		// within each group, kept in the order the A intervals were added. Each overlapping
    		// pair adds one entry, so n A and m B intervals can give up to n*m results.
    		for(bIndex=0; bIndex < bCount;bIndex++)
    		{     
    		
    			bInterval_start=bStarts[bIndex];
    			bInterval_end  =bEnds[bIndex];

         	
    			for(aIndex=0; aIndex < aCount; aIndex++)
    			{
   
    	    		aInterval_start=aStarts[aIndex];
    		        aInterval_end  =aEnds  [aIndex];

    		    	// Closed-interval overlap test. A [1000,5000] and B [3000,8000] pass because
    		    	// 8000 >= 1000 and 3000 <= 5000, and clipping narrows them to [3000,5000]. A
    		    	// [0,1000] with B [1000,2000] gives the zero-length [1000,1000].
    		    	if(bInterval_end >= aInterval_start && bInterval_start <= aInterval_end )  // touching edges count as intersection
    		    	{
                        // Only the local copies of the A bounds are narrowed, to the later start
                        // and the earlier end, so the stored A intervals stay unchanged for the
                        // next B.
                        if(bInterval_start > aInterval_start) aInterval_start=bInterval_start;            
    	    	        if(bInterval_end <  aInterval_end)    aInterval_end  =bInterval_end;        

    	    	        //result
    	    	                                              // compute index
    	    	        
    		    	    i=(int) resultCount;            
    		        	// Once the 500 result slots are used up, further overlaps are skipped and
    		        	// resultCount stops growing.
    		        	if(i <= resultCapacity-1)  
    		        	{
    		        		                                  
    		        		resultStarts[i]=aInterval_start;
    		        		resultEnds  [i]=aInterval_end;  

    		        		resultCount+=1;
    		        	
    		        	}
    		    }
    			}
    		}
    			
    	
            if(debug==1)
    	    {
    		     String text="!!!!!!!!!!!!!!!!!!!!!!!!!!!!Intersect_Intervals Orien_And_Screen: !!!!!";
    		     long nDur,nDurSeconds;
    		     long nTotalDur=0;
    		       
    		   
    		     for( i=0; i <resultCount; i++)
    		     {
    		    	 aInterval_start=resultStarts[i];
    		    	 aInterval_end  =resultEnds  [i];
    		    	 
    		    	 // The float division and int cast truncate to whole seconds, so 1999 ms
    		    	 // prints as 1 sec. The total is therefore a sum of truncated values.
    		    	 nDur=(long) (aInterval_end-aInterval_start);
    		    	 nDurSeconds=(long) (int) (nDur/1000.0f);   	 
    		    
    		    	 
    		    	 text="!!!!!!!!!!!!!!!!!!!!!!!!!!!!Intersect_Intervals Orien_And_Screen: !!!!!";
    	    		 text+="[" + i + "]" + " nDur: " + nDurSeconds + " sec Displacement: " + (int) (aInterval_start/1000.f) + " sec";   
    	    		   
    	    		 nTotalDur=nTotalDur + nDurSeconds;

    	    		 System.out.println(text);

    	    	    
    		     }
    	    	   	    	
    		   text="!!!!!!!!!!!!!!!!!!!!!!!!!!!!Intersect_Intervals Orien_And_Screen: !!!!!";
    		   text+="Intervals: " + resultCount + "  nTotalDur: " + nTotalDur + " sec";
   	    	   
    		   System.out.println(text);
    		   System.out.println("");
    	    }
    	      
    	
    }// end interesetion
    
    /**
     * Reads the result list, so intersectOrientScreen must run first; an empty result list or C
     * list produces no speed intervals, and repeated calls append again.
     */
    public void intersectOrientScreenSpeed()
    {
    		long bInterval_start,bInterval_end;
    		long aInterval_start,aInterval_end;  
    	 
    		int i=0;
    		for(int aIndex=0; aIndex < resultCount;aIndex++)
    		{     
    		
    			aInterval_start=resultStarts[aIndex];
    			aInterval_end  =resultEnds[aIndex];

         	
    			for(int bIndex=0; bIndex < cCount; bIndex++)
    			{
   
    	    		bInterval_start=cStarts[bIndex];
    		        bInterval_end  =cEnds  [bIndex];

    		    	// Same closed test as the first stage with the roles swapped: here the local
    		    	// copy of the C interval is clipped to the result interval.
    		    	if(bInterval_end >= aInterval_start && bInterval_start <= aInterval_end )  // touching edges count as intersection
    		    	{
    		    		
                        if(aInterval_start > bInterval_start) bInterval_start=aInterval_start;            
    	    	        if(aInterval_end <  bInterval_end)    bInterval_end  =aInterval_end;        

    	    	        //result
    	    	                                              // compute index
    	    	        
    		    	    i=(int) speedResultCount;            
    		        	// The speed list also holds at most 500 entries; overlaps beyond that are
    		        	// skipped.
    		        	if(i <= speedCapacity-1)  
    		        	{
    		        		                                  
    		        		speedStarts[i]=bInterval_start;
    		        		speedEnds  [i]=bInterval_end;  

    		        		speedResultCount+=1;
    		        	
    		        	}
    		    }
    			}
    		}
    			
    	
            if(debug==1) 
    	      {
    		     String text="!!!!!!!!!!!!!!!!!!!!!!!!!!!!Intersect_Intervals Orien_Screen_Speed: !!!!!";
    		       
    		     long nDur,nDurSeconds;
    		   
    		       long nTotalDur=0;
    		      
    		     for( i=0; i <speedResultCount; i++)
    		     {
    		    	 aInterval_start=speedStarts[i];
    		    	 aInterval_end  =speedEnds  [i];
    		    	 
    		    	 nDur=(long) (aInterval_end-aInterval_start);
    		    	 nDurSeconds=(long) (int) (nDur/1000.0f);   	 
    		    
    		    	 
    		    	 text="!!!!!!!!!!!!!!!!!!!!!!!!!!!!Intersect_Intervals Orien_Screen_Speed: !!!!!";
    	    		 text+="[" + i + "]" + " nDur: " + nDurSeconds + " sec Displacement: " + (int) (aInterval_start/1000.f) + " sec";   
    	    		 
    	    		 
    	    		 nTotalDur=nTotalDur + nDurSeconds;

    	    		 System.out.println(text);

    	    	    
    		     }
    	    	   	    	
    		   text="!!!!!!!!!!!!!!!!!!!!!!!!!!!!Intersect_Intervals Orien_Screen_Speed: !!!!!";
    		   text+="Intervals: " + speedResultCount + "  nTotalDur: " + nTotalDur + " sec";
   	    	   
    		   System.out.println(text);
    		   System.out.println("");
    	    }
    	      
    	
    }// end interesetion
    
}
