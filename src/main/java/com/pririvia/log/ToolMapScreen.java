/*
 * Shows the stored regions as colored circles on a map and lets the user pick one of three region
 * types to apply. onCreate loads the regions from the app store and sets up the spinner and the
 * color legend. onStart then gets the map, centers it and draws every region. The apply button
 * writes the chosen type index back to the store and starts a GManipulator action. After 1.5
 * seconds the regions are reloaded and redrawn on the main thread, using the same regions list and
 * tracked circles as the first draw.
 */
package com.pririvia.log;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.pririvia.R;
import com.pririvia.app.AppManager;
import com.pririvia.co.de.eng.GManipulator;
import com.pririvia.co.de.geo.GWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class ToolMapScreen extends FragmentActivity implements View.OnClickListener{

	public static final String CLASS_NAME = ToolMapScreen.class.getCanonicalName();
	
	/**
	 * Filled by loadRegions from the store, which setupViews calls during onCreate, so it is
	 * loaded before onStart draws; the delayed refresh reloads it.
	 */
	private List<GWrapper> regions;
	private ArrayList<String> regionNames;
	private Spinner regionSpinner;
	
	/**
	 * Index of the chosen region type: 0 venn, 1 double venn, 2 circular, matching the spinner
	 * positions that addDefaultRegions creates.
	 */
	private int regionType;
	private Button applyButton;
	private GoogleMap map;
	/**
	 * Holds every circle drawRegion has added, so redrawRegions can remove them before drawing
	 * again.
	 */
	private ArrayList<Circle> circles = new ArrayList<Circle>();
	/**
	 * Created on the main thread in setupViews, so Runnables posted to it also run there and may
	 * touch the map.
	 */
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tool_map_screen);
		setupViews();
	}
	

	private void setupViews() {
		// Read before the spinner is built so that setSelection below can restore the stored type.
		regionType = getSavedRegionType();
		handler = new ToolMapHandler();
		applyButton = (Button)findViewById(R.id.tool_apply_region_button);
		applyButton.setOnClickListener(this);
		
		// The legend swatches use the same colorFor rule as the circles, so "cur" is green, "end"
		// red and "sos" blue.
		findViewById(R.id.cur_color_view).setBackgroundColor(colorFor("cur"));
		findViewById(R.id.end_color_view).setBackgroundColor(colorFor("end"));
		findViewById(R.id.sos_color_view).setBackgroundColor(colorFor("sos"));
		
		regionSpinner = (Spinner)findViewById(R.id.regions_list);
		regionNames = new ArrayList<String>();
		addDefaultRegions(regionNames);
		ArrayAdapter<String> regionsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, regionNames);
		regionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		regionSpinner.setAdapter(regionsAdapter );
		//select region type
		regionSpinner.setSelection(regionType);
		regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// "doub" is tested before "ven" because "double venn" also contains "ven"; with
				// the order swapped it would map to 0.
				if(regionNames.get(position).contains("doub"))
					regionType = 1;
				else if(regionNames.get(position).contains("ven"))
					regionType = 0;
				else
					regionType = 2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
				
			}});
		
		loadRegions();
	}


	private void addDefaultRegions(ArrayList<String> regionNames) {
		regionNames.add("venn"); //must contain ven
		regionNames.add("double venn");//must contain doub
		regionNames.add("circular");
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// initMap fetches the map only the first time; redrawRegions runs on every start so the
		// circles match the current regions.
		initMap();
		redrawRegions();
	}

	private void loadRegions()
	{
		regions = AppManager.getInstance().getState().getStore().getGroups();
	}
	
	private void initMap()
	{
		if (map == null) 
		{
			// Get a handle to the Map Fragment
			map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.tool_map_fragment)).getMap();
			moveCameraToFirstRegion();
			// With no regions the dialog's OK button finishes the activity.
			if(regions == null || regions.size() == 0)
				showNoRegionsDialog();
		}
	}
	
	private void moveCameraToFirstRegion()
	{
		//move camera to the first region
		if(map != null && regions!=null && !regions.isEmpty()){
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(regions.get(0).getPoint(), 10.0F);
			map.moveCamera(update);
		}
	}


	private void drawRegion(GoogleMap map, GWrapper region, int color) 
	{
	    // The fill keeps the color's RGB but forces alpha to 0x11. For example red 0xFFFF0000
	    // becomes 0x11FF0000, about 7% opaque. The radius comes from the region.
	    Circle circle = map.addCircle(new CircleOptions()
				                    .center(region.getPoint())
				                    .strokeWidth(2.0F)//width
								    .strokeColor(color) // border
								    .fillColor(0x11ffffff & color) // fill
								    .radius(region.getRadius()));
	    
	    circles.add(circle);
	}

	private void showNoRegionsDialog() 
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("no regions stored")
        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
			}});
    	// Create the AlertDialog object and show it
    	AlertDialog dialog = builder.create();
    	dialog.show();
	}

	private void redrawRegions()
	{
		// An empty list skips all drawing and leaves any earlier circles in place.
		if(!regions.isEmpty()){
			//clear prev regions from map
			for(Circle circle : circles)
				circle.remove();
			circles.clear();
			// map.clear() removes every shape on the map, not only the tracked circles.
			map.clear();
			
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			for(GWrapper region : regions){
				drawRegion(map, region, colorFor(region.getId()));
				boundsBuilder.include(region.getPoint());
			}
			
			Point screenSize = getScreenSize(this);
			//move camera to the first region
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(regions.get(0).getPoint(), 12.0F);
			// Zoom 12 here replaces the zoom 10 that moveCameraToFirstRegion set in initMap.
			map.moveCamera(update);
		}
	}
	/**
	 * Returns the default display's width and height in pixels, read from its DisplayMetrics.
	 */
	public static Point getScreenSize(Context context)
	{
	     WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	     Display display = wm.getDefaultDisplay();

	     DisplayMetrics metrics = new DisplayMetrics();
	     display.getMetrics(metrics);

	     int width = metrics.widthPixels;
	     int height = metrics.heightPixels;
	     return new Point(width, height);
	}

	/**
	 * Substrings are checked in the order end, cur, sos, tail, so "cur_end" is red. A name
	 * matching none of them gets 0xFFAABBCC.
	 */
	private int colorFor(String regionName)
	{
		return  regionName.contains("end") ? Color.RED : regionName.contains("cur")  ? Color.GREEN :  
				regionName.contains("sos") ? Color.BLUE  : regionName.contains("tail") ? Color.MAGENTA : 0xFFAABBCC;
	}

			 
	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.tool_apply_region_button){
				// The type index is stored before the action starts; 1500 ms later the regions are
				// read again from the store and redrawn.
				AppManager.getInstance().getState().getStore().setTopIndex(regionType);
				GManipulator.start("com.pririvia.core.dt.GM_UP_TOP", null, this);
				//reload and redraw regions after a delay
				handler.postDelayed(new Runnable(){
					@Override
					public void run() 
					{
						loadRegions();
						redrawRegions();
					}
				}, 1500);
		}
		
	}  

	  private int getSavedRegionType()
	  {
		  int savedType =  AppManager.getInstance().getState().getStore().getTopIndex();
		  // Values outside 0..2 fall back to 1, so a stored -1 or 5 restores "double venn".
		  if(savedType < 0 || savedType > 2)
			  savedType = 1;
		  return savedType;
	  }
		
	  /**
	   * Handles a message whose arg1 is 1 by recentering the camera on the first region; any other
	   * arg1 is ignored.
	   */
	  private class ToolMapHandler extends Handler
	  {
		 @Override
		 public void handleMessage(Message msg) {
			 switch (msg.arg1){
			 	case 1: moveCameraToFirstRegion();break; 
			 		
			 }
		 }
	  }
}
