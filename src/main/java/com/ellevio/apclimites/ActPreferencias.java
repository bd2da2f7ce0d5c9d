package com.ellevio.apclimites;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Preferencias que leen ServiceGeoLimites y AvisoSonoro: distancia de aviso, alarma activa,
 * sonido (nombre del recurso raw) y duración de la alarma en milisegundos.
 */
public class ActPreferencias extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("onCreate");
		addPreferencesFromResource(R.xml.preferencias);
		findPreference("sonido").setOnPreferenceChangeListener(this);
	}

	// Al elegir un sonido se reproduce una vez como muestra.
	@Override
	public boolean onPreferenceChange(Preference preference, Object nuevoValor) {
		Log.d("onPreferenceChange: " + nuevoValor);
		AvisoSonoro.playPref(this, getResources().getIdentifier((String) nuevoValor, "raw", getPackageName()));
		return true;
	}

	@Override
	protected void onPause() {
		Log.d("onPause");
		AvisoSonoro.stopPref();
		super.onPause();
	}
}
