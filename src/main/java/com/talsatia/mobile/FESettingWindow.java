/*
 * Settings popup that restores each control from the default SharedPreferences. Whenever the user
 * changes a control, it commits the new value at once and pushes it to the CaptureThread,
 * SensorThread or TouchThread singleton. The stored keys are sensorOrientation, feAutoCapture,
 * sensorDataSend and touchUpCapture as booleans, feAutoCaptureRate as a string, and sensorAccuracy
 * as a list index. The auto-capture and sensor-data switches also enable or disable their
 * spinners. All setup runs inside one try block, so an exception, such as an unparsable saved
 * rate, is logged once and leaves the controls after it unwired.
 */
package com.talsatia.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;

public class FESettingWindow extends PopupWindow {

	/**
	 * Root of the inflated fe_setting layout; every control is looked up inside it, and its touch
	 * listener closes the popup.
	 */
	private View mMenuView;
	private SharedPreferences mPreferences;
	private Switch sensorOrientationSwitch;
	private Switch feAutoCaptureSwitch;
	private Switch touchUpCaptureSwitch;
	private Switch sensorDataSwitch;
	private Spinner feAutoCaptureRateSpinner;
	private Spinner sensorAccuracySpinner;
	private Button feimeSendBt;
	private Button feimeClearBt;
	private EditText feIMEInputEditText;
	private List<String> feList = new ArrayList<String>();
	private List<String> sensorAccuracyList = new ArrayList<String>();
	private ArrayAdapter feListadapter;
	private ArrayAdapter sensorAccuracyListadapter;
	/**
	 * Last rate chosen or loaded, as the number parsed from the selected spinner label.
	 */
	private int captureRate;
	/**
	 * Index into sensorAccuracyList, not a label; this index is what gets stored and passed to
	 * SensorThread.SetAccuracy.
	 */
	private int accuracy;
	/**
	 * Fetched once here and handed to SensorThread.RegisterSensor each time sensor data is
	 * switched on.
	 */
	private SensorManager sm;

	@SuppressWarnings("unchecked")
	public FESettingWindow(Activity context) {
		super(context);

		try {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMenuView = inflater.inflate(R.layout.fe_setting, null);
			setContentView(mMenuView);
			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.WRAP_CONTENT);
			// Focusable so the IME EditText inside the popup can take keyboard input.
			setFocusable(true);
			// ARGB colour: translucent black behind the content.
			ColorDrawable dw = new ColorDrawable(0xb0000000);
			setBackgroundDrawable(dw);
			// dismiss when touched above the popup layout
			mMenuView.setOnTouchListener(new View.OnTouchListener() {
				// Y is in mMenuView coordinates and is compared with the top of pop_layout. With
				// pop_layout's top at 400, a release at y 250 dismisses the popup while one at 500
				// does not. Returning true consumes the down event, so the matching ACTION_UP is
				// delivered here.
				public boolean onTouch(View v, MotionEvent event) {
					int height = mMenuView.findViewById(R.id.pop_layout)
							.getTop();
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (y < height) {
							dismiss();
						}
					}
					return true;
				}
			});

			mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			
			// sensor switch
			sensorOrientationSwitch = (Switch) mMenuView.findViewById(R.id.sensorOrientationSwitch);
			// The saved state is applied before the listener is attached, so restoring it does not
			// re-save the preference or call SensorThread. The other switches follow the same
			// order.
			sensorOrientationSwitch.setChecked(mPreferences.getBoolean("sensorOrientation", false));
			sensorOrientationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mPreferences.edit().putBoolean("sensorOrientation", sensorOrientationSwitch.isChecked()).commit();
					SensorThread.GetInstance().SetRotationSensor(sensorOrientationSwitch.isChecked());
					Log.e("windroyemate", "FESettingWindow sensorOrientationSwitch onCheckedChanged: "+ sensorOrientationSwitch.isChecked());
				}
			});
			
			// sensor manager
			sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

			// auto capture rate spinner
			this.feAutoCaptureRateSpinner = (Spinner) mMenuView.findViewById(R.id.feAutoCaptureRateSpinner);
			// Rates are kept as labels and parsed back with Integer.parseInt, so every entry must
			// be a plain integer.
			feList.add("1");
			feList.add("3");
			feList.add("5");
			feList.add("7");
			feList.add("9");
			feList.add("10");
			feList.add("20");
			feList.add("30");
			feList.add("40");
			feList.add("50");
			feList.add("60");
			feList.add("70");
			feList.add("80");
			feList.add("90");
			feList.add("100");
			feList.add("200");
			feList.add("300");
			feList.add("400");
			feList.add("500");

			feListadapter = new ArrayAdapter(context,
					android.R.layout.simple_spinner_item, feList);
			feListadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			feAutoCaptureRateSpinner.setAdapter(feListadapter);

			// This listener is attached before the saved rate is selected below, so that selection
			// can fire it too, re-committing the same value and pushing it to CaptureThread.
			feAutoCaptureRateSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// arg2 is the selected position; for example, position 14 gives "100", which
					// is stored back as the string "100".
					captureRate = Integer.parseInt((String) feListadapter.getItem(arg2));
					mPreferences.edit().putString("feAutoCaptureRate", Integer.toString(captureRate)).commit();
					CaptureThread.GetInstance().SetAutoCaptureRate(captureRate);
					arg0.setVisibility(View.VISIBLE);
				}

				public void onNothingSelected(AdapterView<?> arg0) {
					arg0.setVisibility(View.VISIBLE);
				}
			});

			// With nothing saved, the default "100" matches index 14. A saved value not in feList
			// matches nothing, and the spinner keeps its current selection, while a non-numeric
			// value throws into the outer catch.
			captureRate = Integer.parseInt(mPreferences.getString("feAutoCaptureRate", "100"));
			Log.e("windroyemate", "FESettingWindow get captureRate: "+ captureRate);
			for (int i = 0; i < feList.size(); i++) {
				if (captureRate == Integer.parseInt(feList.get(i))) {
					feAutoCaptureRateSpinner.setSelection(i, true);
					feListadapter.notifyDataSetChanged();
					Log.e("windroyemate", "FESettingWindow setSelection: "
									+ i+ " selection :"+ feAutoCaptureRateSpinner.getSelectedItemPosition());
					break;
				}
			}

			// auto capture switch
			feAutoCaptureSwitch = (Switch) mMenuView.findViewById(R.id.feAutoCaptureSwitch);
			feAutoCaptureSwitch.setChecked(mPreferences.getBoolean("feAutoCapture", true));
			// The rate can only be changed while auto capture is on.
			feAutoCaptureRateSpinner.setEnabled(feAutoCaptureSwitch.isChecked());
			
			feAutoCaptureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					feAutoCaptureRateSpinner.setEnabled(feAutoCaptureSwitch.isChecked());// set capture rate spinner menu clickable
					mPreferences.edit().putBoolean("feAutoCapture",feAutoCaptureSwitch.isChecked()).commit();
					
					// Besides saving the flag, the switch starts or stops CaptureThread's timer
					// directly.
					if(feAutoCaptureSwitch.isChecked()){
						CaptureThread.GetInstance().StartTimer();
					}else{
						CaptureThread.GetInstance().StopTimer();
					}
					Log.e("windroyemate","FESettingWindow feAutoCaptureSwitch onCheckedChanged: "+ feAutoCaptureSwitch.isChecked());
				}
			});
			
			// sensor accuracy spinner
			sensorAccuracySpinner = (Spinner) mMenuView.findViewById(R.id.sensorAccuracySpinner);
			
			// The order here defines the stored index: 0 is the Normal label, 1 UI, 2 Game and 3
			// Fastest. Reordering these lines changes what saved values mean.
			sensorAccuracyList.add((String)context.getResources().getText(R.string.sensorAccuracy_Normal));
			sensorAccuracyList.add((String)context.getResources().getText(R.string.sensorAccuracy_UI));
			sensorAccuracyList.add((String)context.getResources().getText(R.string.sensorAccuracy_Game));
			sensorAccuracyList.add((String)context.getResources().getText(R.string.sensorAccuracy_Fastest));

			sensorAccuracyListadapter = new ArrayAdapter(context,
					android.R.layout.simple_spinner_item, sensorAccuracyList);
			sensorAccuracyListadapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			sensorAccuracySpinner.setAdapter(sensorAccuracyListadapter);

			sensorAccuracySpinner
					.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> arg0,View arg1, int arg2, long arg3) {
							// Looks the label up again to get its index. This equals arg2 unless
							// two labels have the same text, in which case the first match wins.
							String sel = (String)sensorAccuracyListadapter.getItem(arg2);

							for(int i = 0; i < sensorAccuracyList.size(); i++){
								if(sel.equals(sensorAccuracyList.get(i))){
									accuracy = i;
									break;
								}
							}
							mPreferences.edit().putInt("sensorAccuracy", accuracy).commit();
							SensorThread.GetInstance().SetAccuracy(accuracy);
							Log.e("windroyemate", "FESettingWindow accuracy onItemSelected: "+ accuracy);
							arg0.setVisibility(View.VISIBLE);
						}

						public void onNothingSelected(AdapterView<?> arg0) {
							arg0.setVisibility(View.VISIBLE);
						}
					});

			// A missing preference means index 0, the first label.
			accuracy = mPreferences.getInt("sensorAccuracy", 0);
			Log.e("windroyemate", "FESettingWindow get accuracy: "+ accuracy);
			sensorAccuracySpinner.setSelection(accuracy, true);
			sensorAccuracyListadapter.notifyDataSetChanged();

			// sensor switch
			sensorDataSwitch = (Switch)mMenuView.findViewById(R.id.sensorDataSwitch);
			sensorDataSwitch.setChecked(mPreferences.getBoolean("sensorDataSend", true));
			sensorAccuracySpinner.setEnabled(sensorDataSwitch.isChecked());
			
			sensorDataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					sensorAccuracySpinner.setEnabled(sensorDataSwitch.isChecked());// set accuracy spinner menu clickable
					mPreferences.edit().putBoolean("sensorDataSend", sensorDataSwitch.isChecked()).commit();
					if(sensorDataSwitch.isChecked()){
						// Unregistering first clears any registration already in place before
						// RegisterSensor(sm) is called again.
						SensorThread.GetInstance().UnRegisterSensor(); // unregister sensor
						SensorThread.GetInstance().RegisterSensor(sm); // register sensor
						
					}else{
						SensorThread.GetInstance().UnRegisterSensor(); // unregister sensor
					}
					Log.e("windroyemate", "FESettingWindow sensorDataSwitch onCheckedChanged: "+ sensorDataSwitch.isChecked());
				}
			});

			touchUpCaptureSwitch = (Switch) mMenuView.findViewById(R.id.touchUpCaptureSwitch);
			touchUpCaptureSwitch.setChecked(mPreferences.getBoolean("touchUpCapture", false));
			touchUpCaptureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					mPreferences.edit().putBoolean("touchUpCapture",touchUpCaptureSwitch.isChecked()).commit();
					CaptureThread.GetInstance().SetTouchUpCapture(touchUpCaptureSwitch.isChecked());
					Log.e("windroyemate","FESettingWindow touchUpCaptureSwitch onCheckedChanged: "
									+ touchUpCaptureSwitch.isChecked());
				}
			});

			feIMEInputEditText = (EditText) mMenuView.findViewById(R.id.feIMEInputEditText);
			feimeSendBt = (Button) mMenuView.findViewById(R.id.feimeSend_btn);
			feimeSendBt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Sends the current text as the FEIME_CMD payload, or an empty string if the
					// field is empty. The field is not cleared, so the same text can be sent
					// again; only the clear button empties it.
					TouchThread.GetInstance().SendThreadMessage(Global.FEIME_CMD,feIMEInputEditText.getText().toString());
				}
			});

			feimeClearBt = (Button) mMenuView.findViewById(R.id.feimeClear_btn);
			feimeClearBt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					feIMEInputEditText.setText("");
				}
			});
		} catch (Exception e) {
			Log.e("windroyemate", "FESettingWindow: " + e.toString());
		}
	}
}
