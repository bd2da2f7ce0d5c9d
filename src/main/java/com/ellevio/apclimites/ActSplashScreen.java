/*
 * Shows a splash screen and runs startup checks in a fixed order: cookie consent, network, Google
 * Play Services, permissions and location. If every check passes, it opens ActMapa once a minimum
 * display time has gone by. Otherwise it shows the dialog for the first check that failed. Several
 * dialogs restart this activity with its own intent once the user acts, so all checks run again
 * from the start. Results of the Play Services resolution and the permission request come back
 * through onActivityResult and onRequestPermissionsResult. The shared application flag appActiva
 * and the default preference "prefCookiesOK" decide whether the splash and the cookie dialog
 * appear at all.
 */
package com.ellevio.apclimites;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Timer;
import java.util.TimerTask;

public class ActSplashScreen extends Activity {

	/**
	 * Read when the activity object is constructed. Application.onCreate runs before any activity
	 * is created, so the static instance is already set by then.
	 */
	private final ApcLimites app = ApcLimites.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("onCreate");
		// appActiva is persisted by ApcLimites, so once execMainActivity has run, later launches
		// skip the splash and all checks and go straight to the map.
		if (app.isAppActiva()) {
			Intent it = new Intent(this, ActMapa.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			finish();
		} else {
			// The layout is set only on this branch; the other branch finishes without showing
			// anything.
			setContentView(R.layout.act_splash_screen);
			
			// Mensaje de agradecimiento si el usuario está en la versión paga.
			if (C.esVersionDonar(this)) {
				ImageView ivGracias = (ImageView) findViewById(R.id.gracias);
				ivGracias.setVisibility(View.VISIBLE);
				ivGracias.setBackgroundColor(Color.TRANSPARENT);
				ivGracias.setImageDrawable(C.getDrawable(this, R.drawable.gracias));
			}

			ProgressBar pbSplash = (ProgressBar) findViewById(R.id.pbSplash);
			Drawable progressDrawable = pbSplash.getIndeterminateDrawable();
			// MULTIPLY with red tints the indeterminate spinner red.
			progressDrawable.setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

			verificacionesIniciales();
		}
	}

	/**
	 * Each check runs only while error is still SS_OK_TODO, so error ends up holding the first
	 * failure and only that dialog is shown. For example, with no network and no permissions
	 * granted, only SS_NO_INTERNET is handled. Fixing that and retrying then reaches the
	 * permission check.
	 */
	private void verificacionesIniciales() {
		final Long inicioAct = System.currentTimeMillis();
		int error = C.SS_OK_TODO;
		// The key defaults to true, so on a first run, when the key is absent, the cookie dialog
		// is chosen. Pressing Aceptar in adCookieChoices stores false, which lets this check pass
		// afterwards.
		if (PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefCookiesOK", true)) error = C.SS_COOKIES;
		if (error == C.SS_OK_TODO && !checkInternet()) error = C.SS_NO_INTERNET;
		if (error == C.SS_OK_TODO && !checkPlayServices()) error = C.SS_NO_PLAY;
		if (error == C.SS_OK_TODO && !C.tengoPermisos(app)) error = C.SS_NO_PERMISOS;
		if (error == C.SS_OK_TODO && !isLocationEnabled()) error = C.SS_NO_GPS;
		
		switch (error) {
			case C.SS_OK_TODO:
				// Si todo va bien el Splash se muestra al menos 2 segundos.
				Long tope = System.currentTimeMillis();
				// The wait is the pause total minus the time the checks took. For example, if the
				// checks took 300 ms, the splash waits the total less 300 ms.
				Long tiempoMenor = C.SS_PAUSA_TOTAL - (tope - inicioAct);
				// If the checks took longer than the pause total, the remainder is negative and a
				// fixed 100 ms is used instead.
				final Long tiempo = (tiempoMenor >= 0) ? tiempoMenor : 100L;
				final Timer tMensaje = new Timer();
				// The task runs on the Timer's own thread, so execMainActivity is called from that
				// thread. The Timer is then cancelled so its thread ends.
				tMensaje.schedule(new TimerTask() { public void run() { execMainActivity(); tMensaje.cancel(); } }, tiempo);
				break;
			case C.SS_NO_INTERNET:
				adErrorConexion("No hay conexión con Internet", true);
				break;
			case C.SS_NO_PLAY:
				actualizaPlayServices();
				break;
			case C.SS_NO_GPS:
				adActivarGPS();
				break;
			case C.SS_COOKIES:
				adCookieChoices();
				break;
			case C.SS_NO_PERMISOS:
				adCheckPermisos();
				break;
		}
	}

	/**
	 * Marks the app active, both in memory and in preferences, before leaving, so the next
	 * onCreate goes straight to ActMapa. This activity is finished and the map is started.
	 */
	private void execMainActivity() {
		app.setAppActiva();
		Intent it = new Intent(this, ActMapa.class);
		this.finish();
		startActivity(it);
	}
	
	/**
	 * Fails when there is no active network, or when the active network is not available or not
	 * connected.
	 */
	private boolean checkInternet() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isAvailable() || !cm.getActiveNetworkInfo().isConnected()) {
			Log.d("No hay conexión con Internet");
			return false;
		}
		return true;
	}

	/**
	 * Any result other than SUCCESS counts as a failure, including states the user can resolve.
	 * Those are then handled by actualizaPlayServices.
	 */
	private boolean checkPlayServices() {
		Log.d("checkPlayServices");
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int errorPlayServices = googleAPI.isGooglePlayServicesAvailable(this);
		if (errorPlayServices != ConnectionResult.SUCCESS) return false; else return true;
	}
		
	// Comprueba si la localización está activada.
	private boolean isLocationEnabled() {
		Log.d("isLocationEnabled");
		// From KitKat on, any non-zero LOCATION_MODE counts as enabled. If the setting is missing,
		// the exception is logged and the mode stays 0, giving false. Older versions count
		// location as enabled when the allowed-providers list is non-empty.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int locationMode = 0;
			boolean gpsEnabled = false;
			boolean networkEnabled = false;
			try { locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE); }
			catch (Settings.SettingNotFoundException e) { e.printStackTrace(); }
			if (locationMode != 0) { gpsEnabled = true; networkEnabled = true; }
			return gpsEnabled || networkEnabled;
		} else {
			String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	// Actualiza la libería de Google Play Services.
	private void actualizaPlayServices() {
		// The status is queried again. A resolvable error shows Google's dialog, whose outcome
		// arrives in onActivityResult under PLAY_SERVICES_RESOLUTION_REQUEST. Cancelling it, or a
		// status that cannot be resolved, shows the error dialog without a retry button. If the
		// status is SUCCESS by now, nothing is shown.
		Log.d("actualizaPlayServices");
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int errorPlayServices = googleAPI.isGooglePlayServicesAvailable(this);
		if (errorPlayServices != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(errorPlayServices)) {
				try {
					Dialog errorDialog = googleAPI.getErrorDialog(ActSplashScreen.this, errorPlayServices, C.PLAY_SERVICES_RESOLUTION_REQUEST, 
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									adErrorConexion("¡Upsss!, tenemos algún problema con los servicios de Google.", false);
								}
							});
					errorDialog.show();
				} catch (NullPointerException npe) {
					adErrorConexion("¡Upsss!, tenemos algún problema con los servicios de Google.", false);
				}	
			} else {
				adErrorConexion("¡Upsss!, tenemos algún problema con los servicios de Google.", false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and result codes take no action and leave the splash on screen.
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled resolution for request 1000 shows the error; a completed one runs the checks
		// again.
		if (requestCode == C.PLAY_SERVICES_RESOLUTION_REQUEST && resultCode == RESULT_CANCELED) {
			adErrorConexion("¡Upsss!, tenemos algún problema con los servicios de Google.", false);
		} else if (requestCode == C.PLAY_SERVICES_RESOLUTION_REQUEST && resultCode == RESULT_OK) {
			verificacionesIniciales();
		}
	}
	
	/**
	 * Both buttons open the map through execMainActivity. "Si" also opens the system location
	 * settings, started after the map so that settings appear on top. "No" only shows a toast
	 * first.
	 */
	private void adActivarGPS() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("GPS Desactivado");
		ad.setMessage("¿Quieres activar el GPS?");
		ad.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int id) {
				dialog.dismiss();
				execMainActivity();
				Intent it = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(it);
			}
		});
		ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				Toast.makeText(getApplicationContext(), "La aplicación funciona mejor con el GPS activo, pero también sin él. :)",
						Toast.LENGTH_LONG).show();
				dialog.dismiss();
				execMainActivity();
			}
		});
		ad.create();
		ad.show();
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick a button. With reintentar,
	 * "Reintentar" finishes this activity and starts it again with its original intent, which
	 * reruns every check; "Salir" only finishes it.
	 */
	private void adErrorConexion(String msg, boolean reintentar) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("Error");
		ad.setMessage(msg);
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		
		if (reintentar) {
			ad.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
					Intent it = getIntent();
					finish();
					startActivity(it);
				}
			});	
		}

		ad.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
				finish();
			}
		});
		ad.create();
		ad.show();
	}

	/**
	 * Accepting stores false under "prefCookiesOK" and restarts the activity, so the checks
	 * continue past the cookie step. Cancelling the dialog closes the activity without storing
	 * anything.
	 */
	private void adCookieChoices() {
		Log.d("adCookieChoices");
		Spanned texto = Html.fromHtml("<p>Esta aplicación utiliza varias herramientas de Google (como Google Maps) para funcionar, " +
				"por lo tanto se aplican las políticas de Google: En este sitio se usan " +
				"identificadores de dispositivo para personalizar el contenido y los anuncios, con el fin de ofrecer funciones " +
				"de medios sociales y para analizar el tráfico. Además, compartimos estos identificadores y otra información sobre " +
				"su dispositivo con nuestros partners de medios sociales, de publicidad y de análisis web." +
				"<a href=\"http://www.google.com/intl/es/policies/privacy/partners/\">Ver Detalles</a></p>");
		AlertDialog ad = new AlertDialog.Builder(this)
				.setTitle("Cookies y Privacidad")
				.setMessage(texto)
				.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(app).edit();
						spe.putBoolean("prefCookiesOK", false).apply();
						Intent intent = getIntent();
						finish();
						startActivity(intent);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.create();
		ad.show();
		// The message TextView can be looked up only after show; LinkMovementMethod makes the "Ver
		// Detalles" anchor tappable.
		TextView tv = (TextView) ad.findViewById(android.R.id.message);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * If any permission needs a rationale, the explanation dialog comes first and its button makes
	 * the request; otherwise the request is made directly. Either way, the result arrives in
	 * onRequestPermissionsResult.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void adCheckPermisos() {
		Log.d("adCheckPermisos");
		boolean rationale = false;
		// Once rationale is true, the short-circuit OR skips the remaining calls; one permission
		// needing a rationale is enough.
		for (String permiso : C.SS_PERMISIONS) { rationale = rationale || shouldShowRequestPermissionRationale(permiso); }
		if (rationale) dialogoPermisos().create().show();
		else requestPermissions(C.SS_PERMISIONS, C.SS_PERMISOS_RESOLUTION_REQUEST);
	}

	@TargetApi(Build.VERSION_CODES.M)
	private AlertDialog.Builder dialogoPermisos() {
		return new AlertDialog.Builder(this)
			.setTitle("Permisos")
			.setMessage("Esta aplicación necesita su permiso para acceder a las funciones de localización de su dispositivo. " +
					"Sin estos permisos, la aplicación no puede funcionar.")
			.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestPermissions(C.SS_PERMISIONS, C.SS_PERMISOS_RESOLUTION_REQUEST);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) { // Callback
		Log.d("onRequestPermissionsResult");
		if (requestCode == C.SS_PERMISOS_RESOLUTION_REQUEST) {
			boolean allGranted = true;
			for (int result : grantResults) { allGranted = allGranted && result == PackageManager.PERMISSION_GRANTED;	}
			if (allGranted) {
				Intent it = getIntent();
				finish();
				startActivity(it);
			} else {
				// On a denial the same explanation is shown, but "Aceptar" opens this app's system
				// details page, where permissions can be changed, and closes the splash.
				dialogoPermisos().setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						it.setData(Uri.fromParts("package", getPackageName(), null));
						startActivity(it);
						finish();
					}
				}).create().show();
			}
		}
	}
}
