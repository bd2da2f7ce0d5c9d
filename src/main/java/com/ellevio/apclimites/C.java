/*
 * Shared constants and static helpers for a map of speed-limit points: map zoom and bounds
 * defaults, location-request intervals, state codes for messages and dialogs, preference keys, and
 * a built-in table of points that limitesAPC turns into PuntoAPC objects. Helpers convert between
 * LatLng, Location and CameraPosition, check runtime location permission and installed packages,
 * and compare compass angles. getId picks either the system Android ID or a random ID kept in the
 * default SharedPreferences. postHttp and getHttp both go through askHttp, which returns the
 * response body or null. All members are static, and the only state kept between calls is that
 * stored ID.
 */
package com.ellevio.apclimites;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Scanner;

public class C {
	public static final String URL_TRACEPOT = "https://collector.tracepot.com/YOUR_TRACEPOT_ID";
	/**
	 * Timeouts are in milliseconds. askHttp applies CONNECTION_TIMEOUT (3 s) and LONG_READ_TIMEOUT
	 * (30 s) to both GET and POST.
	 */
	public static final int CONNECTION_TIMEOUT = 3000;
	public static final int SHORT_READ_TIMEOUT = 10000;
	public static final int LONG_READ_TIMEOUT = 30000;

	//Mapa
	public static final long ZOOM_MIUBICACION = 14;
	public static final long ZOOM_MARCA = 12;
	public static final LatLng MADRID = new LatLng(40.427723, -3.695943);
	/**
	 * The builder works out the south-west and north-east corners whatever order the points come
	 * in, so the bounds cover latitudes 36 to 43 and longitudes -9 to 2.
	 */
	public static final LatLngBounds ZOOM_DEFECTO_MAPA = new LatLngBounds.Builder().include(new LatLng(36.0, 2.0)).include(new LatLng(43, -9)).build();
	public static final int MARCAS_PADDING = 20; // padding en el mapa
	
	// Google places
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

	// Location
	public static final int INTERVAL = 10000; // 10 sec
	public static final int FASTEST_INTERVAL = 100; // 0.1 sec
	public static final int SMALLEST_DISPLACEMENT = 10; // 10 mtrs

	// Estados de la aplicacion para el manejo de mensajes y Dialogos
	public final static int SS_OK_TODO = 0;
	public final static int SS_NO_INTERNET = 1;
	public final static int SS_NO_PLAY = 2;
	public final static int SS_NO_GPS = 3;
	public final static int SS_COOKIES = 4;
	public final static int SS_NO_PERMISOS = 5;
	public final static int SS_PAUSA_TOTAL = 2000;
	public final static int ID_NOTIFICACION = 1001;
	public final static int MAPA_TIEMPO_ANIMA = 3000;
	/**
	 * Request code to pair with SS_PERMISIONS, the list that tengoPermisos checks. Only fine
	 * location is listed.
	 */
	public static final int SS_PERMISOS_RESOLUTION_REQUEST = 1002;
	public final static String[] SS_PERMISIONS = { android.Manifest.permission.ACCESS_FINE_LOCATION };

	// Sharedpreferences
	public static final String TAG_UBICACION = "TAG_UBICACION";
	public static final String TAG_SEGUIRMIUBICACION = "TAG_SEGUIRMIUBICACION";
	public static final String TAG_LIMITE = "TAG_LIMITE";

	// Sonidos
	private static final int[] Sonidos = { R.raw.accept_upgoing_happy, R.raw.bastante_interesante, R.raw.cambia_tarifa, R.raw.changing_the_tariffen, R.raw.complete_bouncing_yes,
			R.raw.hoja_pancetilla, R.raw.reminders_alien_visit, R.raw.reminders_the_old_door_bell };

	//Limites de velocidad
	private static final String[][] pois = {{"-4.08552", "40.30252", "M-507, km 6,340, Navalcarnero - Villamanta"},
			{"-4.07148", "40.42441", "M-521, km 7,100, Quijorna - Navalagamella"},
			{"-4.05698", "40.38905", "M-501, km 23,200, Quijorna - Villanueva de Perales"},
			{"-4.05239", "40.25165", "A-5, km 34, Navalcarnero - Toledo"},
			{"-4.03258", "40.43899", "M-521, km 2,800, Quijorna - Villanueva de la Ca\u00f1ada"},
			{"-4.01972", "40.34235", "M-523, km 0, Sevilla la Nueva"}, {"-4.01296", "40.36025", "M-600, km 41"},
			{"-4.00220", "40.43202", "M-600, km 32,200, Brunete - Villanueva de la Ca\u00f1ada"},
			{"-4.00181", "40.25637", "M-404, km 2,950, Navalcarnero - El \u00c1lamo"},
			{"-3.99488", "40.47773", "M-503, km 23,670, Villanueva del Pardillo - Valdemorillo"},
			{"-3.96370", "40.46485", "M-503, km 20"}, {"-3.94436", "40.45772", "M-503, km 19"},
			{"-3.94005", "40.52326", "M-505, km 7,850, Las Rozas de Madrid - Galapagar"},
			{"-3.90880", "40.56456", "A-6, Las Rozas de Madrid - Torrelodones"},
			{"-3.90196", "40.19073", "AP-41, km 11, Serranillos del Valle - Toledo"},
			{"-3.89674", "40.19647", "AP-41, Serranillos del Valle - Batres"},
			{"-3.89604", "40.19766", "AP-41, Serranillos del Valle - Batres"},
			{"-3.89431", "40.21140", "AP-41, Serranillos del Valle - Batres"},
			{"-3.89409", "40.20967", "M-404, km 14,720, Serranillos del Valle - Batres"},
			{"-3.88158", "40.22903", "AP-41, Serranillos del Valle - Gri\u00f1\u00f3n"},
			{"-3.87937", "40.23230", "AP-41, Moraleja de Enmedio - Gri\u00f1\u00f3n"},
			{"-3.87890", "40.18890", "M-415, km 2,660, Serranillos del Valle - Cubas de la Sagra"},
			{"-3.86959", "40.21155", "M-404, km 16,900, Serranillos del Valle - Gri\u00f1\u00f3n"},
			{"-3.87004", "40.22699", "M-407, km 14,100, Moraleja de Enmedio - Gri\u00f1\u00f3n"},
			{"-3.86935", "40.21117", "M-415, km 0, Serranillos del Valle - Gri\u00f1\u00f3n"},
			{"-3.85697", "40.63480", "M-618, km 12,330, Colmenar Viejo - Hoyo de Manzanares"},
			{"-3.84185", "40.23159", "M-405, Km 5,650, Humanes de Madrid - Gri\u00f1\u00f3n"},
			{"-3.82704", "40.68597", "M-607, km 39,450, Colmenar Viejo - Manzanares el Real"},
			{"-3.82104", "40.20510", "M-404, km 21,850, Torrej\u00f3n de la Calzada - Gri\u00f1\u00f3n"},
			{"-3.81401", "40.22854", "M-419, km 3,100, Humanes de Madrid - Gri\u00f1\u00f3n"},
			{"-3.80485", "40.18886", "A-42, km 30 Torrej\u00f3n de la Calzada - Cubas de la Sagra"},
			{"-3.79349", "40.70971", "M-609, km 3, Colmenar Viejo - Soto del Real"},
			{"-3.78591", "40.19321", "M-404, km 25,330, Torrej\u00f3n de la Calzada - Torrej\u00f3n de Velasco"},
			{"-3.74723", "40.20278", "R-4, km 7,500 , Parla - Torrej\u00f3n de Velasco"},
			{"-3.73343", "40.73082", "M-625, km 7,500, Colmenar Viejo - Miraflores de la Sierra"},
			{"-3.71099", "40.18107", "M-404, km 32,300, Torrej\u00f3n de Velasco"},
			{"-3.71050", "40.18073", "M-423, km 5,700, Torrej\u00f3n de Velasco"},
			{"-3.71035", "40.18203", "R-4, km 12,  Torrej\u00f3n de Velasco"},
			{"-3.66939", "40.14219", "R-4, km 18, Valdemoro - Toledo"},
			{"-3.65608", "40.12506", "A-4, km 34, Ciempozuelos - Toledo"},
			{"-3.65040", "40.67975", "M-104, km 4,100, Colmenar Viejo - San Agust\u00edn de Guadalix"},
			{"-3.62234", "40.11353", "M-307, km 13,650, Ciempozuelos - Toledo"},
			{"-3.59704", "40.64927", "A-1, km 31, Colmenar Viejo - San Agust\u00edn de Guadalix"},
			{"-3.54753", "40.61328", "M-111, km 18,400, Algete - Fuente el Saz de Jarama"},
			{"-3.53850", "40.61563", "M-111, (Ctra. Antigua)"}, {"-3.52753", "40.55232", "M-103, km 1,9"},
			{"-3.52317", "40.57117", "M-100, km 19"},
			{"-3.50978", "40.61845", "M-103, km 10,800, Algete - Fuente el Saz de Jarama"},
			{"-3.50774", "40.08746", "M-305, km 14, Villaconejos - Colmenar de Oreja"}, {"-3.50733", "40.58396", "M-103, km 6,2"},
			{"-3.49725", "40.55418", "M-100, km 15"}, {"-3.49683", "40.55567", "C/Azalea, Cobe\u00f1a"},
			{"-3.49636", "40.55600", "C/Colmenar, Cobe\u00f1a"},
			{"-3.49332", "40.46209", "A-2, San Fernando de Henares - Torrej\u00f3n de Ardoz"},
			{"-3.49293", "40.46190", "A-2, km 19, (Lateral)"},
			{"-3.49195", "40.45954", "C/Mar Cant\u00e1brico, San Fernando de Henares"},
			{"-3.49061", "40.45668", "C/Mar Mediterr\u00e1neo, San Fernando de Henares"}, {"-3.49047", "40.44134", "M-206, km 11"},
			{"-3.49009", "40.45470", "Av. Castilla, San Fernando de Henares"},
			{"-3.48993", "40.44333", "C/Torneros, San Fernando de Henares"},
			{"-3.48964", "40.44880", "Av. Astronom\u00eda/Jupiter, San Fernando de Henares"},
			{"-3.48901", "40.44464", "C/Vidrieros, San Fernando de Henares"},
			{"-3.48842", "40.44618", "C/Zapadores, San Fernando de Henares"},
			{"-3.48461", "40.08703", "M-320, km 11,650, Villaconejos - Colmenar de Oreja"},
			{"-3.48282", "40.61585", "M-123, km 3,600, Algete - Valdeolmo-Alalpardo"},
			{"-3.48152", "40.55414", "M-100, km 12,500"}, {"-3.48120", "40.55528", "M-118, km 7,  Ajalvir"},
			{"-3.47820", "40.48683", "M-108, km 2,750, Paracuellos de Jarama - Torrej\u00f3n de Ardoz"},
			{"-3.47220", "40.53858", "M-108, km 9,  Ajalvir - Daganzo de Arriba"},
			{"-3.46822", "40.09595", "M-324, km 1,600, Villaconejos - Colmenar de Oreja"},
			{"-3.45945", "40.43843", "M-206, km 8"}, {"-3.43557", "40.50895", "R-2, Ajalvir - Torrej\u00f3n de Ardoz"},
			{"-3.41698", "40.45532", "M-203, km 19,800, Torres de la Alameda - Alcal\u00e1 de Henares"},
			{"-3.40577", "40.12931", "M-311, km 22,400, Chinch\u00f3n - Colmenar de Oreja"},
			{"-3.39886", "40.18529", "M-315, km 4,400"},
			{"-3.39709", "40.23103", "M-302, km 12,800, Morata de Taju\u00f1a - Perales de Taju\u00f1a"},
			{"-3.39264", "40.15126", "M-316, km 2,350, Chinch\u00f3n - Valdelaguna"},
			{"-3.39017", "40.13410", "M-404, km 64,200, Chinch\u00f3n - Colmenar de Oreja"}, {"-3.37556", "40.25515", "N-III, Perales de Taju\u00f1a"},
			{"-3.37285", "40.25706", "A-3, Perales de Taju\u00f1a"}, {"-3.37228", "40.25795", "A-3, km 35, (ramal de entrada)"},
			{"-3.37192", "40.25637", "A-3, km 35, (ramal salida)"}, {"-3.36918", "40.45477", "Ctra. Zulema, Zulema"},
			{"-3.35494", "40.36165", "M-219, km 5,700, Campo Real - Pozuelo del Rey"},
			{"-3.34820", "40.45334", "M-300, km 24,900, Villalbilla - Alcal\u00e1 de Henares"},
			{"-3.34253", "40.28607", "M-229, km 7,950, Campo Real - Valdilecha"},
			{"-3.34116", "40.20450", "M-315, km 4,400, Morata de Taju\u00f1a - Valdelaguna"},
			{"-3.33860", "40.37634", "M-224, km 17,750, Torres de la Alameda - Pozuelo del Rey"}, {"-3.32824", "40.41626", "M-225, km 8"},
			{"-3.32790", "40.34329", "M-209, km 10,750, Campo Real - Pozuelo del Rey"},
			{"-3.32496", "40.32103", "M-221, km 5,050, Campo Real - Valdilecha"},
			{"-3.30724", "40.46445", "M-213, km 3,750, Villalbilla - Anchuelo"},
			{"-3.29919", "40.41685", "M-204, km 35,140, Valverde de Alcal\u00e1, M-225, km 11,280, Valverde de Alcal\u00e1"},
			{"-3.27532", "40.42991", "M-233, km 1,800, Villalbilla - Corpa"}};

	// Distintos tipos de Conversiones entre clases de coordenadas
	public static LatLng locationToLatlng(Location lc) {
		return new LatLng(lc.getLatitude(), lc.getLongitude());
	}

	public static Location latLngToLocation(LatLng ll) {
		// The provider string only labels the Location. Only latitude and longitude are set, so
		// accuracy, time and the other fields keep their defaults.
		Location loc = new Location("latLngToLocation");
		loc.setLatitude(ll.latitude);
		loc.setLongitude(ll.longitude);
		return loc;
	}

	public static Location cameraToLocation(CameraPosition cm) {
		// Only the camera target, the centre of the map, is used; zoom, tilt and bearing are
		// dropped.
		Location loc = new Location("cameraToLocation");
		loc.setLatitude(cm.target.latitude);
		loc.setLongitude(cm.target.longitude);
		return loc;
	}

	// Devuelve true si tenemos permisos o no es necesario
	public static boolean tengoPermisos(Context cnt) {
		// Runtime permissions exist from API 23. Each entry of SS_PERMISIONS is ANDed into the
		// result, so a single denied permission gives false. Below API 23 permissions are granted
		// at install time, so the method returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean permisoOtorgado = true;
			for (String e : SS_PERMISIONS) {
				permisoOtorgado &= cnt.checkSelfPermission(e) == PackageManager.PERMISSION_GRANTED;
			}
			return permisoOtorgado;
		} else {
			return true;
		}
	}

	/**
	 * Returns the smallest angle in degrees between two bearings. Each one-way difference is
	 * wrapped into 0..360 and the shorter one is taken. Example: 10 and 350 give 10-350+360=20 and
	 * 350-10=340, so the result is 20. Inputs are expected in 0..360, because a difference beyond
	 * ±360 is not wrapped again.
	 */
	public static float getDifference(float angle0, float angle1) {
		float difference1 = angle0 - angle1;
		if (difference1 < 0) {
			difference1 += 360.0f;
		}

		float difference2 = angle1 - angle0;
		if (difference2 < 0) {
			difference2 += 360.0f;
		}

		return Math.min(difference1, difference2);
	}

	public static Drawable getDrawable(Context cnt, int drawableId) {
		// The overload that takes a theme exists from API 21; older versions use the one-argument
		// call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return cnt.getResources().getDrawable(drawableId, cnt.getTheme());
		} else {
			return cnt.getResources().getDrawable(drawableId);
		}
	}

	/**
	 * Each pois row is {longitude, latitude, description}, so index 1 is passed first as the
	 * latitude. The first row becomes LatLng(40.30252, -4.08552) with description "M-507, km
	 * 6,340, Navalcarnero - Villamanta". Every call parses the table again and returns new objects
	 * with no marker, so markers set on one array do not show up in another. A malformed number
	 * would throw NumberFormatException.
	 */
	public static PuntoAPC[] limitesAPC() {
		PuntoAPC[] apcs = new PuntoAPC[pois.length];
		for (int i = 0; i < pois.length; i++) {
			apcs[i] = new PuntoAPC(new LatLng(Double.parseDouble(pois[i][1]), Double.parseDouble(pois[i][0])),pois[i][2]);
		}
		return apcs;
	}

	/**
	 * True only when the package with the given name is installed on this device, as checked by
	 * isPackageInstalled.
	 */
	public static boolean esVersionDonar(Context cnt) {
		return C.isPackageInstalled("com.ellevio.apclimitesdonar", cnt);
	}

	// Esta funcion intenta obtener un ID único y lo retorna
	// Si no lo consigue por las funciones genera un random y lo guarda en las disposiciones para reutilizarlo
	public static String getId(Context cnt) {
		// The Android ID is accepted only if it is non-null, only letters and digits, and exactly
		// 16 characters. Otherwise a random 16-character ID from SharedPreferences is used. It is
		// created and saved on the first such call, so later calls return the same value. An empty
		// stored value counts as no ID.
		String idAndroid = Settings.Secure.getString(cnt.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (idAndroid == null || !(idAndroid.matches("[A-Za-z0-9]+")) || !(idAndroid.length() == 16)) {
			String idRandom = C.getPrefId(cnt);
			if (idRandom.isEmpty()) {
				idRandom = C.randomString(16);
				C.setPrefId(cnt, idRandom);
			}
			return idRandom;
		}
		return idAndroid;
	}

	// devuelve una String aleatoria de tamaño longitud
	@NonNull
	private static String randomString(int longitud) {
		// Each character is drawn on its own by SecureRandom from the 62 letters and digits. The
		// result therefore always passes the [A-Za-z0-9]+ check in getId, and with length 16 its
		// length check too. A length of 0 gives an empty string.
		String caracteres = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		SecureRandom rnd = new SecureRandom();

		StringBuilder sb = new StringBuilder(longitud);
		for (int i = 0; i < longitud; i++)
			sb.append(caracteres.charAt(rnd.nextInt(caracteres.length())));
		return sb.toString();
	}

	private static String getPrefId(Context cnt) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cnt);
		// Returns "" when no ID has been stored, and getId treats that as absent.
		return prefs.getString("id", "");
	}

	private static void setPrefId(Context cnt, String aPref) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cnt);
		// apply() writes to disk asynchronously but updates the in-memory preferences at once, so
		// a getPrefId called right after sees the new ID.
		prefs.edit().putString("id", aPref).apply();
	}

	// Métodos de consulta
	public static String postHttp(String servidor, String params){
		// params must already be in the form the server expects, such as an encoded query string,
		// because nothing encodes it here. POST sends it as the UTF-8 request body, and getHttp
		// appends it to the URL after '?'.
		return askHttp("POST", servidor, params);
	}
	public static String getHttp(String servidor, String params){
		return askHttp("GET", servidor, params);
	}
	/**
	 * Returns the whole response body only for HTTP 200. Any other status is logged, as is any
	 * exception while building the URL, connecting, writing or reading, and in those cases the
	 * result is null.
	 */
	private static String askHttp(String method, String servidor, String params) {
		InputStream response = null;
		String responseAsString = null;
		Log.d("askHttp: " + method + "#" + servidor + "#" + params);
		HttpURLConnection urlConnection = null;
		try {
			// Any method other than "POST" is handled as a GET.
			if ("POST".equals(method)) {
				URL url = new URL(servidor);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(C.CONNECTION_TIMEOUT);
				urlConnection.setReadTimeout(C.LONG_READ_TIMEOUT);
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				// Opening the output stream starts the request. The body is written and the stream
				// closed before getResponseCode, so the server has the full request before the
				// response is read.
				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(params);
				writer.flush();
				writer.close();
				os.close();
			} else {
				URL url = new URL(servidor + "?" + params);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(C.CONNECTION_TIMEOUT);
				urlConnection.setReadTimeout(C.LONG_READ_TIMEOUT);
				urlConnection.setDoInput(true);
			}

			// connect() is ignored if writing the POST body has already opened the connection.
			urlConnection.connect();

			int statusCode = urlConnection.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				Log.d("askHttp: " + Integer.toString(statusCode));
			} else {
				// The \A delimiter matches only at the start of the input, so next() returns the
				// whole stream as one token. An empty body makes next() throw, and the catch turns
				// that into a null result.
				response = urlConnection.getInputStream();
				// Leemos el objeto como string
				responseAsString = new Scanner(response, "UTF-8").useDelimiter("\\A").next();
				Log.d("askHttp: " + Integer.toString(statusCode) + "#" + responseAsString);
			}
		} catch (Exception e) {
			Log.d("Exception: " + e.getMessage());
		} finally {
			// Running disconnect in finally releases the connection on every path, including after
			// exceptions.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return responseAsString;
	}

	// Devuelve si el paquete seleccionado está instalado
	public static boolean isPackageInstalled(String packagename, Context context) {
		// getPackageInfo throws NameNotFoundException for a package that is not installed, and
		// that is mapped to false. GET_ACTIVITIES only widens the returned info, which is thrown
		// away.
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
