package de.mivivik.flashlight;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class MainActivity extends Activity implements View.OnTouchListener {
	
	
	// objects needed for accessing the camera flash
	private Camera cam;
	Notification light_on;
	NotificationManager nm;
	SurfaceView preview;
	SurfaceHolder holder;
	
	private Button flash_button;
	LightStatus status;
	boolean surface_ready=false;
	boolean preview_on=false;
	boolean cam_attached=false;
	boolean autofocus_hack = false;				// loading a new preview after switching the flash off
												// as a workaround for camera focus-hangup problem		
	boolean off_running = false;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	
		
		
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		status = LightStatus.OFF;							// save current flash status
		
		flash_button = (Button)findViewById(R.id.button);
		flash_button.setOnTouchListener(this);
		
		//***********************************************
		// prepare the notification object
		//***********************************************
		light_on = new Notification(R.drawable.sun, "flashlight on", System.currentTimeMillis());
		CharSequence contentTitle = "flashlight on";
		CharSequence contentText = "Click to turn off";
		Context context = getApplicationContext();
		
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.putExtra("de.mivivik.flashlight.info", "test");
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// FLAG_CANCEL_CURRENT replaces any pending intent left from an earlier run with request
		// code 0.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);
		light_on.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		//**************************************************
		
		preview = (SurfaceView) findViewById(R.id.preview);
        holder = preview.getHolder();

        //*************************************************
        // callback waits until the surface is initialized after the activity is started,
        // then an attached camera gets the surface as preview display
        //*************************************************
        holder.addCallback(new SurfaceHolder.Callback() {
        	public void surfaceDestroyed(SurfaceHolder holder) {
        	}
        	public void surfaceCreated(SurfaceHolder holder) {
        		surface_ready=true;
				
				// The camera may be opened before the surface exists; in that case the preview
				// display is attached here instead of in start().
				if (cam_attached==true){									// camera attached?
					try {
						cam.setPreviewDisplay(holder);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}	
				Log.i("camera", "surface is ready");
			}
        	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        	}
        });
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	//***********************************************
	// define which actions are triggered by pressing the flashlight button
	//***********************************************
	public boolean onTouch(View v, MotionEvent event) {
		boolean value = false;
		
		if (v.equals(flash_button) && event.getAction()==MotionEvent.ACTION_DOWN){
			// status is changed only by the background task, so the button image is switched at
			// once and may lead the real flash state until onPostExecute sets it from status.
			if (status.equals(LightStatus.OFF) ){
				flash_button.setBackgroundResource(R.drawable.on_button);
				flash_button.invalidate();
				flashLightOn();	
			}
			else {
				// Ignores further presses while a LIGHT_OFF task is pending; off() clears the flag
				// once it has run, also when it failed.
				if (off_running==false) {
					off_running = true;
					flash_button.setBackgroundResource(R.drawable.off_button);
					flash_button.invalidate();
					flashLightOff();
					nm.cancel(0);							// close notification
				}
			}
			value = true;
		}
		
		return value;
	}
	
	public void flashLightOn() {
		new Light_manager().execute(Commands.LIGHT_ON);
	}
	
	public void flashLightOff() {
		new Light_manager().execute(Commands.LIGHT_OFF);
	}
	
	
	//*************************************************
	// onDestroy is one of the last stopping points for the app
	// here the camera is released to be availible to other apps
	//*************************************************
	
	protected void onDestroy() {
		status = LightStatus.OFF;		// the autofocus callback must not re-arm the released camera
		try {
			// get() blocks the main thread until the background task has run, so the camera is
			// already released when onDestroy continues.
			new Light_manager().execute(Commands.STOP_CAM).get();	
		} 
		catch (InterruptedException e) {
			Log.i("camera", "camera closing failed!");
		}
		catch (ExecutionException e) {
			Log.i("camera", "camera closing failed!");
		}
		
		nm.cancel(0);
		super.onDestroy();
	}
	
	//*****************************************
	// here it is decided if the camera gets released in onPause
	// while the flash is on the camera is kept and a notification is shown
	//*****************************************
	
	protected void onPause() {
		
		if (status.equals(LightStatus.OFF)) {
			try {
				// Waits for the release to finish before onPause returns; the camera is released
				// only while the light is off.
				new Light_manager().execute(Commands.STOP_CAM).get();		
			} catch (InterruptedException e) {
				Log.i("camera", "camera closing failed!");
			}
			catch (ExecutionException e) {
				Log.i("camera", "camera closing failed!");
			}
			
			// The surface is created anew on return and surfaceCreated sets this again; until then
			// start() skips setPreviewDisplay.
			surface_ready=false;
		}
		else {
			// With the light on the camera is kept open and this notification (id 0, the same id
			// cancelled elsewhere) offers a way back to switch it off.
			nm.notify(0, light_on);
		}
		super.onPause();
	}
	
	protected void onResume() {
		if (status.equals(LightStatus.OFF)) {
		}
		
		try {
			// start() opens the camera only if it is not attached, so resuming with the light on
			// keeps the camera already holding the flash.
			new Light_manager().execute(Commands.START_CAM).get();
		} catch (InterruptedException e) {
			Log.i("camera", "camera closing failed!");
		}
		catch (ExecutionException e) {
			Log.i("camera", "camera closing failed!");
		}
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		
		// Only intents from the notification carry this extra. With FLAG_ACTIVITY_SINGLE_TOP they
		// reach the running instance here, and finishing it leads to onDestroy, which releases the
		// camera.
		if( bundle!=null && bundle.containsKey("de.mivivik.flashlight.info") ) {
			nm.cancel(0);
		    finish();
		}
	}
	
	//*****************************************************************
	// helper class to handle the camera action in a asyncTask
	//*****************************************************************
	
	enum Commands { START_CAM,
		            STOP_CAM,
		            RESTART_CAM,
		            LIGHT_ON,
		            LIGHT_OFF};
	
	enum LightStatus { ON,OFF};
	
	/**
	 * An AsyncTask instance can execute only once, so every command creates a new Light_manager.
	 */
	private class Light_manager extends AsyncTask<Commands, Void,Void>{
		
		@Override
		protected void onPreExecute() {
	    }
		
		protected Void doInBackground(Commands... command){
			
			// Only the first command passed to execute() is handled.
			switch (command[0])
			{
				case START_CAM:
					start();
				    break;
				case STOP_CAM:
					release();
					break;
				case RESTART_CAM:
					restart();
				    break;
				case LIGHT_ON:
				    on();
				    break;
				case LIGHT_OFF:
				    off();
				    break;
				default: 
					Log.i("camera", "no valid command received");
					break;
			}
			return null;
		}
		
		
		//*******************************************
		// restart is needed to push the new preview
		// after turning the flash off to work around the 
		// camera focus hang-up problem
		//*******************************************
		
		private void restart(){
			// stopPreview comes before release, and the camera is reopened so the new preview
			// starts from a fresh camera.
			if (preview_on==true) cam.stopPreview();
			if (cam_attached == true) cam.release();
			cam = Camera.open();
			cam_attached = true;
			
			try {
				if (surface_ready) cam.setPreviewDisplay(holder);
			} catch (IOException e) {
				Log.i("camera", "setPreviewDisplay failed");
			}
			
			cam.startPreview();
			preview_on = true;
			Log.i("camera", "stop preview");
		}
		
		//*****************************************
		// flash off function
		//*****************************************
		private void off() {
			
			try {
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					// Turn off the flash
					Parameters params = cam.getParameters();						// get parameters of the camera object
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);			// to manipulate parameters
					cam.setParameters(params);										// write parameters back to camera object
					
					// The preview is restarted after the flash mode change.
					cam.stopPreview();		
					cam.setPreviewDisplay(holder);
					cam.startPreview();
					
					// status leaves ON before restart() releases the camera, so the autofocus
					// callback stops re-arming the old camera.
					status=LightStatus.OFF;
					if (autofocus_hack==true) {
						restart();
					}

					
					off_running = false;
				} 
			} catch (Exception ex) {
				ex.printStackTrace();
				off_running = false;						// a failed switch-off may be tried again
			} 
		}
		
		//***********************************************************************
		// flash on function, torch mode is tried first; if it does not work
		// the regular flash mode is used together with a continuous autofocus
		// (the camera is restarted after the flash is turned off in that case)
		//*******************************************************************
		private void on(){
			
			try {
				
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
					Log.i("camera", "has cameraflash");
		
					
					Parameters params = cam.getParameters();							// open parameters to manipuate them
					
					if (params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)){
						Log.i("camera", "has torch mode");

						params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH); 		// set to torch mode
						cam.setParameters(params);										// make new parameters active
						Camera.Parameters test_params = cam.getParameters();			// read new parameters again
						String res = test_params.getFlashMode();						// check if parameters are active
					
						// The mode is read back because setParameters can return without the
						// camera reporting torch mode; status becomes ON only when it does.
						if (res.equals(Camera.Parameters.FLASH_MODE_TORCH)) {			// check if torch mode is really active
							Log.i("camera", "Torchmode was set");
					
							Log.i("camera", "start preview");
							status = LightStatus.ON;									// save that the flash is on
						}		
					}
					else {
						Log.i("camera", "no torchmode");
					}
				
					// status is still OFF here if torch mode is unsupported or was not confirmed,
					// so the regular flash mode is tried.
					if (status.equals(LightStatus.ON)) {
					
					}
					else {																// flash light on if not done yet
						Camera.Parameters params_bak = cam.getParameters();			// grab current parameters to manipulate them
						params_bak.setFlashMode(Camera.Parameters.FLASH_MODE_ON);  	// set to regular flashmode
						Log.i("camera", "has no focus infinity -> autofocus hack");
						cam.setParameters(params_bak);
						// Marks that off() must reopen the camera through restart().
						autofocus_hack = true;
						cam.autoFocus(new Camera.AutoFocusCallback(){				// keep autofocusing while the flash is on
								
								@Override
								public void onAutoFocus(boolean success, Camera camera) {
									if (status.equals(LightStatus.ON)){
										// Re-arms autofocus after every cycle until status leaves
										// ON, which off() does.
										camera.autoFocus(this);
									}
								}});
						status = LightStatus.ON;
					}
				}
			
				Log.i("flash mode", cam.getParameters().getFlashMode());
				
			} catch (Exception ex) {
				ex.printStackTrace();
			} 
		}
		
		//***************************************
		// release the camera, e.g. when the app goes to the background
		//***************************************
		private void release(){
			// The preview is stopped before release; both flags are reset so start() will reopen
			// the camera.
			if (preview_on==true) cam.stopPreview();
			if (cam_attached==true) cam.release();
			cam_attached = false;
			preview_on=false;
			Log.i("camera", "release");
		}
		
		//***********************************************
		// start the camera for initialisation
		//************************************************
		private void start(){
			if (cam_attached==false) cam = Camera.open();
			cam_attached = true;
			
			try {
				if (surface_ready==true){
					Log.i("camera", "cam attached to surface");
					cam.setPreviewDisplay(holder);
				}
			} catch (IOException e) {
				Log.i("camera", "setPreviewDisplay failed");
			}
			
			// Camera previews need a push-buffer surface on older Android versions.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// Avoids starting a preview that is already running when the camera was kept during
			// onPause.
			if (preview_on==false) cam.startPreview();
			preview_on=true;
			
			Log.i("camera", "open");
			
		}
		
	
		@Override
		protected void onPostExecute(Void result) {
			flash_button.setBackgroundResource(status.equals(LightStatus.ON) ? R.drawable.on_button : R.drawable.off_button);
		}
		
	}
}
