/*
 * Tests the application object and the shared C helpers: start-up state and the persisted flags,
 * the preferences backup agent, the device id, the HTTP helpers against a local server, and the
 * angle difference and the limit table.
 */
package com.ellevio.apclimites;

import android.preference.PreferenceManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static com.ellevio.apclimites.Host.app;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ApcLimitesTest {

	/**
	 * A fresh start is inactive and already has its reporter, API client and location request.
	 * Running onCreate again reads appActiva and heSalidoDelAPC back from the preferences, and
	 * setFlagsFinAplicacion writes appActiva as false.
	 */
	@Test
	public void arranqueRestauraLosDosIndicadoresPersistidos() {
		assertFalse(app().isAppActiva());
		assertNotNull(ACRA.getErrorReporter());
		assertEquals(C.URL_TRACEPOT, ACRA.getConfig().formUri());
		assertNotNull(app().getGoogleApiClient());
		assertNotNull(app().getLocationRequest());
		// With a null context this call must not throw.
		ApcLimites.enviarEstadistica(null, "prueba");

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("appActiva", true)
				.putBoolean("heSalidoDelAPC", true).commit();
		app().onCreate();
		assertTrue(app().isAppActiva());
		assertTrue(app().isHeSalidoDelAPC());
		app().setFlagsFinAplicacion();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("appActiva", true));
	}

	@Test
	public void copiaDeSeguridadDeLasPreferenciasPorDefecto() {
		BackupAgent agente = BackupAgentController.of(new BackupAgent()).create().get();
		// the platform's helper does its file work natively: read which files the agent gave it
		Map<String, Object> ayudantes = ReflectionHelpers.getField(ReflectionHelpers.getField(agente, "mDispatcher"), "mHelpers");
		String[] ficheros = ReflectionHelpers.getField(ayudantes.get("myprefs"), "mPrefGroups");
		assertArrayEquals(new String[] { PreferenceManager.getDefaultSharedPreferencesName(app()) }, ficheros);
	}

	/**
	 * An ordinary id comes back as stored. For the second value a generated 16-character
	 * alphanumeric id is returned instead, and the same one comes back on later calls and after
	 * the setting is cleared.
	 */
	@Test
	public void idDelDispositivo() {
		Settings.Secure.putString(app().getContentResolver(), "android_id", "0123456789abcDEF");
		assertEquals("0123456789abcDEF", C.getId(app()));

		Settings.Secure.putString(app().getContentResolver(), "android_id", "9774d56d682e549c-");
		String id = C.getId(app());
		assertTrue(id.matches("[A-Za-z0-9]{16}"));
		assertEquals(id, C.getId(app()));
		Settings.Secure.putString(app().getContentResolver(), "android_id", null);
		assertEquals(id, C.getId(app()));
	}

	@Test
	public void httpDevuelveElCuerpoSoloConEstado200() throws Exception {
		// Port 0 binds a free port, and the handler echoes method, query and body and answers 200
		// only on /ok.
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/", intercambio -> {
			String cuerpo = intercambio.getRequestMethod() + " " + intercambio.getRequestURI().getQuery()
					+ " " + new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int estado = intercambio.getRequestURI().getPath().equals("/ok") ? 200 : 404;
			byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
			intercambio.sendResponseHeaders(estado, bytes.length);
			intercambio.getResponseBody().write(bytes);
			intercambio.close();
		});
		servidor.start();
		String base = "http://127.0.0.1:" + servidor.getAddress().getPort();
		try {
			// GET sends its parameters as the query with an empty body, while POST sends them as
			// the body with no query; ñ checks the UTF-8 round trip. Any status other than 200,
			// and a refused connection on port 1, both give null.
			assertEquals("GET a=1 ", C.getHttp(base + "/ok", "a=1"));
			assertEquals("POST null b=ñ", C.postHttp(base + "/ok", "b=ñ"));
			assertNull(C.getHttp(base + "/no", "a=1"));
			assertNull(C.postHttp(base + "/no", "b=2"));
		} finally {
			servidor.stop(0);
		}
		assertNull(C.getHttp("http://127.0.0.1:1/", ""));
	}

	@Test
	public void reglasDeC() {
		// The difference wraps round 360: 350 and 10 are 20 degrees apart in either order, not
		// 340.
		assertEquals(20f, C.getDifference(350f, 10f), 0f);
		assertEquals(20f, C.getDifference(10f, 350f), 0f);
		assertEquals(0f, C.getDifference(90f, 90f), 0f);
		PuntoAPC primero = C.limitesAPC()[0];
		assertEquals(40.30252, primero.getCoordenadas().latitude, 0);
		assertEquals(-4.08552, primero.getCoordenadas().longitude, 0);
		assertEquals("M-507", primero.getTitulo());
		assertEquals("km 6,340, Navalcarnero - Villamanta", primero.getNota());
	}
}
