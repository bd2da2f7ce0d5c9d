package com.ellevio.apclimites;

/**
 * Registro de depuración de la aplicación: todas las clases escriben con la misma etiqueta.
 */
public class Log {
	private static final String TAG = "ApcLimites";

	public static void d(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}
}
