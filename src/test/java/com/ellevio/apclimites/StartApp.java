/*
 * Starts the app's launcher activity under Robolectric, then saves PNGs of its window and of any
 * dialog still showing. start first sets up the package manager, the permission and the location
 * setting so they are in place when the activity is created. guardar draws a view into a bitmap
 * and writes it under target/.
 */
package com.ellevio.apclimites;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, with Robolectric as the host: `mvn -q test -Dtest=StartApp`.
 * The host's part only: Play services installed, location permission granted, location on, a
 * network (Robolectric's default). Saves what the screen shows under target/ and taps nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// With applicationInfo left null, GoogleApiAvailability counts this package as installed
		// and not disabled, so it returns SUCCESS.
		shadowOf(app.getPackageManager()).installPackage(playServices);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
				Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

		// The manifest's launcher activity is the one started, found by class name.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> clase = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(clase, launcher).setup().get();
		// Runs tasks posted to the main looper, such as GoogleApiClient's onConnected and
		// GoogleMap's camera-idle and map-loaded callbacks.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Activity: " + activity.getClass().getName());
		guardar(activity.getWindow().getDecorView(), "start-activity.png");
		// This is null when no dialog was created.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) guardar(dialog.getWindow().getDecorView(), "start-dialog.png");
	}

	private static void guardar(View view, String nombre) throws Exception {
		// A view that has not been laid out has size 0, and createBitmap rejects a zero width or
		// height, so each side is at least 1 px.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The target directory must already exist, as it does under Maven; otherwise
		// FileOutputStream throws.
		File file = new File("target", nombre).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
