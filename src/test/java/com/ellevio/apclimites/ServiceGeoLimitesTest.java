/*
 * Tests the location service, the sound alarm and the preferences they read, under Robolectric.
 * Each test records every MediaPlayer created, installs the services package, grants fine location
 * and marks the app active. Fixes reach the service through the LocationManager's pending intent
 * or straight through doWakefulWork, measured against LIMITE. alEste places fixes at exact
 * distances east of it, so the shown kilometres and the alarm threshold can be checked.
 */
package com.ellevio.apclimites;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static com.ellevio.apclimites.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceGeoLimitesTest {
	// The easternmost limit (M-233, km 1,800): no other limit lies within 2 km east of it.
	private static final Location LIMITE = ubicacion(40.42991, -3.27532);
	/**
	 * Filled by the create listener, while alarmaSonando looks only at the newest player.
	 */
	private final List<MediaPlayer> reproductores = new ArrayList<>();

	@Before
	public void host() {
		// Every source reports 60 s of media and no preparation delay, so playback never ends on
		// its own within a test.
		ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((mp, sombra) -> reproductores.add(mp));
		playServices();
		permitirUbicacion();
		app().setAppActiva();
	}

	@After
	public void pararAlarma() {
		AvisoSonoro.stop();
		AvisoSonoro.stopPref();
	}

	private LocationManager lm() { return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE); }

	/** Runs the service with the intent it gets, as IntentService does on its worker thread. */
	private void servicio(Intent intent) {
		// doWakefulWork runs on the test thread, and the 600 ms idle then lets toasts and other
		// posted work run on the main looper.
		Robolectric.buildService(ServiceGeoLimites.class, intent).create().get().doWakefulWork(intent);
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	private void servicio(Location ubicacion) {
		servicio(new Intent(app(), ServiceGeoLimites.class).putExtra(C.TAG_UBICACION, ubicacion));
	}

	/** A fix due east of LIMITE at the given whole distance in metres (plus half a metre). */
	static Location alEste(int metros) {
		// Starts from a rough longitude offset, and each of four passes then scales it by target
		// over measured distance, converging on metros + 0.5; for 2000 the fix lies 2000.5 m away,
		// shown as 2.0 Km.
		Location l = ubicacion(LIMITE.getLatitude(), LIMITE.getLongitude() + metros / 85000.0);
		for (int i = 0; i < 4; i++)
			l.setLongitude(LIMITE.getLongitude() + (l.getLongitude() - LIMITE.getLongitude()) * (metros + 0.5) / l.distanceTo(LIMITE));
		return l;
	}

	private String textoNotificacion() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when no notification with C.ID_NOTIFICACION is posted.
		Notification n = shadowOf(nm).getNotification(C.ID_NOTIFICACION);
		return n == null ? null : shadowOf(n).getContentText().toString();
	}

	private boolean alarmaSonando() {
		return !reproductores.isEmpty() && shadowOf(reproductores.get(reproductores.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED;
	}

	/**
	 * A fix at the limit takes the real path: the pending intent fires and starts the service, and
	 * that intent is then run. At 0 m it expects the toast, the alarm, both flags, the
	 * notification, a map start in follow mode with both positions, and a 10 s interval.
	 */
	@Test
	public void avisoDentroDeLaDistanciaDesdeElPendingIntentDeUbicacion() {
		ApcLimites.activarRequestlocationUpdates();
		idle();
		shadowOf(lm()).simulateLocation(ubicacion(LIMITE.getLatitude(), LIMITE.getLongitude()));
		Intent recibido = shadowOf(app()).getNextStartedService();
		assertEquals(ServiceGeoLimites.class.getName(), recibido.getComponent().getClassName());
		servicio(recibido);

		assertEquals("A 0.0 Km. del límite", ShadowToast.getTextOfLatestToast());
		assertTrue(alarmaSonando());
		assertTrue(app().isAvisoActivo() && app().isHeSalidoDelAPC());
		Intent mapa = shadowOf(app()).getNextStartedActivity();
		assertEquals(ActMapa.class.getName(), mapa.getComponent().getClassName());
		assertTrue(mapa.getBooleanExtra(C.TAG_SEGUIRMIUBICACION, false));
		assertEquals(0, LIMITE.distanceTo(mapa.getParcelableExtra(C.TAG_LIMITE)), 0.01);
		assertEquals(0, LIMITE.distanceTo(mapa.getParcelableExtra(C.TAG_UBICACION)), 0.01);
		assertEquals("A 0.0 Km. de una carrera bastante interesante...", textoNotificacion());
		assertEquals(10000, app().getLocationRequest().getInterval());
		assertEquals(1, shadowOf(lm()).getLocationUpdatePendingIntents().size());
	}

	/**
	 * After the alarm starts, a fix 0.000005 degrees (about 0.4 m) further east shows no toast. At
	 * 2000.5 m the alarm stops, the warning clears and the request relaxes to 25 s and 500 m.
	 */
	@Test
	public void fueraDeLaDistanciaParaLaAlarmaYEspaciaLasActualizaciones() {
		ApcLimites.activarRequestlocationUpdates();
		idle();
		servicio(LIMITE);
		assertTrue(alarmaSonando());
		ShadowToast.reset();
		servicio(ubicacion(LIMITE.getLatitude(), LIMITE.getLongitude() + 0.000005));
		assertEquals("a fix within 1 m of the last one is ignored", 0, ShadowToast.shownToastCount());

		servicio(alEste(2000));
		assertFalse(alarmaSonando());
		assertFalse(app().isAvisoActivo());
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals("A 2.0 Km. de una carrera bastante interesante...", textoNotificacion());
		assertEquals(25000, app().getLocationRequest().getInterval());
		assertEquals(500f, app().getLocationRequest().getSmallestDisplacement(), 0f);
		assertEquals(25000, shadowOf(lm()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
	}

	/**
	 * With no fix in the intent, the service takes the GPS provider's last known location, 3 km
	 * away. Once the permission is denied, the app turns inactive, the splash starts and the
	 * notification keeps its last text.
	 */
	@Test
	public void sinUbicacionPideLaUltimaConocidaOVuelveAlSplash() {
		shadowOf(lm()).setLastKnownLocation(LocationManager.GPS_PROVIDER, alEste(3000));
		servicio(new Intent(app(), ServiceGeoLimites.class));
		assertEquals("A 3.0 Km. de una carrera bastante interesante...", textoNotificacion());

		shadowOf(app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		servicio(new Intent(app(), ServiceGeoLimites.class));
		assertFalse(app().isAppActiva());
		assertEquals(ActSplashScreen.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("the placeholder is not measured", "A 3.0 Km. de una carrera bastante interesante...", textoNotificacion());
	}

	/**
	 * After setFlagsFinAplicacion, the next run removes the notification and the pending intent
	 * for updates.
	 */
	@Test
	public void aplicacionInactivaQuitaActualizacionesYNotificacion() {
		ApcLimites.activarRequestlocationUpdates();
		idle();
		servicio(alEste(2000));
		assertNotNull(textoNotificacion());
		app().setFlagsFinAplicacion();
		servicio(alEste(3000));
		assertNull(textoNotificacion());
		assertTrue(shadowOf(lm()).getLocationUpdatePendingIntents().isEmpty());
	}

	/**
	 * A 5000 ms alarm loops, raises music volume from 3 to three quarters of the maximum and sets
	 * in-call mode. It still plays at 4.9 s and has stopped by 5.1 s, with volume 3 and normal
	 * mode restored.
	 */
	@Test
	public void alarmaSubeElVolumenYParaTrasLaDuracion() {
		AudioManager am = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		am.abandonAudioFocus(cambio -> {});
		AvisoSonoro.play(app(), R.raw.cambia_tarifa, 5000);
		assertTrue(alarmaSonando());
		assertTrue(reproductores.get(0).isLooping());
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3 / 4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
		ShadowLooper.idleMainLooper(4900, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(alarmaSonando());
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertFalse(alarmaSonando());
		assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());
		assertNull("audio focus given back", shadowOf(am).getLastAbandonedAudioFocusListener());
	}

	/**
	 * A chosen sound plays once from its raw resource and stops when the screen pauses. With 3000
	 * m and the alarm off, a fix at 2000 m warns by toast but creates no player. Once the alarm is
	 * back on with 5000 ms, a fix at 2100 m sounds for 5 s.
	 */
	@Test
	public void preferenciasCambianLoQueLeeElServicio() {
		ActivityController<ActPreferencias> pantalla = Robolectric.buildActivity(ActPreferencias.class).setup();
		ActPreferencias preferencias = pantalla.get();
		((android.preference.EditTextPreference) preferencias.findPreference("distancia")).setText("3000");
		((android.preference.CheckBoxPreference) preferencias.findPreference("notificacionActiva")).setChecked(false);
		android.preference.ListPreference sonido = (android.preference.ListPreference) preferencias.findPreference("sonido");
		sonido.getOnPreferenceChangeListener().onPreferenceChange(sonido, "hoja_pancetilla");
		assertTrue("preview", alarmaSonando());
		assertFalse(reproductores.get(0).isLooping());
		assertEquals(DataSource.toDataSource("android.resource://com.ellevio.apclimites/" + R.raw.hoja_pancetilla),
				shadowOf(reproductores.get(0)).getDataSource());
		pantalla.pause();
		assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(reproductores.get(0)).getState());

		servicio(alEste(2000));
		assertEquals("A 2.0 Km. del límite", ShadowToast.getTextOfLatestToast());
		assertTrue(app().isAvisoActivo());
		assertEquals(1, reproductores.size());

		// Clears the flag left by the previous warning before the next fix is sent.
		app().setAvisoActivo(false);
		((android.preference.CheckBoxPreference) preferencias.findPreference("notificacionActiva")).setChecked(true);
		((android.preference.ListPreference) preferencias.findPreference("duracion")).setValue("5000");
		servicio(alEste(2100));
		assertTrue(alarmaSonando());
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertFalse(alarmaSonando());
	}
}
