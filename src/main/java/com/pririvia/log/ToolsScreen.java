/*
 * Shows a spinner of commands and a scrolling log of messages that workers send as local
 * broadcasts with the action "worker_log". The receiver is registered in onCreate through
 * setupCommands and unregistered in onDestroy, so it appends only while the activity exists. Each
 * message is stamped with the current time, and the view scrolls to keep the newest line visible.
 */
package com.pririvia.log;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririvia.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ToolsScreen extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener{

	private ArrayList<String> commands; 
	private Spinner commandsSpinner;
	private Button runButton;
	private TextView logView;
	/**
	 * Set by onItemSelected from the spinner's current position.
	 */
	private String selectedCommand;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tools);
		
		commandsSpinner = (Spinner)findViewById(R.id.commands_list);
		runButton = (Button)findViewById(R.id.run_btn);
		runButton.setOnClickListener(this);
		logView = (TextView)findViewById(R.id.logs_tools);
		logView.setMovementMethod(new ScrollingMovementMethod());
		
		setupCommands();
	}
	private void setupCommands() 
	{
		commands = new ArrayList<String>();
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, commands);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		commandsSpinner.setAdapter(arrayAdapter);
		commandsSpinner.setOnItemSelectedListener(this);
		
		//receive worker log messages
		LocalBroadcastManager.getInstance(this).registerReceiver(logReceiver, new IntentFilter("worker_log"));
	}
	
	private BroadcastReceiver logReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			appendLog(intent);
		}
	};
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(logReceiver);
		super.onDestroy();
	}
	
	private void appendLog(Intent intent)
    {
    	String message = intent.getStringExtra("message");
    	// Intents without a "message" extra add nothing.
    	if(message != null){
    		// The whole text is rebuilt on each message. Each entry starts and ends with a
    		// newline, so entries are separated by a blank line, e.g. "\n09:05:03:042 - done\n".
    		StringBuilder sb = new StringBuilder(logView.getText().toString())
    		.append("\n")
    		.append(new SimpleDateFormat("HH:mm:ss:SSS").format(new Date()))
    		.append(" - ").append(message).append("\n");
    		
    		logView.setText(sb.toString());
    		// Keeps the last line at the bottom of the view. The offset is the bottom of the last
    		// line minus the view height, e.g. 900 - 600 = 300. If the text fits, or the view is not
    		// laid out yet, the view scrolls to the top.
    		int offset=logView.getLayout() == null ? 0 : logView.getLayout().getLineTop(logView.getLineCount()) - logView.getHeight();
    		if(offset>0)
    			logView.scrollTo(0, offset);
    		else
    			logView.scrollTo(0, 0);
    		}
    }
	@Override
	public void onClick(View v) 
	{
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		selectedCommand = commands.get(position);
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
		
	}
	
}
