/*
 * Shows the user's printed card number as text and as a QR code image, and wires the bottom
 * navigation buttons. onCreate copies the "curr_item" preference into "dash_index", and the
 * account, locations and browser buttons clear "dash_index" before leaving. The account button's
 * target depends on AppUtil.PREF, and the locations button's on the "locations_tab" value that
 * LocationsMap sets to "2".
 */
package com.jalvivio.client.android.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

@SuppressLint("NewApi")
/**
 * MyQRCode Screen.
 * 
 */
public class QRScreen extends Activity {
 
    ImageView                img_QRCode;

   	/** QRCodeEncoder object. */
    QRCodeEncoder                qrCodeEncoder;
   
	private static ToggleButton select;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
    
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.qr_code_layout);
		  // Copied only when a current item is stored; otherwise dash_index keeps whatever it held
		  // before.
		  if (AppUtil.getStringToPrefs(QRScreen.this, "curr_item") != null) 
	        {
	        	AppUtil.saveStringToPrefs(QRScreen.this, "dash_index", AppUtil.getStringToPrefs(QRScreen.this, "curr_item"));
	        }
		generateQRImage();
	}

	/**
	 * Created myQrCode key with the Users Barcode Number and call the "Encode
	 * As Bitmap"to generate QR image.
	 */
	private void generateQRImage() {

		// Needs AppUtil.sPxAPI to hold token info already; the same number is shown and encoded.
		String printedCardNumber = AppUtil.sPxAPI.getTokenInfo()
				.getPrintedCardNumber().toString();
		TextView txt_cardnumber = (TextView) findViewById(R.id.card_number);
		Button btn_back = (Button)findViewById(R.id.back_button);
		
		txt_cardnumber.setText(printedCardNumber);

		img_QRCode = (ImageView) findViewById(R.id.img_qrcode);
		
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Starts Home without the reorder-to-front flag that the home button adds.
				Intent intent = new Intent(QRScreen.this,
						Home.class);

				startActivity(intent);
				
			}
		});
		
		Button accountBtn = (Button) findViewById(R.id.accountbtn);
		accountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            AppUtil.saveStringToPrefs(QRScreen.this, "dash_index", null);

				// 0 opens Balance and leaves PREF as it is; 1, 2 and 3 open their screens and
				// reset PREF to 0, so the next tap opens Balance; any other value does nothing.
				if (AppUtil.PREF == 0) 
				{
				Intent intent = new Intent(QRScreen.this, Balance.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				}
				else if (AppUtil.PREF == 1) 
				{
					Intent intent = new Intent(QRScreen.this, EditAccount.class);
					startActivity(intent);
					AppUtil.PREF = 0;

				}
				else if(AppUtil.PREF == 2){
					
					Intent intent = new Intent(QRScreen.this, RechargeActivity.class);
					startActivity(intent);
					AppUtil.PREF = 0;
				}else if (AppUtil.PREF == 3) 
				{
					Intent intent = new Intent(QRScreen.this, LocationSettings.class);
					startActivity(intent);
					AppUtil.PREF = 0;

				}

			}
		});
		Button homeBtn = (Button) findViewById(R.id.homebtn);
		homeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(QRScreen.this,
						Home.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			}
		});

		Button locationBtn = (Button) findViewById(R.id.locationbtn);
		locationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                AppUtil.saveStringToPrefs(QRScreen.this, "dash_index", null);
   
                String location_pref = AppUtil.getStringToPrefs(QRScreen.this, "locations_tab");
		
				// Reopens the locations screen last shown: "2" opens the map and "3" the details;
				// any other value, including none, opens the list.
				if ("2".equals(location_pref)) 
				{
					startActivity(new Intent(QRScreen.this,
							LocationsMap.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
				else if ("3".equals(location_pref)) 
				{
					startActivity(new Intent(QRScreen.this,
							LocationsDetails.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
					
				}else
				{
					startActivity(new Intent(QRScreen.this,
							LocationsList.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
				
			}
		});

		
		// The same view as homeBtn above. setClickable(false) comes after setOnClickListener, which
		// had made it clickable, so taps no longer reach that listener.
		select = (ToggleButton) findViewById(R.id.homebtn);
		select.setPressed(true);
		select.setClickable(false);
		Button embeddedBrowserBtn = (Button) findViewById(R.id.embeddedbrowserbtn);
		String isBrowser = getString(R.bool.embedded_browser_enabled);
		Boolean isBrowserEnabled = new Boolean(isBrowser);
		if(isBrowserEnabled){
		embeddedBrowserBtn.setVisibility(View.VISIBLE);
		embeddedBrowserBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                AppUtil.saveStringToPrefs(QRScreen.this, "dash_index", null);

				URLValidation urlValidator = new URLValidation(QRScreen.this);
				// The browser opens only when URLValidation accepts the URL.
				if (urlValidator.validateUrl()){
					startActivity(new Intent(QRScreen.this,EmbeddedBrowser.class)
							.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				}
			}
		});
		}
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
		        .getDefaultDisplay();
		        Point point = new Point();
		        display.getSize(point);
		        int width = point.x;
		        int height = point.y;
		        // The QR side is three quarters of the shorter screen side in integer pixels; on
		        // 1080 by 1920 that is 1080 * 3 / 4 = 810.
		        int smallerDimension = width < height ? width : height;
		        smallerDimension = smallerDimension * 3 / 4;

		        qrCodeEncoder = new QRCodeEncoder(printedCardNumber, null,
		        		BarcodeFormat.QR_CODE.toString(), smallerDimension);

		        try 
		        {
		            // An encoding failure is only logged, and the image view gets no bitmap from
		            // this code.
		            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
		            img_QRCode.setImageBitmap(bitmap);
		            img_QRCode.setVisibility(1);
		        } catch (WriterException e) 
		        {
		            e.printStackTrace();
		        }
		
		
	
	}
}
