/*
 * Shows the About screen: the app name on one line and, below it, the version text formatted with
 * the package's versionCode.
 */
package com.ellevio.apclimites;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Pantalla "Acerca de": nombre y versión de la aplicación.
 */
public class ActAcercaDe extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("onCreate");
		setContentView(R.layout.act_acerca_de);
		// Stays 0 when the package lookup fails, so the version line still gets a number.
		int version = 0;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d("ActAcercaDe: " + e.getMessage());
		}
		TextView txtAcercaDe = (TextView) findViewById(R.id.txtAcercaDe);
		txtAcercaDe.setText(getString(R.string.app_name) + "\n" + getString(R.string.version, version));
	}
}
