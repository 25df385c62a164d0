/*
 * Activity that collects a signature, drawn on a gesture view or taken as a camera photo, together
 * with a typed name. It returns the result as a base64 JPEG with the caller's labels drawn beneath
 * it. The fields capturingImage and capturedBitmap carry the mode between onClick, init,
 * onActivityResult and saved state, and decide whether the drawing overlay or the photo view is
 * shown. init rebuilds the whole layout, so each caller saves the typed name before calling it and
 * puts it back afterwards.
 */
package com.renvovia.plugins.signature;

import android.app.Activity;
import android.content.Intent;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

import org.jalvarex.gobizmo.AP0000001204.R;

public class CaptureSignatureActivity extends Activity implements OnClickListener {

	private Gesture mGesture;
	public String sanFsoText;
	public String perIdDateText;
	public String locationText;
	private String screenName;

	private Button capture;
	private static final int PICTURE_RESULT = 100;
	private ImageView signatureImage;
	private Bitmap capturedBitmap;
	private LinearLayout overlay;
	private EditText name;
	private Button mDoneButton;
	private Button mDiscardButton;
	private Button clear;
	private Signature_gesture gestureView;

	/**
	 * True in photo mode; init and onRestoreInstanceState use it to show the image view instead of
	 * the drawing overlay.
	 */
	private boolean capturingImage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			screenName = extras.getString("screen");
			sanFsoText = extras.getString("sanFsoText");
			perIdDateText = extras.getString("perIdDateText");
			locationText = extras.getString("locationText");
			// Leaves room for the screen name plus ": " so the description stays within 50
			// characters; e.g. screen "Customer" (8 characters) gives 40.
			maxLength = 50 - (screenName.length() + 2);
		}
		// Must follow the maxLength assignment, because init builds the length filter from it.
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mGesture != null) {
			outState.putParcelable("gesture", mGesture);
		}

		if (screenName != null) {
			outState.putString("screen", screenName);
		}

		if (sanFsoText != null) {
			outState.putString("sanFsoText", sanFsoText);

		}
		if (perIdDateText != null) {
			outState.putString("perIdDateText", perIdDateText);

		}
		if (locationText != null) {
			outState.putString("locationText", locationText);

		}

		outState.putBoolean("capturingImage", capturingImage);
		if (capturedBitmap != null) {
			outState.putParcelable("capturedBitmap", capturedBitmap);
		}
		// name is assigned by init, which onCreate always calls, so it is set by the time state is
		// saved.
		if (name.getText().toString().length() > 0) {
			outState.putString("name", name.getText().toString());
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate, so the views built by init exist and can be updated here.
		mGesture = savedInstanceState.getParcelable("gesture");

		screenName = savedInstanceState.getString("screen");

		if (screenName != null) {
			maxLength = 50 - (screenName.length() + 2);
			// filterArray[1] still holds the letter filter set in init, so both filters stay
			// active.
			filterArray[0] = new InputFilter.LengthFilter(maxLength);
			name.setFilters(filterArray);
		}

		sanFsoText = savedInstanceState.getString("sanFsoText");

		if (sanFsoText == null) {
			sanFsoText = "";
		}

		perIdDateText = savedInstanceState.getString("perIdDateText");

		if (perIdDateText == null) {
			perIdDateText = "";
		}

		locationText = savedInstanceState.getString("locationText");

		if (locationText == null) {
			locationText = "";
		}

		capturingImage = savedInstanceState.getBoolean("capturingImage", false);
		capturedBitmap = savedInstanceState.getParcelable("capturedBitmap");

		if (capturingImage) {
			signatureImage.setVisibility(View.VISIBLE);
			overlay.setVisibility(View.GONE);

			if (capturedBitmap != null) {
				BitmapDrawable bitmapDrawable = new BitmapDrawable(capturedBitmap);
				signatureImage.setBackgroundDrawable(bitmapDrawable);
				mDoneButton.setEnabled(true);

			}
		} else {
			signatureImage.setVisibility(View.GONE);
			overlay.setVisibility(View.VISIBLE);
		}

		// This local shadows the field; this.name is the EditText.
		String name = savedInstanceState.getString("name");
		if (name != null) {
			this.name.setText(name);
		}

	}

	private int maxLength;
	private InputFilter[] filterArray = new InputFilter[2];

	/**
	 * Rejects the whole inserted chunk if any character is neither a letter nor a space, by
	 * returning "". Returning null keeps the input, so pasting "Ann 2" inserts nothing.
	 */
	InputFilter filter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {

				if (!((Character.isLetter(source.charAt(i))) || (source.charAt(i) == ' '))) {
					return "";
				}
			}
			return null;
		}
	};

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.done:

				if (name.getText().toString().trim().length() < 1) { // check if name has been filled
					Toast.makeText(this, "Please enter your name", Toast.LENGTH_SHORT).show();
					break;
				} else {

					// Goes ahead when something was drawn, or when photo mode holds a captured
					// picture.
					if (gestureView.isDrawn() || (capturingImage && (capturedBitmap != null))) {

						try {
							RelativeLayout target = (RelativeLayout) findViewById(R.id.capture);
							// The bitmap is the capture area plus a 120 px band. The band is
							// painted white, and four text lines at size 20 are drawn at x 10, 25,
							// 50, 75 and 100 px below the area.
							Bitmap bitmap = Bitmap.createBitmap(target.getWidth(), target.getHeight() + (40 * 3),
									Config.ARGB_8888);
							Canvas canvas = new Canvas(bitmap);
							target.draw(canvas);
							Paint mPaint = new Paint();
							mPaint.setColor(Color.WHITE);
							canvas.drawRect(0, target.getHeight(), target.getWidth(), target.getHeight() + (40 * 3),
									mPaint);
							mPaint.setColor(Color.BLACK);
							mPaint.setTextSize(20);
							canvas.drawText(sanFsoText, 10, target.getHeight() + 25, mPaint);
							canvas.drawText(perIdDateText, 10, target.getHeight() + 50, mPaint);
							canvas.drawText(locationText, 10, target.getHeight() + 75, mPaint);

							canvas.drawText(screenName + ": " + name.getText().toString(), 10,
									target.getHeight() + 100, mPaint);

							System.out.println("INSIDE Case DONE");

							// The description sent back repeats the last line drawn into the
							// image.
							String imageEncoded = encodeTobase64(bitmap);

							Intent intent = new Intent();
							intent.putExtra("ENCODED_SIGN", imageEncoded);
							intent.putExtra("description", screenName + ": " + name.getText().toString());
							System.out.println("Added Extra to Intent");
							setResult(Activity.RESULT_OK, intent);
							System.out.println("After setting Result");
							System.gc();
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					}
					else {
						Toast.makeText(this, "Signature not yet captured.", Toast.LENGTH_SHORT).show();
						break;
					}

				}

			case R.id.clear:
				// Leaves photo mode; init then adds a fresh gesture view, which empties the
				// drawing. The name is kept because init recreates the EditText.
				capturingImage = false;
				capturedBitmap = null;
				String nameValue = name.getText().toString();

				init();
				name.setText(nameValue);
				
				break;
			case R.id.discard:

				Intent intentEmpty = new Intent();
				// Sent with RESULT_CANCELED, which ActivateSignaturePlugin reports as an error.
				intentEmpty.putExtra("ENCODED_SIGN", "");

				System.out.println("Added Extra to Intent");

				setResult(Activity.RESULT_CANCELED, intentEmpty);
				finish();

				break;

			case R.id.take_photo:
				// Set before init so the layout already shows the image view instead of the
				// overlay while the camera runs.
				capturingImage = true;
				nameValue = name.getText().toString();
				init();
				name.setText(nameValue);
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(camera, PICTURE_RESULT);
				break;

		}
	}

	public void init() {

		// setContentView replaces every view, so each field is looked up and each listener
		// attached again.
		setContentView(R.layout.create_gesture);

		mGesture = null;

		name = (EditText) findViewById(R.id.name);

		filterArray[0] = new InputFilter.LengthFilter(maxLength);
		filterArray[1] = filter;

		name.setFilters(filterArray);

		clear = (Button) findViewById(R.id.clear);
		clear.setOnClickListener(this);

		capture = (Button) findViewById(R.id.take_photo);
		capture.setOnClickListener(this);

		mDoneButton = (Button) findViewById(R.id.done);
		mDoneButton.setOnClickListener(this);

		mDiscardButton = (Button) findViewById(R.id.discard);
		mDiscardButton.setOnClickListener(this);

		signatureImage = (ImageView) findViewById(R.id.signature_image);
		overlay = (LinearLayout) findViewById(R.id.gestures_overlay);
		overlay.setBackgroundColor(Color.WHITE);

		gestureView = new Signature_gesture(this, null);
		overlay.addView(gestureView);

		// Same visibility choice as in onRestoreInstanceState.
		if (capturingImage) {
			signatureImage.setVisibility(View.VISIBLE);
			overlay.setVisibility(View.GONE);

			if (capturedBitmap != null) {
				BitmapDrawable bitmapDrawable = new BitmapDrawable(capturedBitmap);
				signatureImage.setBackgroundDrawable(bitmapDrawable);
				mDoneButton.setEnabled(true);
			}
		} else {
			signatureImage.setVisibility(View.GONE);
			overlay.setVisibility(View.VISIBLE);
		}

	}

	/*
	 * encodes the signature image into base64.
	 */
	public static String encodeTobase64(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG at quality 40 of 100; Base64.DEFAULT wraps the output with line breaks.
		image.compress(Bitmap.CompressFormat.JPEG, 40, baos);
		byte[] b = baos.toByteArray();
		// Base64.DEFAULT encoded version.
		String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

		try{
			baos.close();
		}catch(Exception e)
		{
			
		}
		return imageEncoded;
	}

	/*
	 * Shows the photo returned by the camera scaled to the signature area;
	 * on cancel, goes back to drawing the signature.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == PICTURE_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// Without an output URI the camera returns a small bitmap in the "data" extra.
					Bitmap pic = (Bitmap) data.getExtras().get("data");
					if (pic != null) {
						int width = 0;
						int height = 0;

						try {
							width = overlay.getWidth();
							height = overlay.getHeight();
						} catch (Exception e) {
						}

						// In photo mode the overlay is GONE and can measure 0, so the display size
						// is used instead.
						if ((width == 0) || (height == 0)) {
							Display display = getWindowManager().getDefaultDisplay();
							width = display.getWidth();
							height = display.getHeight();

						}

						// Stretched to the target size without keeping the aspect ratio; the false
						// argument turns off filtering.
						capturedBitmap = Bitmap.createScaledBitmap(pic, width, height, false);
						if (signatureImage != null) {
							signatureImage.setVisibility(View.VISIBLE);

							BitmapDrawable bitmapDrawable = new BitmapDrawable(capturedBitmap);
							signatureImage.setBackgroundDrawable(bitmapDrawable);

							mDoneButton.setEnabled(true);
						}
					}
				} catch (Exception e) {
				}

			} else {
				// A cancelled photo goes back to drawing mode and keeps the typed name.
				capturingImage = false;
				capturedBitmap = null;
				String nameValue = name.getText().toString();
				init();
				name.setText(nameValue);

			}
		}
	}
}
