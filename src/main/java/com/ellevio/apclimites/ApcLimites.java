/*
 * Application subclass that holds process-wide state for the other classes. That state is a static
 * self reference, app-state flags, the last known location and the location-update setup. onCreate
 * starts ACRA crash reporting; outside ACRA's sender process it then loads the persisted flags,
 * builds the Analytics tracker and prepares the GoogleApiClient, PendingIntent and
 * LocationRequest. Location updates go to ServiceGeoLimites through the PendingIntent.
 * activarRequestlocationUpdates connects the client when needed and runs again from onConnected.
 * Only appActiva and heSalidoDelAPC are stored in default shared preferences; the other flags
 * start false in each new process.
 */
package com.ellevio.apclimites;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA sends crash reports to the form address in C.URL_TRACEPOT.
 */
@ReportsCrashes(formUri = C.URL_TRACEPOT)
public class ApcLimites extends Application {

	/**
	 * Null until onCreate runs. The static helpers below read it, so they need onCreate to have
	 * finished.
	 */
	private static ApcLimites instance;
	private static Tracker analyticsTracker;

	// Estas variables cuidado si se cierra la aplicación, se comprueban al arrancarla y como siguen teniendo
	// el valor anterior podría petar la aplicación por llamadas a recursos que no existen.
	private boolean appActiva = false;
	private boolean srvActivo = false;  
	private boolean mapActivo = false;
	private boolean avisoActivo = false;
	private boolean heSalidoDelAPC = false;
	
	// Ubicación con la que se trabajan los servicios. Inicialmente está fijada en Madrid.
	private Location ultimaUbicacion = C.latLngToLocation(C.MADRID);

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Assigned before the init calls below because each of them reads instance.
		instance = this;
		// El Google Analytics tracking ID para esta versión de la aplicación está en global_tracker.xml

		ACRA.init(this);
		// ACRA runs its report sender in a separate process that also creates this Application.
		// Setup runs only outside that process.
		if (!ACRA.isACRASenderServiceProcess()) {
			iniciaValores();
			iniciaAnalyticsTracker();
			iniciaLocationIntentService();
		}
	}
	
	private void iniciaValores() {
		appActiva = getPrefAppActiva();
		heSalidoDelAPC = getPrefHeSalidoDelAPC();
	}
	
	protected static ApcLimites getInstance() { return instance; }

	protected boolean isAppActiva() { return appActiva; }
	
	/**
	 * appActiva only becomes true here and only goes back to false in setFlagsFinAplicacion. Each
	 * change is written to preferences so it survives a restart.
	 */
	protected void setAppActiva() { 
		appActiva = true;
		setPrefAppActiva(true);
	}

	protected boolean isSrvActivo() { return srvActivo; }
	
	/**
	 * Can only be set to true; setFlagsFinAplicacion is the only place that clears it.
	 */
	protected void setSrvActivo() { srvActivo = true;	} 

	protected boolean isMapActivo() { return mapActivo; }

	protected void setMapActivo(boolean mapActivo) { this.mapActivo = mapActivo; }

	protected boolean isAvisoActivo() { return avisoActivo; }

	protected void setAvisoActivo(boolean avisoActivo) { this.avisoActivo = avisoActivo; }

	protected boolean isHeSalidoDelAPC() { return heSalidoDelAPC; }

	protected void setHeSalidoDelAPC(boolean heSalidoDelAPC) {
		this.heSalidoDelAPC = heSalidoDelAPC;
		setPrefHeSalidoDelAPC(heSalidoDelAPC);
	}
	/**
	 * Clears all five flags and writes false for both persisted ones, so the next launch shows the
	 * splash and runs its checks again.
	 */
	protected void setFlagsFinAplicacion() {
		appActiva = false;
		setPrefAppActiva(false);
		srvActivo = false;
		mapActivo = false;
		avisoActivo = false;
		heSalidoDelAPC = false;
		setPrefHeSalidoDelAPC(false);
	}
	
	protected Location getUltimaUbicacion() { return ultimaUbicacion;	}

	protected void setUltimaUbicacion(Location ubLocation) { ultimaUbicacion = ubLocation; }

	// LocationRequest
	// Intervalo al cual el servicio de localización trata de obtener actualizaciones.
	private final static long UPDATE_INTERVAL = 10000; // milisegundos
	// Desplazamiento mínimo entre actualizaciones.
	private final static float T_DISPLACEMENT = 10; // metros
	// Intervalo más rápido al que se aceptan actualizaciones.
	private final static long UPDATE_FASTEST_INTERVAL = 100; // milisegundos
	/**
	 * Built by iniciaLocationIntentService during onCreate; the static location methods below rely
	 * on them being non-null.
	 */
	private static PendingIntent pendingIntent;
	private static LocationRequest locationRequest;
	private static GoogleApiClient googleApiClient;
	private static Intent serviceLocalizacion;
	
	/**
	 * Builds the client without connecting it. Reusing request code 1001 with FLAG_UPDATE_CURRENT
	 * returns the same PendingIntent, so removeLocationUpdates matches the registration made by
	 * requestLocationUpdates.
	 */
	private static void iniciaLocationIntentService() {
		googleApiClient = new GoogleApiClient.Builder(instance).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(@Nullable Bundle bundle) {
				activarRequestlocationUpdates();
			}
			@Override
			public void onConnectionSuspended(int i) {}
		}).addApi(LocationServices.API).build();

		serviceLocalizacion = new Intent(instance, ServiceGeoLimites.class);
		// FLAG_UPDATE_CURRENT sobreescribe el PendingIntent anterior que podía estar ejecutándose.
		pendingIntent = PendingIntent.getService(instance, 1001, serviceLocalizacion,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Updates arrive about every 10 s, are accepted as fast as every 100 ms, and come only
		// after a move of at least 10 m.
		locationRequest = LocationRequest.create()
			.setInterval(UPDATE_INTERVAL)
			.setFastestInterval(UPDATE_FASTEST_INTERVAL)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
			.setSmallestDisplacement(T_DISPLACEMENT);
	}

    /**
     * Does nothing when the client is disconnected or the permissions are missing.
     */
    protected static void desactivarRequestlocationUpdates() {
		Log.d("desactivarRequestlocationUpdates");
        if (googleApiClient.isConnected() && C.tengoPermisos(instance)) {
            Log.d("desactivarRequestlocationUpdates: requestLocationUpdates");
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingIntent);
        }
    }
	
	@SuppressLint("MissingPermission")
	protected static void activarRequestlocationUpdates() {
		Log.d("activarRequestlocationUpdates");
		if (googleApiClient.isConnected()) {
			if (C.tengoPermisos(instance)) {
				Log.d("activarRequestlocationUpdates: requestLocationUpdates");
				LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, pendingIntent);
			}
		} else {
			Log.d("activarRequestlocationUpdates: else");
			if (!googleApiClient.isConnecting()) {
				Log.d("activarRequestlocationUpdates: isConnecting");
				// Al conectar, onConnected vuelve a llamar a este método.
				googleApiClient.connect();
			}
		}
	}

	protected GoogleApiClient getGoogleApiClient() { return googleApiClient; }
	protected Intent getServiceLocalizacion() { return serviceLocalizacion; }
	protected LocationRequest getLocationRequest() { return locationRequest; }

	/**
	 * Changes the shared request object but does not register it; the new values apply the next
	 * time activarRequestlocationUpdates runs.
	 */
	protected static void actualizarLocationRequest(int interval, int fastestInterval, int smallestDisplacement,
			int priority) {
		locationRequest.setInterval(interval);
		locationRequest.setFastestInterval(fastestInterval);
		locationRequest.setSmallestDisplacement(smallestDisplacement);
		locationRequest.setPriority(priority);
	}

	// Analytics
	private static void iniciaAnalyticsTracker() {
		// Hits are dispatched every 60 seconds.
		GoogleAnalytics.getInstance(instance).setLocalDispatchPeriod(60);
		GoogleAnalytics.getInstance(instance).enableAutoActivityReports(instance);
		analyticsTracker = GoogleAnalytics.getInstance(instance).newTracker(R.xml.global_tracker);
		analyticsTracker.enableExceptionReporting(true);
		analyticsTracker.enableAutoActivityTracking(true);
		analyticsTracker.setAppName(instance.getString(R.string.app_name));
		analyticsTracker.setAppVersion(Integer.toString(75));
	}

	/**
	 * The event category is the simple class name of context, or "null" when context is null, and
	 * the action is categoria. For example, ActMapa sending "x" logs "ActMapa#x".
	 */
	protected static void enviarEstadistica(Context context, String categoria) {
		final String nombreActividad;
		if (context != null && context.getClass().getSimpleName() != null) {
			nombreActividad = context.getClass().getSimpleName();
		} else nombreActividad = "null";
		Log.d("enviarEstadisticaEvento: " + nombreActividad + "#" + categoria);
		analyticsTracker.send(new HitBuilders.EventBuilder()
			.setCategory(nombreActividad)
			.setAction(categoria)
			.build());
	}

	// Setters y Getters de SharePreferences.
	private static boolean getPrefAppActiva() {
		Log.d("getPrefAppActiva");
		// Defaults to false when the key is absent, such as on a first install.
		return PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("appActiva", false);
	}

	private static void setPrefAppActiva(boolean appActiva) {
		Log.d("setPrefAppActiva: " + appActiva);
		PreferenceManager.getDefaultSharedPreferences(instance).edit().putBoolean("appActiva", appActiva).apply();
	}

	private static boolean getPrefHeSalidoDelAPC() {
		Log.d("getPrefHeSalidoDelAPC");
		return PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("heSalidoDelAPC", false);
	}

	private static void setPrefHeSalidoDelAPC(boolean heSalidoDelAPC) {
		Log.d("setPrefHeSalidoDelAPC: " + heSalidoDelAPC);
		PreferenceManager.getDefaultSharedPreferences(instance).edit().putBoolean("heSalidoDelAPC",
				heSalidoDelAPC).apply();
	}
}
