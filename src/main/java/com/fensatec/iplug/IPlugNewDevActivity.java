package com.fensatec.iplug;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.fensatec.iplug.param.IPlugConst;

/**
 * Shown when no plug answers the search: tells the user to power the plug and bring it onto the
 * phone's network. Back or home returns RESULT_NEWDEV, so the main screen searches again.
 */
public class IPlugNewDevActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_device);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationIcon(R.drawable.fensatec_little);
		TextView title = (TextView) findViewById(R.id.toolbar_title);
		title.setText(IPlugConst.NEW_DEVICE);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
		setResult(IPlugConst.RESULT_NEWDEV, new Intent(this, IPlugActivity.class));
		finish();
	}
}
