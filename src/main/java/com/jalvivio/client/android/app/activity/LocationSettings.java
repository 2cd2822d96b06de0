/*
 * Manages a screen with two checkboxes: one for location, kept in step with the GPS provider, and
 * one for notifications, whose state is stored under "gcm_checkbox_mode". The activity and a
 * background poll share location state through the stored strings "location_geofence" and
 * "location_service" and through the fields isGPSEnabled and chk_location_settings. setupUI and
 * onResume read the GPS provider, set the checkbox, and pass the result to Geofencing. They then
 * start or stop a one-second poll depending on "location_geofence". A background request fetches
 * region definitions and shows or hides the geofence rows depending on whether any regions come
 * back.
 */
package com.jalvivio.client.android.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalvivio.client.android.api.GeoRegions;
import com.jalvivio.client.android.api.RegionDefinitions;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationSettings extends DrawerActivity {
    /**
     * Non-null only while polling runs; startTimerTask and stopTimerTask use null as the "not
     * running" marker.
     */
    private Timer timer;
    private LocationManager locationManager;
    /**
     * Cached GPS provider state, refreshed in onCreate and onResume and on each poll tick;
     * onCheckboxClicked decides from this cached value, not from a fresh query.
     */
    private boolean isGPSEnabled = false;
    private final static String TAG = Geofencing.class.getSimpleName();

    private CheckBox chk_location_settings, gcm_notification_checkbox;

    private LinearLayout geofencetextLayout, geofencetoggleLayout;

    /**
     * Last stored notification choice, read once in setupUI.
     */
    private String gcm_checkbox_State;

    // Polls the GPS provider state and records when the user turned location services back on
   private class GpsPollTask extends TimerTask {
        /**
         * Runs on the Timer's own thread, not the UI thread, once per second. Example: the user
         * unchecks the box, which clears "location_service". Turning GPS off then makes a tick
         * store "location_service" = "true". Turning GPS back on makes the next tick store
         * "location_geofence" = "true", so the next onResume stops polling.
         */
        @Override
        public void run() {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!isGPSEnabled && !chk_location_settings.isChecked()) {
                AppUtil.saveStringToPrefs(LocationSettings.this, "location_service", "true");
            } else if (isGPSEnabled && !chk_location_settings.isChecked()) {
                String locationService = AppUtil.getStringToPrefs(LocationSettings.this, "location_service");
                if (locationService != null && locationService.trim().equals("true")) {
                    AppUtil.saveStringToPrefs(LocationSettings.this, "location_geofence", "true"); 
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The GPS state must be read before setupUI, which uses isGPSEnabled to set the checkbox
    	// and Geofencing.
    	super.onCreate(savedInstanceState);
    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        AppUtil.PREF = 3;
        AppUtil.saveIntegerToPrefs(getApplicationContext(), "location_settings", 3);
    	setupUI();
    }

    /**
     * Inflates the layout and adds it to the inherited frameLayout at index 0, hiding its header,
     * the title and the bottom bar.
     */
    public void setupUI() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.location_settings, null, false);
        RelativeLayout location_set_header = (RelativeLayout) contentView.findViewById(R.id.location_set_header);
        location_set_header.setVisibility(View.GONE);
        titleTextView.setVisibility(View.GONE);
        LinearLayout bottombar = (LinearLayout) contentView.findViewById(R.id.bottombar);
        bottombar.setVisibility(View.GONE);
        frameLayout.addView(contentView, 0);
        
        // The activity's findViewById finds these views only because contentView was added to
        // frameLayout just above.
        chk_location_settings = (CheckBox) findViewById(R.id. location_setting_checkbox);
        geofencetextLayout	=	(LinearLayout) findViewById(R.id.layout_geofencetext);
        geofencetoggleLayout	=	(LinearLayout) findViewById(R.id.layout_geofence);
        gcm_notification_checkbox	=	(CheckBox) findViewById(R.id. gcm_notification_checkbox);
        // The notification box is restored only when the stored value is exactly "true" or
        // "false"; any other value leaves the layout's default.
        if(AppUtil.getStringToPrefs(LocationSettings.this,"gcm_checkbox_mode") != null){
        	gcm_checkbox_State=AppUtil.getStringToPrefs(LocationSettings.this,"gcm_checkbox_mode");
        	 if(gcm_checkbox_State.equals("true"))
     		 	gcm_notification_checkbox.setChecked(true);
     		 if(gcm_checkbox_State.equals("false"))
     	    	gcm_notification_checkbox.setChecked(false);
        }
        
        
        // Runs asynchronously; its result reaches onPostExecute on the UI thread after the GPS
        // handling below has finished.
        new GetRegions().execute();

        if (isGPSEnabled) {
            chk_location_settings.setChecked(true);
            startGeofence(true);
        } else {
            chk_location_settings.setChecked(false);
            startGeofence(false);
        }
        // A stored "false" means the user unchecked the box, so polling starts and checkSettings
        // adjusts the box. Any other stored value stops polling and checks the box. With no stored
        // value, the GPS-based state set above stands.
        if (AppUtil.getStringToPrefs(LocationSettings.this, "location_geofence") != null) {
            if (AppUtil.getStringToPrefs(LocationSettings.this, "location_geofence").equals("false")) {
                startTimerTask();
                checkSettings();
            } else {
                stopTimerTask();
                chk_location_settings.setChecked(true);
            }
        }
    }

    /**
     * Stores the box's new state as "true" or "false" under "gcm_checkbox_mode", which setupUI
     * reads back.
     */
    public void ongcmCheckboxClicked(View view)
    {
    	gcm_notification_checkbox = (CheckBox) view;
        if (gcm_notification_checkbox.isChecked()) {
            AppUtil.saveStringToPrefs(LocationSettings.this, "gcm_checkbox_mode", "true");
        } else {
            AppUtil.saveStringToPrefs(LocationSettings.this, "gcm_checkbox_mode", "false");
        }
    	
    	
    }
    
    
    /**
     * Checking the box while GPS is off shows a dialog whose OK button unchecks it, and stores
     * nothing. Checking it while GPS is on enables geofencing and stores "true". Unchecking stores
     * "false" and starts polling.
     */
    public void onCheckboxClicked(View view) {
        chk_location_settings = (CheckBox) view;
        if (chk_location_settings.isChecked()) {
            if (!isGPSEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.location_settings_alert_title);
                builder.setMessage(R.string.location_settings_alert_message);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        chk_location_settings.setChecked(false);
                    }
                });
                builder.show();
                // This runs right away, since show() does not wait for the dialog to be answered.
                startGeofence(false);
            } else {
                startGeofence(true);
                AppUtil.saveStringToPrefs(LocationSettings.this, "location_geofence", String.valueOf(chk_location_settings.isChecked()));
            }
        } else {
            AppUtil.saveStringToPrefs(LocationSettings.this, "location_geofence", String.valueOf(chk_location_settings.isChecked()));
            // Clearing the mark means GpsPollTask stores "location_geofence" = "true" only after
            // it has seen GPS off since this uncheck.
            AppUtil.saveStringToPrefs(LocationSettings.this, "location_service", null);
            startGeofence(false);
            if (timer == null) {
                startTimerTask();
            }
        }
    }

    /**
     * Builds a new Geofencing on every call and keeps no reference to it.
     */
    public void startGeofence(boolean enabled) {
        Geofencing geofence = new Geofencing(this, enabled);
        geofence.startGeofence();
    }

    /**
     * Refreshes the GPS state, for example after the user returns from the system settings. The
     * checkbox is overridden with that state before the stored flags are checked. On first launch
     * this runs right after onCreate, so the GPS read and the startGeofence call happen twice.
     */
    @Override
    public void onResume() {
        super.onResume();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        chk_location_settings.setChecked(isGPSEnabled);
        startGeofence(isGPSEnabled);
        if (AppUtil.getStringToPrefs(LocationSettings.this, "location_geofence") != null) {
            if (AppUtil.getStringToPrefs(LocationSettings.this, "location_geofence").equals("false")) {
                if (timer == null) {
                    startTimerTask();
                }
                // checkSettings runs in both branches here, unlike setupUI, so the box may end up
                // differing from isGPSEnabled.
                checkSettings();
            } else {
                stopTimerTask();
                chk_location_settings.setChecked(isGPSEnabled);
                checkSettings();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Polling goes on while the screen is paused (GPS is switched in the system settings) and
        // ends with the screen.
        stopTimerTask();
        super.onDestroy();
    }

    /**
     * Does nothing if a timer already exists; the first tick runs at once (delay 0), then every
     * 1000 ms.
     */
    public void startTimerTask() {
        if (timer == null) {
            timer = new Timer();
            try {
            timer.scheduleAtFixedRate(new GpsPollTask(), 0, 1000);
            }catch(Exception e){}
        }
    }

    public void stopTimerTask() {
        if (timer != null) {
            // A cancelled java.util.Timer cannot be rescheduled, so the field is nulled so that
            // startTimerTask builds a new one.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * This local variable shadows the field and looks up the same view by ID. When
     * "location_service" is "true", the box follows the GPS state; otherwise locationServices
     * decides.
     */
    public void checkSettings() {
        CheckBox chk_location_settings = (CheckBox) findViewById(R.id. location_setting_checkbox);
        if (AppUtil.getStringToPrefs(LocationSettings.this, "location_service") != null) {
            if (AppUtil.getStringToPrefs(LocationSettings.this, "location_service").equals("true")) {
                chk_location_settings.setChecked(isGPSEnabled);
            }else{
            	locationServices();
            }
        }else{
        	locationServices();
        }

       
    }

    /**
     * The box is unchecked only when "location_geofence" is exactly "false". Any other value, or
     * no value, checks it, even if GPS is off.
     */
    private void locationServices() {
    	 if (AppUtil.getStringToPrefs(LocationSettings.this, "location_geofence") != null) {
             if (AppUtil.getStringToPrefs(LocationSettings.this, "location_geofence").equals("false")) {
                 chk_location_settings.setChecked(false);
             } else {
                 chk_location_settings.setChecked(true);
             }
         }else{
       	  chk_location_settings.setChecked(true);
         }
	}

	@Override
    public void onBackPressed() {
		// Resets the inherited currentPosition to -1 before the inherited back handling runs.
		currentPosition = -1;
        super.onBackPressed();
    }

    /**
     * Fetches region definitions through AppUtil.sPxAPI on a background thread.
     */
    public class GetRegions extends AsyncTask<Void, Void, Object> {

        public RegionDefinitions regionDefinitions;

        public GetRegions() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Void... params) {
            // If any of the three caught exceptions occurs, it is logged and regionDefinitions
            // stays null, so null is returned.
            try {
                regionDefinitions = AppUtil.sPxAPI.getRegionDefinitions(LocationSettings.this);
            } catch (IOException e) {
                Log.e(TAG + ".GetRegionDefinitions.doInBackground", e.getMessage(), e);
            } catch (PxException e) {
                Log.e(TAG + ".GetRegionDefinitions.doInBackground", e.getMessage(), e);
            } catch (PxInvalidTokenException e) {
                Log.e(TAG + ".GetRegionDefinitions.doInBackground", e.getMessage(), e);
            }
            return regionDefinitions;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (result instanceof PxException) {
            } else if (result instanceof PxInvalidTokenException) {
            } else if (result instanceof IOException) {
            }
            // A null result leaves the geofence rows as they were. Otherwise the rows are shown
            // for a non-empty region list and hidden for a null or empty one.
            if(result != null){
                RegionDefinitions regionDefinitions = (RegionDefinitions) result;
                List<GeoRegions> getGeoRegions=regionDefinitions.getGeoRegions();
                if(getGeoRegions != null  && getGeoRegions.size() >0) {
                	geofencetextLayout.setVisibility(View.VISIBLE);
                	geofencetoggleLayout.setVisibility(View.VISIBLE); 	
                }else{
                	geofencetextLayout.setVisibility(View.GONE);
                	geofencetoggleLayout.setVisibility(View.GONE);
                }
                
            }
        }
    }
}
