/*
 * Drives the splash activity through its start-up checks under Robolectric: consent, network, the
 * services package, the location permission and the location setting. Each test starts the
 * activity with arrancar, reads the latest dialog and presses one of its buttons through Host. It
 * then checks what was started next, whether the splash finishes and which flags were stored.
 * Where several conditions fail, which dialog appears shows the order in which the checks run.
 */
package com.ellevio.apclimites;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.ellevio.apclimites.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActSplashScreenTest {

	/**
	 * Stores the consent key, so that only the first-run test, which clears the preferences, meets
	 * the consent dialog.
	 */
	@Before
	public void consentimientoDado() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefCookiesOK", false).commit();
	}

	/**
	 * An explicit intent lets siguiente tell a restart of the splash itself from other screens,
	 * and the idle lets work posted during start-up run.
	 */
	private Activity arrancar() {
		Activity splash = Robolectric.buildActivity(ActSplashScreen.class, new Intent(app(), ActSplashScreen.class)).setup().get();
		idle();
		return splash;
	}

	private void sinRed() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * Gives the class name for an explicit intent, the action for an implicit one such as a
	 * settings screen, and null when nothing was started.
	 */
	private String siguiente(Activity a) {
		Intent it = shadowOf(a).getNextStartedActivity();
		return it == null ? null : it.getComponent() != null ? it.getComponent().getClassName() : it.getAction();
	}

	/**
	 * With the preferences cleared, consent comes first even with no network. Its neutral button
	 * stores false and restarts the splash, and cancelling the dialog finishes the splash.
	 */
	@Test
	public void primeraEjecucionPideConsentimientoAntesQueNada() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
		sinRed();
		Activity splash = arrancar();
		AlertDialog ad = dialogo();
		assertEquals("Cookies y Privacidad", titulo(ad));
		pulsar(ad, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("prefCookiesOK", true));
		assertTrue(splash.isFinishing());
		assertEquals(ActSplashScreen.class.getName(), siguiente(splash));

		PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
		splash = arrancar();
		dialogo().cancel();
		idle();
		assertTrue(splash.isFinishing());
	}

	/**
	 * With no network, the Error dialog stops the checks before any permission request. Retry
	 * restarts the splash, and the negative button finishes it without starting anything.
	 */
	@Test
	public void sinInternetReintentaOSale() {
		sinRed();
		Activity splash = arrancar();
		AlertDialog ad = dialogo();
		assertEquals("Error", titulo(ad));
		assertEquals("No hay conexión con Internet", shadowOf(ad).getMessage().toString());
		assertNull("only the first failing check acts", shadowOf(splash).getLastRequestedPermission());
		pulsar(ad, AlertDialog.BUTTON_POSITIVE);
		assertEquals(ActSplashScreen.class.getName(), siguiente(splash));
		assertTrue(splash.isFinishing());

		splash = arrancar();
		pulsar(dialogo(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());
		assertNull(siguiente(splash));
	}

	/**
	 * Without the services package, the library's own error shows first and, once cancelled, the
	 * app's own error with its positive button hidden, leaving the splash open. In a second run
	 * the resolution is accepted, the package installed and RESULT_OK returned, and the checks run
	 * again up to the permission request with code 1002.
	 */
	@Test
	public void sinPlayServicesMuestraSuErrorYLuegoElPropio() {
		Activity splash = arrancar();
		AlertDialog ad = dialogo();
		assertNotEquals("Error", titulo(ad));
		ad.cancel();
		idle();
		ad = dialogo();
		assertEquals("Error", titulo(ad));
		assertTrue(shadowOf(ad).getMessage().toString().startsWith("¡Upsss!"));
		assertEquals(View.GONE, ad.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertFalse(splash.isFinishing());

		splash = arrancar();
		pulsar(dialogo(), AlertDialog.BUTTON_POSITIVE);
		Intent tienda = shadowOf(splash).getNextStartedActivityForResult().intent;
		playServices();
		shadowOf(splash).receiveResult(tienda, Activity.RESULT_OK, null);
		assertEquals("a completed resolution runs the checks again", 1002, shadowOf(splash).getLastRequestedPermission().requestCode);
	}

	/**
	 * When a rationale is due, the Permisos dialog comes first, its neutral button requests the
	 * permission with code 1002, and a grant restarts the splash.
	 */
	@Test
	public void permisoConExplicacionYConcedidoRepiteLasComprobaciones() {
		playServices();
		shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		Activity splash = arrancar();
		assertEquals("Permisos", titulo(dialogo()));
		pulsar(dialogo(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1002, shadowOf(splash).getLastRequestedPermission().requestCode);

		splash.onRequestPermissionsResult(1002, C.SS_PERMISIONS, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(ActSplashScreen.class.getName(), siguiente(splash));
		assertTrue(splash.isFinishing());
	}

	/**
	 * A denial offers this package's details screen in the system settings and finishes the
	 * splash.
	 */
	@Test
	public void permisoDenegadoOfreceLosAjustesDeLaAplicacion() {
		playServices();
		Activity splash = arrancar();
		assertEquals(1002, shadowOf(splash).getLastRequestedPermission().requestCode);
		splash.onRequestPermissionsResult(1002, C.SS_PERMISIONS, new int[] { PackageManager.PERMISSION_DENIED });
		pulsar(dialogo(), AlertDialog.BUTTON_NEUTRAL);
		Intent ajustes = shadowOf(splash).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.getAction());
		assertEquals("package:com.ellevio.apclimites", ajustes.getDataString());
		assertTrue(splash.isFinishing());
	}

	/**
	 * With location off, the positive button opens the location settings and then the map, with
	 * the app marked active. The negative button shows a toast and opens the map anyway.
	 */
	@Test
	public void gpsDesactivado() {
		playServices();
		permitirUbicacion();
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		Activity splash = arrancar();
		AlertDialog ad = dialogo();
		assertEquals("GPS Desactivado", titulo(ad));
		pulsar(ad, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, siguiente(splash));
		assertEquals(ActMapa.class.getName(), siguiente(splash));
		assertTrue(app().isAppActiva());

		splash = arrancar();
		pulsar(dialogo(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("La aplicación funciona mejor con el GPS activo"));
		assertEquals(ActMapa.class.getName(), siguiente(splash));
	}

	/**
	 * When every check passes, the thank-you view shows and the map opens about 2 s later. Nothing
	 * has started at 1.8 s from the start, and the test then polls every 20 ms up to 5 s, using
	 * wall-clock sleeps; the start also stores appActiva as true.
	 */
	@Test
	public void todoBienEsperaDosSegundosYAbreElMapa() throws Exception {
		playServices();
		permitirUbicacion();
		versionDonar();
		long inicio = System.currentTimeMillis();
		Activity splash = arrancar();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.gracias).getVisibility());
		assertNull(dialogo());
		Thread.sleep(Math.max(0, inicio + 1800 - System.currentTimeMillis()));
		assertNull(siguiente(splash));
		String mapa = null;
		while (mapa == null && System.currentTimeMillis() < inicio + 5000) {
			Thread.sleep(20);
			mapa = siguiente(splash);
		}
		assertEquals(ActMapa.class.getName(), mapa);
		assertTrue(splash.isFinishing());
		assertTrue(app().isAppActiva());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("appActiva", false));
	}
}
