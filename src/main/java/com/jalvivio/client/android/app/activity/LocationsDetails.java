/*
 * Shows one store's details: a map centred on the store with a marker, an address text whose phone
 * number can be tapped, and six action buttons whose labels and actions come from resource arrays.
 * The store comes from the intent extras or the saved state; without one the activity opens
 * LocationsList and finishes. The signed-in check and the check-in both use the static
 * AppUtil.sPxAPI, and card numbers are shared with other screens through preferences keys such as
 * "store", "short_card_number" and "printed_card_number". onCreate sets the layout and wires the
 * buttons, each onResume rebuilds the map and refreshes the signed-in text, and CheckInProcess
 * reports a check-in in a dialog.
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvivio.client.android.api.CheckinReply;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Store;
import com.jalvivio.client.android.api.exception.PxAlreadyCheckedInException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationsDetails extends FragmentActivity{
    private static final String TAG = LocationsDetails.class.getSimpleName();
    /**
     * Set by setupMap on each resume and read by onPause and changeLocation.
     */
    private GoogleMap map;
    private Store mStore;
    private AsyncTask<?, ?, ?> mTask;
    /**
     * Fallback start point for directions when the device has no last known location; filled only
     * from intent extras in onCreate.
     */
    private Double mDeliveredLocationLong;
    private Double mDeliveredLocationLat;
    /**
     * None of these six statics is assigned in this class, so each holds 0; they only give the
     * arrays below their six entries.
     */
    static int intCall;
    static int intDirections;
    static int intCheckin;
    static int intReservations;
    static  int intMenu;
    static int intOrderOnline;
    /**
     * idArray is static, so it is initialised before this instance field even though it is
     * declared later; this gives six button slots.
     */
    private Button[] Loc_details_btns=new Button[idArray.length];
    /**
     * Each entry is replaced in ButtonsFunctionality by the view id looked up from the name at the
     * same index of btn_names.
     */
    int[] int_btns={intCall,intDirections,intCheckin,intReservations,intMenu,intOrderOnline};
    /**
     * Index i names the view id for button slot i, whose label and action come from the resource
     * array location_details_button_(i+1).
     */
    String[] btn_names={"location_details_call_btn","location_details_directions_btn","location_details_checkin_btn","location_details_reservation_btn","location_details_menu_btn","location_details_order_online_btn"};
    private static final int[] idArray = {intCall, intDirections, intCheckin, intReservations, intMenu, intOrderOnline};
    TypedArray typedArray;
    int details;
    /**
     * Each URL is item 2 of a button's resource array; for call, directions and check-in an empty
     * string selects the built-in action instead of the browser.
     */
    String alert_Message,call_func_url,direction_func_url,menu_func_url,reservation_func_url,order_func_url,check_func_url;
    Boolean isSignedIn;
    Buttonenums btnenums;
    String ButtonName,enumName; // Buttons are set dynamically from resources

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are read first; the saved state below then overrides the store, so a recreated
        // activity keeps the store it was saving.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("store")) {
                mStore = (Store) extras.getSerializable("store");
            }
            if (extras.containsKey("last_location_long")) {
                mDeliveredLocationLong = (Double) extras.getSerializable("last_location_long");
            }
            if (extras.containsKey("last_location_lat")) {
                mDeliveredLocationLat = (Double) extras.getSerializable("last_location_lat");
            }
        }

        if (savedInstanceState != null) {
            // Puts back the shared API object written by onSaveInstanceState, so the sign-in
            // checks in initialUISetup see it.
            if (savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
                AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);

            }
            if (savedInstanceState.containsKey("store")) {
                mStore = (Store) savedInstanceState.getSerializable("store");
            }
        }

        if (mStore == null) {
            // Opened by the Locations tab with no store (as after the app is started again): the
            // list is the locations screen that needs none.
            startActivity(new Intent(this, LocationsList.class));
            finish();
            return;
        }

        // Records "3" under "locations_tab"; onResume writes it again each time the screen
        // returns.
        AppUtil.saveStringToPrefs(LocationsDetails.this,"locations_tab","3");
        // Sets the layout; it must run before onResume, whose setupMap looks up the map fragment
        // in that layout.
        initialUISetup();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map is fetched and my-location turned on at each resume to pair with onPause turning
        // it off; signedUsers reruns so the description reflects a sign-in made on another screen.
        setupMap();
        AppUtil.saveStringToPrefs(LocationsDetails.this,"locations_tab","3");
        signedUsers();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Turns off the my-location layer while the screen is not in front; map was set by
        // setupMap in the preceding onResume.
        if (map.isMyLocationEnabled()) {
            map.setMyLocationEnabled(false);
        }
    }

    /**
     * method to set UI
     */
    public void initialUISetup() {
        // Android needs the window feature requested before setContentView, so these two calls
        // keep this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.location_detail);

        TextView tv = (TextView) findViewById(R.id.location_description_textview);
        /* check for user is signed in or not */
        isSignedIn = (AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn());

        // background 'back' button
        Button backBtn = (Button) findViewById(R.id.location_detail_back_btn);
        // bind button click
		   backBtn.setOnClickListener(new View.OnClickListener() {

	     	@Override
	     	 public void onClick(View v) {
		      	// The "activity" preference names the locations screen to go back to; when set,
		      	// returnActivity brings it forward, otherwise this screen closes.
		      	if( AppUtil.getStringToPrefs(LocationsDetails.this,"activity") != null){
            	   returnActivity();
	      	}else{
            	  finish();
           }
	    }

   });

        Button embeddedBrowserBtn = (Button) findViewById(R.id.embeddedbrowserbtn);
        // The boolean resource is read as its string form and parsed; new Boolean(String) is true
        // only for "true" in any case, and otherwise the button keeps its layout visibility with
        // no listener.
        String isBrowser = getString(R.bool.embedded_browser_enabled);
        Boolean isBrowserEnabled = new Boolean(isBrowser);
        if (isBrowserEnabled) {
            embeddedBrowserBtn.setVisibility(View.VISIBLE);
            embeddedBrowserBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The embedded browser opens only when URLValidation accepts.
                    URLValidation urlValidator = new URLValidation(LocationsDetails.this);
                    if (urlValidator.validateUrl()) {
                        Intent intent = new Intent(LocationsDetails.this, EmbeddedBrowser.class)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }

                }
            });
        }

        Button locationBtn = (Button) findViewById(R.id.locationbtn);
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LocationsDetails.this, LocationsList.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        // Signed in, signedUsers shows the card number and the account button; signed out, the tab
        // preferences are set with false and the address is shown without a card number.
        if(isSignedIn){
             signedUsers();
        }else{
            AppUtil.tab_Preferences(LocationsDetails.this, false);
            setLocationDescription(tv, null);
        }
       // Buttons are wired whatever the sign-in state.
       ButtonsFunctionality();
    }//initialUISetup method

    /**
     * Chooses which short card number to show. A number cached in preferences is used only when
     * the cached printed card equals the current token's printed card, cached short number and
     * store exist, the API returns a number, and the cached store code equals this store's code;
     * otherwise the API's number for this store is shown. A cached printed card that differs from
     * the current one shows no number.
     */
    private void signedUsers(){
        isSignedIn = (AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn());

        if(isSignedIn){

            TextView tv = (TextView) findViewById(R.id.location_description_textview);
            String shortCardNumber = AppUtil.sPxAPI.getShortCardNumberForLocation(LocationsDetails.this, mStore.getCode());
            String printedCardNumber = (AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber()).toString();
            if( AppUtil.getStringToPrefs(LocationsDetails.this,"printed_card_number" ) != null){
                if(printedCardNumber.equals( AppUtil.getStringToPrefs(LocationsDetails.this,"printed_card_number" ))) {
                    if( AppUtil.getStringToPrefs(LocationsDetails.this,"short_card_number" ) != null && AppUtil.getStringToPrefs(LocationsDetails.this,"store") != null  ) {
                        if(shortCardNumber != null){
                            String storecode= AppUtil.getStringToPrefs(LocationsDetails.this,"store");
                            String short_card_number = AppUtil.getStringToPrefs(LocationsDetails.this,"short_card_number");
                            // Both codes are trimmed so stray whitespace does not stop a match.
                            if(storecode.trim().equals(mStore.getCode().trim())){
                                setLocationDescription(tv, short_card_number);
                            }else{
                                setLocationDescription(tv, shortCardNumber);
                            }
                        }
                        else{
                            setLocationDescription(tv, shortCardNumber);
                        }

                    }else{
                        setLocationDescription(tv, shortCardNumber);
                    }

                } else {
                    // The cached numbers belong to another card, so no number is shown.
                    setLocationDescription(tv, null);
                }
            }else {
                if (shortCardNumber != null) {
                    setLocationDescription(tv, shortCardNumber);
                }
                else{
                    setLocationDescription(tv, null);
                }
            }



            /* Account button */

            Button accountBtn = (Button) findViewById(R.id.accountbtn);
            // The account button is shown only on this signed-in path; because this runs on each
            // resume, the account and home listeners are set again each time.
            accountBtn.setVisibility(View.VISIBLE);
            accountBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LocationsDetails.this, Balance.class)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            });


            Button homeBtn = (Button) findViewById(R.id.homebtn);
            homeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LocationsDetails.this, Home.class)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            });

        }

    }

    /**
     * Set functionality for buttons dynamically from resources
     */
    private void ButtonsFunctionality(){
        // Same string-to-Boolean parse as the embedded browser flag; when true the check-in button
        // is hidden instead of wired.
        String is_barcode = getString(R.bool.is_barcode_enabled);
        Boolean is_barcode_enabled = new Boolean(is_barcode);
        Resources res = getResources();
        //setting buttons dynamically
        for(int j=0;j<int_btns.length;j++){
            // getIdentifier returns 0 when no view id has that name.
            int_btns[j]= res.getIdentifier(btn_names[j], "id", getPackageName());
            Loc_details_btns[j]=((Button)findViewById(int_btns[j]));
        }

        // set text for all six buttons in location details screen from values resources
        for(int i=1;i<=6;i++)
        {
            try{
                int finalI= i-1;
                String arrayName = "location_details_button_"+i;
                details=res.getIdentifier(arrayName, "array", getPackageName());
                typedArray= res.obtainTypedArray(details);
                for(int l=0;l<typedArray.length();l++)
                {
                    ButtonName= typedArray.getString(l);
                    enumName=typedArray.getString(l);
                    if(l==0)
                    {
                        Loc_details_btns[finalI].setText(ButtonName); // set button Name dynamically from resource
                    }
                    else if(l==1){
                        // set Functionality dynamically from resource
                        btnenums = Buttonenums.valueOf(enumName.trim().toUpperCase().toLowerCase() ); // match the button enum with button name
                        switch(btnenums){
                            case call:
                                Loc_details_btns[finalI].setOnClickListener(callfunction);
                                call_func_url=typedArray.getString(2); // get the call button call url from resource
                                break;
                            case directions:
                                Loc_details_btns[finalI].setOnClickListener(directionfunction);
                                direction_func_url=typedArray.getString(2); // get the direction button call url from resource
                                break;
                            case checkin:
                                if(!is_barcode_enabled)
                                {
                                    Loc_details_btns[finalI].setOnClickListener(checkinfunction);
                                    check_func_url=typedArray.getString(2); // get the checkin button call url from resource
                                }
                                else{
                                    Loc_details_btns[finalI].setVisibility(View.GONE);
                                }
                                break;
                            case reservations:
                                Loc_details_btns[finalI].setOnClickListener(reservationfunction);
                                reservation_func_url=typedArray.getString(2); // get the reservation button call url from resource
                                break;
                            case menu:
                                Loc_details_btns[finalI].setOnClickListener(menufunction);
                                menu_func_url=typedArray.getString(2);  // get the menu button call url from resource
                                break;
                            case orderonline:
                                Loc_details_btns[finalI].setOnClickListener(orderonlinefunction);
                                order_func_url=typedArray.getString(2); // get the order button call url from resource
                                break;
                        }

                    }

                }
                // Returns the TypedArray to the system; it is skipped when an exception is thrown
                // earlier in the iteration.
                typedArray.recycle();

            } catch(Exception e){
                // Any failure, such as a missing array or an unknown action name, stops the loop,
                // so this and all later buttons keep their layout text and get no listener.
                e.printStackTrace();
                break;
            }

        }

    }

    // setting location description
    private void setLocationDescription(TextView locationDescriptionview,
                                        String shortCardNumber) {
        // The text comes from AppUtil.formatLocationInformation, with the card number included
        // when one is passed.
        String addressString = AppUtil.formatLocationInformation(LocationsDetails.this, mStore, shortCardNumber, true);
        String phone = mStore.getAddress().getPhone();

        if (phone != null && !phone.equals("")) {
            String phoneFormat = AppUtil.formatPhone(phone);

            if (addressString.contains(phoneFormat)) {
                // The clickable range is where the formatted phone first appears: for a
                // 14-character phone starting at index 20, the span covers 20 up to 34, end
                // exclusive.
                int phoneLength = phoneFormat.length();
                int phoneStartingIndex = addressString.indexOf(phoneFormat);
                int phoneEndingIndex = phoneStartingIndex + phoneLength;
                // LinkMovementMethod is what delivers taps to the ClickableSpan.
                locationDescriptionview.setMovementMethod(LinkMovementMethod.getInstance());
                // BufferType.SPANNABLE makes getText return a Spannable, which the cast below
                // relies on.
                locationDescriptionview.setText(addressString, TextView.BufferType.SPANNABLE);
                Spannable mySpannable = (Spannable) locationDescriptionview.getText();
                ClickableSpan myClickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // The raw stored phone, not its formatted form, is passed to the dialer.
                        makeCall(LocationsDetails.this.mStore.getAddress().getPhone());
                    }
                };
                mySpannable.setSpan(myClickableSpan, phoneStartingIndex, phoneEndingIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } else {
            locationDescriptionview.setText(addressString);
        }
    }

    /**
     * Set up the map with a location pin, etc.
     */
    private void setupMap() {
        // The fragment comes from the layout set in initialUISetup.
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        map.setMyLocationEnabled(true);
        changeLocation();

    }

    /**
     * Changes the map to focus on a new location.
     */
    private void changeLocation() {
        if(mStore!=null) {
            LatLng storeLatLng =  new LatLng( mStore.getLatitude(), mStore.getLongitude());
            // The camera jumps to the store at zoom 15, then animates to zoom 14 on the same
            // point, so it ends at 14 after a short zoom-out.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(storeLatLng, 15));

            // Creates a CameraPosition from the builder
            CameraPosition campos = new CameraPosition.Builder()
                    .target(new LatLng(mStore.getLatitude(), mStore.getLongitude())).zoom(14).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(campos));

            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // Adds a marker
            map.addMarker(new MarkerOptions().position(new LatLng(mStore.getLatitude(), mStore.getLongitude())).title(mStore.getName()));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // PX API
        outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
        outState.putSerializable("store", mStore);

        super.onSaveInstanceState(outState);
    }

    // for calling external browser
    private void openExternalBrowser(String passURL){
        // ACTION_VIEW with the BROWSABLE category hands the URL, parsed as given, to whatever app
        // handles it.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setData(Uri.parse(passURL));
        startActivity(i);
    }

    /**
     *
     * This method is for Direction button click to open Map for directions.
     *
     */
    public void getMapDirections() {

        // The start point is the device's last location, or else the coordinates from the intent;
        // the store is always the destination.
        Location myLocation = AppUtil.getMyLastLocation(LocationsDetails.this);
        StringBuilder urlAddress = new StringBuilder();
        Double lat;
        Double lng;
        if (myLocation != null) {
            lat = myLocation.getLatitude();
            lng = myLocation.getLongitude();
        }
        else {
            lat = mDeliveredLocationLat;
            lng = mDeliveredLocationLong;
        }
        if (lat != null && lng != null) {
            urlAddress.append("http://maps.google.com/maps?");
            urlAddress.append("saddr=");
            urlAddress.append(lat);
            urlAddress.append(",");
            urlAddress.append(lng);
            urlAddress.append("&");
            urlAddress.append("daddr=");
            urlAddress.append(mStore.getLatitude());
            urlAddress.append(",");
            urlAddress.append(mStore.getLongitude());

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlAddress.toString()));
            startActivity(intent);

        } else {
            // Neither source gave a start point, so only a toast is shown.
            Toast.makeText(LocationsDetails.this, getText(R.string.no_location), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Opens the dialer with the given phone number if the device has telephony.
     *
     */
    private void makeCall(String phoneNumber) {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Devices reporting PHONE_TYPE_NONE do nothing.
        if ((tm != null) && (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            String url = "tel:" + phoneNumber;
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    OnClickListener callfunction=new OnClickListener() {
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        public void onClick(View v) {

            // An empty URL selects the built-in action: with R.bool.boudin true it opens
            // LocationsMap with this store's code as the "storeCode" extra, otherwise it dials the
            // store phone when one exists.
            if (call_func_url.isEmpty() ) { //default call function from LocationsDetails Activity
              if(getResources().getBoolean(R.bool.boudin)){
                    Intent i=new Intent(LocationsDetails.this, LocationsMap.class);
                    Log.e("in store code", mStore.getCode() == null ? "null" : mStore.getCode());
                    i.putExtra("storeCode", mStore.getCode());
                    startActivity(i);
                }else{
                    String phoneNumber = mStore.getAddress().getPhone();
                    if (phoneNumber != null) {
                        makeCall(mStore.getAddress().getPhone());
                    }
                 }
            }else{
                openExternalBrowser(call_func_url);
            }
        }

    };
    @SuppressLint("NewApi")
	OnClickListener directionfunction=new OnClickListener()
    {
        public  void onClick(View v)
        {
            // An empty URL opens map directions built by getMapDirections; otherwise the
            // configured URL opens in the browser.
            if (direction_func_url.isEmpty() ) {  //default directions function from LocationsDetails Activity
                getMapDirections();
            }else {
                openExternalBrowser(direction_func_url);
            }
        }
    };
    OnClickListener menufunction=new OnClickListener()
    {
        public  void onClick(View v)
        {
            // Menu, reservation and order buttons have no built-in action; they always open their
            // configured URL.
            openExternalBrowser(menu_func_url);
        }
    };
    OnClickListener reservationfunction=new OnClickListener()
    {
        public  void onClick(View v)
        {
            openExternalBrowser(reservation_func_url);
        }
    };
    OnClickListener  orderonlinefunction=new OnClickListener()
    {
        public  void onClick(View v)
        {
            openExternalBrowser(order_func_url);
        }
    };
    @SuppressLint("NewApi")
	OnClickListener checkinfunction=new OnClickListener()
    {
        public  void onClick(View v)
        {
            // An empty URL runs the built-in check-in: signed-out users get an alert, signed-in
            // users start CheckInProcess.
            if (check_func_url.isEmpty() ) {
                isSignedIn = (AppUtil.sPxAPI != null && AppUtil.sPxAPI.isSignedIn());
                if (!isSignedIn) {
                    final AlertDialog alert = new AlertDialog.Builder(LocationsDetails.this).create();
                    alert.setTitle("Oops!");
                    alert.setMessage("You need to sign in or register to check in to a location");
                    alert.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alert.cancel();

                        }
                    });

                    alert.show();
                }
                else{
                    new CheckInProcess().execute();
                }
            }
            else{
                openExternalBrowser(check_func_url);
            }
        }
    };

    /**
     * enumeration for Buttons in LocationDetail Screen
     */
    private enum  Buttonenums{
        /**
         * Constants are lowercase so they match the lowercased action names from the resource
         * arrays.
         */
        call, directions, checkin, reservations, menu, orderonline;
    }

    /**
     * This method is used for check in process to store server.
     *
     */
    private class CheckInProcess extends AsyncTask<Void, Void, Object> {
        Dialog d = null;
        Button dismissButton = null;
        TextView dialogTextView = null;
        TextView dialogTitle = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(LocationsDetails.this)) {
                AppUtil.notConnectedToast(LocationsDetails.this);
                // A task cancelled here does not get onPostExecute, so offline users see the toast
                // and no dialog.
                cancel(true); // this is to stop AsycTask execution
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object outcome;
            try {
                outcome = AppUtil.sPxAPI.checkIn(LocationsDetails.this, mStore);
            } catch (PxAlreadyCheckedInException e) {
                outcome = e;
                Log.d("LocationDetails", e.getMessage(), e);
            } catch (Exception e) {
                Log.e("LocationDetails", e.getMessage(), e);
                outcome = e;
            }
            return outcome;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            String resultContent = null;
            // A shortcode_in_header value of "0" puts the short card number in the body; any other
            // value puts it in the title.
            Boolean shortCodeInHeader = !getString(R.string.shortcode_in_header).equalsIgnoreCase("0");
            d = new Dialog(LocationsDetails.this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.result_dialog);
            d.setCancelable(true);
            dialogTitle = (TextView) d.findViewById(R.id.result_title);
            dialogTextView = (TextView) d.findViewById(R.id.result_detail);
            dialogTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            dismissButton = (Button) d.findViewById(R.id.dismiss_button);
            dismissButton.setText(getString(R.string.dismiss_button));
            dismissButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                }
            });

            if (result != null && result instanceof CheckinReply) {
                CheckinReply reply = (CheckinReply) result;
                dialogTitle.setText(getString(R.string.success_dialog_title) + (shortCodeInHeader ? reply.getShortCardNumber() : ""));
                dismissButton.setText(getString(R.string.ok_button));

                String expiration = " ";
                // Minutes left are the parsed expiry minus now, by integer division: an expiry 31
                // minutes 30 seconds away gives 1,890,000 ms, then 1890 s, then "31". The
                // millisecond interval is saved under "autoInterval"; a parse failure leaves the
                // blank.
                if (reply.getShortCardNumber() != null && reply.getShortCardNumber().length() > 0 && reply.getExpirationTime() != null && !reply.getExpirationTime().equals("")) {
                    try {
                        SimpleDateFormat disf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                        long interval = disf.parse(reply.getExpirationTime()).getTime() - (new Date().getTime());
                        expiration = "" + (interval / 1000 / 60);
                        AppUtil.saveStringToPrefs(LocationsDetails.this, "autoInterval", String.valueOf(interval));
                    } catch (Exception e) {
                        Log.e("LocationsDetails.beginCheckIn", "Unable to get checkin duration: " + e.getMessage());
                    }
                }

                resultContent = getString(R.string.checkin_short_card_num_text) + (shortCodeInHeader ? "" : reply.getShortCardNumber()) + getString(R.string.checkin_expires_prefix).trim() + expiration + getString(R.string.checkin_expires_suffix);

                // Setting locationDetails textbox too..
                if (reply != null && reply.getShortCardNumber() != null) {
                    TextView locationDescriptionview = (TextView) findViewById(R.id.location_description_textview);
                    setLocationDescription(locationDescriptionview, reply.getShortCardNumber());
                }

                // When the cached store is this store, the plain cached numbers are cleared and
                // the new ones stored under the loc_ keys, so signedUsers takes its no-cache
                // branch on the next resume.
                if( AppUtil.getStringToPrefs(LocationsDetails.this,"store") != null &&  AppUtil.getStringToPrefs(LocationsDetails.this,"store").trim().equals(mStore.getCode().trim())){
                    AppUtil.saveStringToPrefs(LocationsDetails.this,"short_card_number",null);
                    AppUtil.saveStringToPrefs(LocationsDetails.this,"loc_short_card_number", reply.getShortCardNumber());
                    AppUtil.saveStringToPrefs(LocationsDetails.this,"printed_card_number",null);
                    AppUtil.saveStringToPrefs(LocationsDetails.this,"loc_printed_card_number",reply.getPrintedCardNumber());
                }

            } else if (result != null && result instanceof PxAlreadyCheckedInException) {
                // Already checked in
                PxAlreadyCheckedInException e = (PxAlreadyCheckedInException) result;
                // A known short card number means an existing check-in; without one the title
                // reports the limit being exceeded.
                if (e.getShortCardNumber() != null && e.getShortCardNumber().length() > 0) {
                    alert_Message=getString(R.string.already_checked_in_title);
                    String expiration = e.getExpiration() != null ? e.getExpiration().toString() : " ";
                    Log.v("LocationsDetails.beginCheckin()", "e.getExpiration: " + e.getExpiration());
                    TextView locationDescriptionview = (TextView) findViewById(R.id.location_description_textview);
                    setLocationDescription(locationDescriptionview, e.getShortCardNumber());
                    // Here the expiry is already a Date, so no parsing is needed; the minute count
                    // and "autoInterval" are computed as for a new check-in.
                    if (e.getExpiration() != null &&  e.getExpiration() instanceof Date) {
                        long interval = e.getExpiration().getTime() - new Date().getTime();
                        expiration = "" + (interval / 1000 / 60);
                        AppUtil.saveStringToPrefs(LocationsDetails.this, "autoInterval", String.valueOf(interval));
                    }

                    resultContent = getString(R.string.checkin_short_card_num_text) + 	(shortCodeInHeader ? "" : e.getShortCardNumber()) + getString(R.string.checkin_expires_prefix).trim() + expiration + getString(R.string.checkin_expires_suffix);

                    if( AppUtil.getStringToPrefs(LocationsDetails.this,"store") != null)
                    {String storecode= AppUtil.getStringToPrefs(LocationsDetails.this,"store");
                        if(storecode.trim().equals(mStore.getCode().trim())){
                            AppUtil.saveStringToPrefs(LocationsDetails.this,"short_card_number",null);
                            AppUtil.saveStringToPrefs(LocationsDetails.this,"loc_short_card_number", e.getShortCardNumber());
                            // The printed card number is taken from the current token, not from
                            // the exception.
                            String printed_card_number = (AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber()).toString();
                            AppUtil.saveStringToPrefs(LocationsDetails.this,"loc_printed_card_number",printed_card_number);
                        }
                    }

                } else {
                    alert_Message=getString(R.string.max_limit_exceed_title);
                }
                dialogTitle.setText(alert_Message + (shortCodeInHeader && e.getShortCardNumber() != null ? e.getShortCardNumber() : ""));
                dismissButton.setText(getString(R.string.dismiss_button)); // set back as dismiss
                // button

            } else if (result != null && result instanceof Exception) {
                Exception e = (Exception) result;
                // A NullPointerException gets the already-checked-in title and any other exception
                // the error title; either way the body is the exception's message.
                if (result instanceof NullPointerException) {
                    dialogTitle.setText(getString(R.string.already_checked_in_title));
                    dismissButton.setText(getString(R.string.dismiss_button));
                } else {
                    dialogTitle.setText(getString(R.string.error_dialog_title));
                    dismissButton.setText(getString(R.string.dismiss_button));
                }
                resultContent = e.getMessage();
            }
            dialogTextView.setText(resultContent);
            d.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Whenever a configuration change reaches this activity, it requests portrait orientation.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        // Cancels any task held in mTask before leaving.
        if (mTask != null) {
            mTask.cancel(true);

        }
        // Back follows the same routing as the on-screen back button.
        if (AppUtil.getStringToPrefs(LocationsDetails.this,"activity") != null){
            returnActivity();
        } else {
            super.onBackPressed();
        }
    }

    private void returnActivity(){
        // "list" brings LocationsList forward and "map" brings LocationsMap forward; any other
        // value starts nothing and this screen stays open.
        if ("list".equals(AppUtil.getStringToPrefs(LocationsDetails.this,"activity"))) {
            Intent gotoList = new Intent(LocationsDetails.this, LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(gotoList);
        }else if ("map".equals(AppUtil.getStringToPrefs(LocationsDetails.this,"activity"))){
            Intent gotoMap = new Intent(LocationsDetails.this, LocationsMap.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(gotoMap);
        }

    }

}
