/*
 * Static helpers the Robolectric tests share. They install packages and grant fine location in the
 * shadow host, run the main looper, read and press the latest AlertDialog, and build location
 * fixes.
 */
package com.ellevio.apclimites;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** The host's part that the tests set: installed packages, a granted permission, a location fix. */
final class Host {
	private Host() {}

	static ApcLimites app() { return (ApcLimites) RuntimeEnvironment.getApplication(); }

	/**
	 * Makes the package visible to package manager lookups, which is how the tests make the
	 * services and donation packages present.
	 */
	static void instalar(String paquete) {
		PackageInfo info = new PackageInfo();
		info.packageName = paquete;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	static void playServices() { instalar("com.google.android.gms"); }

	static void versionDonar() { instalar("com.ellevio.apclimitesdonar"); }

	static void permitirUbicacion() { shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); }

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static AlertDialog dialogo() { return ShadowAlertDialog.getLatestAlertDialog(); }

	static CharSequence titulo(AlertDialog dialogo) { return shadowOf(dialogo).getTitle(); }

	/**
	 * Idles after the click, so that work posted by the button's handler has run before the caller
	 * asserts.
	 */
	static void pulsar(AlertDialog dialogo, int boton) {
		dialogo.getButton(boton).performClick();
		idle();
	}

	/**
	 * Stamped with the current wall-clock time, so each fix carries the moment it was made.
	 */
	static Location ubicacion(double lat, double lng) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}
}
