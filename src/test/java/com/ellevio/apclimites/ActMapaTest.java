/*
 * Exercises the map activity under Robolectric. abrirMapa installs the services package, grants
 * fine location, marks the app active, runs the activity through setup and keeps the GoogleMap its
 * fragment delivers. The tests drive the activity with search intents, marker and map taps, the
 * my-location button and simulated fixes. They then read back the camera target and zoom and the
 * title and note views. Fixes go through the shadow LocationManager with the main looper advanced
 * around them, so the activity's listener receives them spaced as on a device.
 */
package com.ellevio.apclimites;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static com.ellevio.apclimites.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActMapaTest {
	private ActivityController<ActMapa> controlador;
	private ActMapa actividad;
	private GoogleMap mapa;

	@Before
	public void abrirMapa() {
		playServices();
		permitirUbicacion();
		app().setAppActiva();
		controlador = Robolectric.buildActivity(ActMapa.class).setup();
		actividad = controlador.get();
		idle();
		((MapFragment) actividad.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapa = m);
		// The map comes through the async callback, and mapa is used only after this idle has let
		// that callback run.
		idle();
	}

	private LatLng camara() { return mapa.getCameraPosition().target; }

	/**
	 * Compares within 1e-6 degrees, about 0.11 m of latitude, and requires the zoom to match
	 * exactly.
	 */
	private void assertEnCamara(LatLng esperado, float zoom) {
		assertEquals(esperado.latitude, camara().latitude, 1e-6);
		assertEquals(esperado.longitude, camara().longitude, 1e-6);
		assertEquals(zoom, mapa.getCameraPosition().zoom, 0f);
	}

	private String texto(int id) { return ((TextView) actividad.findViewById(id)).getText().toString(); }

	/**
	 * Hands an ACTION_SEARCH intent to onNewIntent, then idles so the camera move and the text
	 * updates are applied before the caller asserts.
	 */
	private void buscar(String texto) {
		actividad.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, texto));
		idle();
	}

	/** A fix 10 s after the last one: the request asks for no more than one every 10 s. */
	private void fijar(Location ubicacion) {
		// The elapsed-realtime stamp makes the fix current rather than old, and the 600 ms
		// afterwards let the listener and any camera animation finish.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		ubicacion.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(ubicacion);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
	}

	/**
	 * Checks that the first camera frames every limit, with each projected point inside the map
	 * view's pixel bounds. It also checks that searching each distinct description centres its
	 * limit at zoom 12 and shows its title and note.
	 */
	@Test
	public void cadaLimiteTieneSuMarcaYLaCamaraLosMuestraTodos() {
		// A zero-sized view would let every point pass the bounds check below.
		int ancho = actividad.findViewById(R.id.map).getWidth(), alto = actividad.findViewById(R.id.map).getHeight();
		assertTrue(ancho > 0 && alto > 0);
		for (PuntoAPC limite : C.limitesAPC()) {
			Point p = mapa.getProjection().toScreenLocation(limite.getCoordenadas());
			assertTrue(limite.getDescripcion(), p.x >= 0 && p.x <= ancho && p.y >= 0 && p.y <= alto);
		}
		Set<String> buscadas = new HashSet<>();
		for (PuntoAPC limite : C.limitesAPC()) {
			// search takes the first limit with that description
			if (!buscadas.add(limite.getDescripcion())) continue;
			buscar(limite.getDescripcion());
			assertEnCamara(limite.getCoordenadas(), 12);
			assertEquals(limite.getTitulo(), texto(R.id.txtTitulo));
			assertEquals(limite.getNota(), texto(R.id.txtNota));
		}
	}

	/**
	 * Checks that each distinct description is saved once as a recent suggestion, and that only an
	 * exact description with matching case moves the camera.
	 */
	@Test
	public void sugerenciasDeBusquedaYSoloLaDescripcionExacta() throws Exception {
		Uri uri = Uri.parse("content://" + ProviderSearchSuggestions.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		Set<String> descripciones = new HashSet<>();
		for (PuntoAPC limite : C.limitesAPC()) descripciones.add(limite.getDescripcion());
		// The loop below polls up to 50 times, 100 ms apart (about 5 s), until the row count
		// reaches the number of distinct descriptions, the query with an empty argument being
		// expected to return them all.
		int filas = 0;
		// SearchRecentSuggestions saves on a thread of its own
		for (int i = 0; i < 50 && filas < descripciones.size(); i++, Thread.sleep(100))
			try (Cursor c = app().getContentResolver().query(uri, null, " ?", new String[] { "" }, null)) { filas = c.getCount(); }
		assertEquals(descripciones.size(), filas);
		try (Cursor c = app().getContentResolver().query(uri, null, " ?", new String[] { "M-503" }, null)) {
			assertEquals(3, c.getCount());
		}

		// The target object is kept, so that assertSame can show that neither the bare road name
		// nor the lower-case text moved the camera.
		LatLng antes = camara();
		buscar("M-503");
		buscar("m-503, km 20");
		assertSame(antes, camara());
		buscar("M-503, km 20");
		assertEnCamara(new LatLng(40.46485, -3.96370), 12);
	}

	@Test
	public void pulsarUnaMarcaLaAcercaYMuestraSuInformacion() {
		// The eleventh entry of the activity's private limites array, which the assertions below
		// expect to be M-503, km 20.
		PuntoAPC limite = ReflectionHelpers.<PuntoAPC[]>getField(actividad, "limites")[10];
		assertTrue(actividad.onMarkerClick(limite.getMarca()));
		idle();
		assertEnCamara(limite.getCoordenadas(), 12);
		assertEquals("M-503", texto(R.id.txtTitulo));
		assertEquals("km 20", texto(R.id.txtNota));
	}

	/**
	 * Walks follow mode through its states. The button starts following at zoom 14, and a near map
	 * tap keeps it, while a far tap, a far pan or a second press of the button ends it.
	 */
	@Test
	public void seguirMiUbicacion() {
		Location a = ubicacion(40.40, -3.70);
		fijar(a);
		Marker taxi = ReflectionHelpers.getField(actividad, "marcaMiUbicacion");
		assertEquals(40.40, taxi.getPosition().latitude, 1e-9);
		LatLng antes = camara();
		assertTrue(actividad.onMarkerClick(taxi));
		assertSame("tapping the taxi marker moves nothing", antes, camara());

		actividad.onMyLocationButtonClick();
		idle();
		assertEnCamara(new LatLng(40.40, -3.70), 14);
		Location b = ubicacion(40.41, -3.70);
		fijar(b);
		assertEnCamara(new LatLng(40.41, -3.70), 14);
		assertEquals(40.41, taxi.getPosition().latitude, 1e-3);

		// 0.001 degrees of latitude is about 111 m, so this tap lies near the last fix, while the
		// tap at 40.50 is about 10 km away.
		actividad.onMapClick(new LatLng(40.411, -3.70));
		fijar(ubicacion(40.42, -3.70));
		assertEquals("a near tap keeps following", 40.42, camara().latitude, 1e-9);
		actividad.onMapClick(new LatLng(40.50, -3.70));
		fijar(ubicacion(40.43, -3.70));
		assertEquals("a far tap ends following", 40.42, camara().latitude, 1e-9);

		actividad.onMyLocationButtonClick();
		idle();
		assertEnCamara(new LatLng(40.43, -3.70), 14);
		mapa.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(40.60, -3.70), 14));
		idle();
		fijar(ubicacion(40.44, -3.70));
		assertEquals("a far pan ends following", 40.60, camara().latitude, 1e-9);

		// Following was off after the pan, so the first press turns it on and the second turns it
		// off again.
		actividad.onMyLocationButtonClick();
		actividad.onMyLocationButtonClick();
		idle();
		fijar(ubicacion(40.45, -3.70));
		assertNotEquals("the button toggles following off", 40.45, camara().latitude, 1e-9);
	}

	/**
	 * A warning intent reaching an open map must frame the fix and the limit without adding
	 * markers.
	 */
	@Test
	public void avisoConElMapaAbiertoLoLlevaAlLimiteSinDuplicarMarcas() {
		fijar(ubicacion(40.40, -3.70));
		java.util.List<Marker> marcas = ReflectionHelpers.getField(mapa, "markers");
		int antes = marcas.size();
		// Android pauses the activity before it hands on the service's new intent
		controlador.pause().newIntent(new Intent(app(), ActMapa.class).putExtra(C.TAG_UBICACION, ubicacion(40.40, -3.70))
				.putExtra(C.TAG_LIMITE, ubicacion(40.42, -3.70)).putExtra(C.TAG_SEGUIRMIUBICACION, true)).resume();
		idle();
		assertEquals(antes, marcas.size());
		// Midpoint of the fix at 40.40 and the limit at 40.42, at zoom 14.
		assertEnCamara(new LatLng(40.41, -3.70), 14);
	}

	/**
	 * A fix reaches an activity that was restored with following on, before its map has arrived,
	 * and the test passes if nothing throws.
	 */
	@Test
	public void ubicacionAntesDeQueElMapaEsteListo() {
		android.os.Bundle estado = new android.os.Bundle();
		estado.putBoolean(C.TAG_SEGUIRMIUBICACION, true);
		ActMapa otra = Robolectric.buildActivity(ActMapa.class).create(estado).get();
		otra.onLocationChanged(ubicacion(40.40, -3.70));
		idle();
	}

	@Test
	public void menuAbrePreferenciasYAcercaDe() {
		shadowOf(actividad).clickMenuItem(R.id.opcion_preferencias);
		assertEquals(ActPreferencias.class.getName(), shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
		shadowOf(actividad).clickMenuItem(R.id.opcion_acercaDe);
		Intent acercaDe = shadowOf(actividad).getNextStartedActivity();
		assertEquals(ActAcercaDe.class.getName(), acercaDe.getComponent().getClassName());
		ActAcercaDe pantalla = Robolectric.buildActivity(ActAcercaDe.class, acercaDe).setup().get();
		assertEquals("ApcLimites\nVersión 75", ((TextView) pantalla.findViewById(R.id.txtAcercaDe)).getText().toString());
	}

	/**
	 * The back key shows the interstitial first, so no dialog exists until the looper runs.
	 * Accepting the exit question then clears the three flags, removes every location listener and
	 * starts ActExit in a cleared new task, and ActExit finishes in onCreate.
	 */
	@Test
	public void salirTrasElAnuncioCierraLaAplicacion() {
		fijar(ubicacion(40.40, -3.70));
		actividad.onBackPressed();
		assertNull("the interstitial shows first", dialogo());
		idle();
		AlertDialog ad = dialogo();
		assertEquals("¿Salimos de la aplicación?", shadowOf(ad).getMessage().toString());
		pulsar(ad, AlertDialog.BUTTON_POSITIVE);

		assertFalse(app().isAppActiva() || app().isSrvActivo() || app().isMapActivo());
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		Intent salida = shadowOf(actividad).getNextStartedActivity();
		assertEquals(ActExit.class.getName(), salida.getComponent().getClassName());
		// Only the two task flags are compared, and any other flag is masked off.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				salida.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		assertTrue(Robolectric.buildActivity(ActExit.class, salida).create().get().isFinishing());
	}

	/**
	 * A pending donation request shows on the next exit. Accepting it opens the store view for the
	 * donation package and clears heSalidoDelAPC, so the following back press asks only whether to
	 * exit.
	 */
	@Test
	public void peticionDeDonacionUnaSolaVez() {
		app().setHeSalidoDelAPC(true);
		actividad.onBackPressed();
		idle();
		AlertDialog ad = dialogo();
		assertTrue(shadowOf(ad).getMessage().toString().endsWith("¿Quieres realizar una donación?"));
		pulsar(ad, AlertDialog.BUTTON_POSITIVE);
		Intent tienda = shadowOf(actividad).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tienda.getAction());
		assertEquals("market://details?id=com.ellevio.apclimitesdonar", tienda.getDataString());
		assertFalse(app().isHeSalidoDelAPC());

		actividad.onBackPressed();
		idle();
		assertEquals("¿Salimos de la aplicación?", shadowOf(dialogo()).getMessage().toString());
	}

	/**
	 * With the donation package installed, back asks at once, with no interstitial and no donation
	 * request even though the flag is set.
	 */
	@Test
	public void versionDonarSaleSinAnuncioNiPeticion() {
		versionDonar();
		app().setHeSalidoDelAPC(true);
		actividad.onBackPressed();
		assertEquals("¿Salimos de la aplicación?", shadowOf(dialogo()).getMessage().toString());
	}
}
