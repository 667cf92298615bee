/*
 * Settings screen that needs CommonFunction.setContext to have run, because it registers
 * m_setHandler with g_remoteCtrlProcess under SET_ACTIVITY. On opening, it fills the fields from
 * CommonFunction and from the first control row, whose BKS_2 holds the saved location text. A
 * remote-control toggle is checked and then handed to the worker. The worker's answer comes back
 * through m_setHandler, which re-enables the toggle and either stores the result or undoes the
 * click. The firmware toggle is stored at once, while the location is parsed and stored only when
 * the screen is left.
 */
package com.fensatec.iplug;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fensatec.iplug.param.IPlugConst;
import com.fensatec.iplug.param.IPlugControl;
import com.fensatec.iplug.param.IPlugDoDB;

import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Settings: remote control on/off with its account, firmware checks on/off, and the location
 * "lat, lon" that sunrise and sunset are worked out for. Back or home returns RESULT_SETTING.
 */
public class IPlugSettingActivity extends AppCompatActivity {

	private EditText editEmail;
	private EditText editPassword;
	private EditText editLatLon;
	private ToggleButton toggleRemoteCtrl;
	private ToggleButton toggleVersionUp;
	private IPlugDoDB m_iPlugDoDB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationIcon(R.drawable.settings);
		TextView title = (TextView) findViewById(R.id.toolbar_title);
		title.setText(R.string.setting_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		editEmail = (EditText) findViewById(R.id.editEmail);
		editPassword = (EditText) findViewById(R.id.editPassword);
		editLatLon = (EditText) findViewById(R.id.editLatLon);
		toggleRemoteCtrl = (ToggleButton) findViewById(R.id.toggleRemoteCtrl);
		toggleVersionUp = (ToggleButton) findViewById(R.id.toggleVersionUp);

		editEmail.setText(CommonFunction.getRcUserEmail());
		editPassword.setText(CommonFunction.getRcUserPwd());
		toggleRemoteCtrl.setChecked(CommonFunction.g_bRemoteControl);
		toggleVersionUp.setChecked(CommonFunction.g_bVersionUpgrade);
		m_iPlugDoDB = IPlugDoDB.getInstance();
		m_iPlugDoDB.getControlInfo();
		List<Map<String, Object>> controlList = m_iPlugDoDB.getControlList();
		// With no control row, or no BKS_2 in it, the location field stays empty.
		if (controlList.size() != 0 && controlList.get(0).get("BKS_2") != null) {
			editLatLon.setText((String) controlList.get(0).get("BKS_2"));
		}

		// Replaces any handler that was registered earlier under SET_ACTIVITY, so answers reach
		// this screen.
		CommonFunction.g_remoteCtrlProcess.setHandler(m_setHandler, IPlugConst.SET_ACTIVITY);
		toggleRemoteCtrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeRemoteControl(toggleRemoteCtrl.isChecked());
			}
		});
		toggleVersionUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IPlugControl iPlugControl = new IPlugControl();
				// Same encoding as in saveRcEnable: 1 for on, 2 for off.
				iPlugControl.setIBk1(toggleVersionUp.isChecked() ? 1 : 2);
				Vector<IPlugControl> vector = new Vector<IPlugControl>();
				vector.add(iPlugControl);
				m_iPlugDoDB.saveBKI1(vector);
				CommonFunction.g_bVersionUpgrade = toggleVersionUp.isChecked();
			}
		});
	}

	/** Registers (15) or deletes (16) this phone's plugs at the cloud server. */
	private void changeRemoteControl(boolean bOn) {
		// Re-reads the SSID first, so the check below uses the network the phone is on at this
		// moment.
		CommonFunction.checkFensatecWifi(this);
		String sEmail = editEmail.getText().toString().trim();
		if (CommonFunction.g_bFensatecWifi) {
			// The click has already flipped the toggle, so setting it to !bOn puts it back where
			// it was.
			toggleRemoteCtrl.setChecked(!bOn);
			Toast.makeText(this, IPlugConst.REMOTE_CONTROL_WIFI_ERR, Toast.LENGTH_SHORT).show();
			return;
		}
		// Only the trimmed email is checked; the password is stored as typed.
		if (!sEmail.matches(IPlugConst.EMAIL_REGEX)) {
			toggleRemoteCtrl.setChecked(!bOn);
			Toast.makeText(this, IPlugConst.INVALID_EMAIL, Toast.LENGTH_SHORT).show();
			return;
		}
		CommonFunction.setRcUser(sEmail, editPassword.getText().toString());
		// Stays disabled until m_setHandler gets any message, so a second request cannot be
		// started while one is running.
		toggleRemoteCtrl.setEnabled(false);
		CommonFunction.g_remoteCtrlProcess.setSendType(bOn ? IPlugConst.REMOTE_CTRL_ACTIVE_CATEGORY
				: IPlugConst.REMOTE_CTRL_DEACTIVE_CATEGORY);
		CommonFunction.g_remoteCtrlProcess.startThread();
	}

	private void saveRcEnable(int iRcEnable) {
		IPlugControl iPlugControl = new IPlugControl();
		iPlugControl.setRCEnable(iRcEnable);
		// Carries the current firmware flag along, so the stored BK1 matches the toggle.
		iPlugControl.setIBk1(CommonFunction.g_bVersionUpgrade ? 1 : 2);
		Vector<IPlugControl> vector = new Vector<IPlugControl>();
		vector.add(iPlugControl);
		m_iPlugDoDB.saveRcEnable(vector);
		CommonFunction.g_bRemoteControl = (iRcEnable == 1);
	}

	/** Keeps the location typed as "lat, lon"; an empty field turns sunrise and sunset off. */
	private void saveLocation() {
		String sLocation = editLatLon.getText().toString().trim();
		if (sLocation.isEmpty()) {
			CommonFunction.g_bSunRisetFlg = false;
			return;
		}
		try {
			// Splits on any run of commas and whitespace. For example, "48.1 , 11.6" gives "48.1"
			// and "11.6". A single number fails at index 1, and a word fails parsing; in both
			// cases the error is logged and the flags keep their old values.
			String[] latLon = sLocation.split("[,\\s]+");
			double dLatitude = Double.parseDouble(latLon[0]);
			double dLongitude = Double.parseDouble(latLon[1]);
			IPlugControl iPlugControl = new IPlugControl();
			// Stored from the parsed doubles, so "48.10,11.6" is saved as "48.1, 11.6".
			iPlugControl.setSBk2(dLatitude + ", " + dLongitude);
			Vector<IPlugControl> vector = new Vector<IPlugControl>();
			vector.add(iPlugControl);
			m_iPlugDoDB.saveControl(vector);
			CommonFunction.g_latitude = dLatitude;
			CommonFunction.g_longitude = dLongitude;
			CommonFunction.g_bSunRisetFlg = true;
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "saveLocation: " + ex.getMessage());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// The location is stored before setResult and finish, so the main screen already sees the
		// new globals when it handles RESULT_SETTING.
		saveLocation();
		setResult(IPlugConst.RESULT_SETTING, new Intent(this, IPlugActivity.class));
		finish();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch the views.
	 */
	public Handler m_setHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message, including one this switch ignores, re-enables the toggle.
			toggleRemoteCtrl.setEnabled(true);
			switch (msg.what) {
				case IPlugConst.RC_START_SUCCESS:
					saveRcEnable(1);
					break;
				case IPlugConst.RC_END_SUCCESS:
					saveRcEnable(0);
					break;
				case IPlugConst.RC_START_FAILED:
					// A failed activation leaves remote control off. A failed deactivation below
					// leaves it on.
					toggleRemoteCtrl.setChecked(false);
					Toast.makeText(IPlugSettingActivity.this, "Remote Control activation failed.", Toast.LENGTH_SHORT).show();
					break;
				case IPlugConst.RC_END_FAILED:
					toggleRemoteCtrl.setChecked(true);
					Toast.makeText(IPlugSettingActivity.this, "Remote Control deactivation failed.", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};
}
