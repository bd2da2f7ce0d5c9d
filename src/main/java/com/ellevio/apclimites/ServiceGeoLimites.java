package com.ellevio.apclimites;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ServiceGeoLimites extends WakefulIntentService {

    private final ApcLimites g = ApcLimites.getInstance();
    private Location ubicacionActual = C.latLngToLocation(C.MADRID);

    private final PuntoAPC[] limites = C.limitesAPC();
    private int distanciaPuntoMasCercano = Integer.MAX_VALUE;
    private Toast mensaje;

    // TAG_UBICACION es la localización recibida en el intent
    // TAG_LIMITE es la localizacion del limite al que se ha acercado

    public ServiceGeoLimites() {
        super("ServiceGeoLimites");
        Log.d("ServiceGeoLimites");
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void doWakefulWork(Intent intent) {
        Log.d("onHandleIntent: " + ubicacionActual);

        // With the app inactive, updates are removed, the notification is cleared and the service
        // stops before the intent is read.
        if (!g.isAppActiva()) {
            Log.d("onHandleIntent: !g.isAppActiva()");
            ApcLimites.desactivarRequestlocationUpdates();
            cancelarNotificacion(this);
            stopSelf();
            return;
        }
        if (intent == null) {
            Log.d("onHandleIntent: intent == null");
            return;
        }

        if (LocationResult.hasResult(intent)) {
            // Location Updates result
            LocationResult locationResult = LocationResult.extractResult(intent);
            Location ubicacion = locationResult.getLastLocation();
            if (ubicacion != null) {
                ubicacionActual = ubicacion;
                Log.d("onHandleIntent hasResult: " + ubicacionActual);
            }
        }

        if (intent.hasExtra(C.TAG_UBICACION)) {
            Bundle extras = intent.getExtras();
            Location ubicacion = extras.getParcelable(C.TAG_UBICACION);
            if (ubicacion != null) {
                ubicacionActual = ubicacion;
                Log.d("onHandleIntent hasExtra: " + ubicacionActual);
            }
        }

        // The Madrid point is the starting placeholder, so a fix within 1 m of it counts as no
        // real location yet and a fused last location is requested.
        if (ubicacionActual == null || ubicacionActual.distanceTo(C.latLngToLocation(C.MADRID)) < 1) {
            //secuencia necesaria para leer localización cuando fusedLocation no da coordenadas
            GoogleApiClient googleApiClient = g.getGoogleApiClient();
            googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
            if (googleApiClient.isConnected() && C.tengoPermisos(this)) {
                ubicacionActual = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (ubicacionActual == null) return;
                Log.d("onHandleIntent isConnected: " + ubicacionActual);
            } else {
                //No se ha podido leer la localización
                g.setFlagsFinAplicacion();
                Intent i = new Intent(this, ActSplashScreen.class);
                // A service is not an activity, so starting one from here needs a new task.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return;
            }
        }
        // A fix less than 1 m from the last processed one is ignored. Any other fix becomes the
        // new reference before the limits are checked.
        if (ubicacionActual.distanceTo(g.getUltimaUbicacion()) < 1) {
            Log.d("onHandleIntent distanceTo: " + ubicacionActual + "#" + g.getUltimaUbicacion());
            return;
        } else {
            g.setUltimaUbicacion(ubicacionActual);
        }


        // The field outlives each intent, so it is reset before the scan recomputes the minimum.
        distanciaPuntoMasCercano = Integer.MAX_VALUE;

        //secuencia que determina aviso y distancia para actualizar el location listener
        verificarDondeEstoy();
        revisarListenerLocalizacion();
        mostrarNotificacion();
        // The confirmation toast appears once per activation and only while the map is showing.
        if (!g.isSrvActivo()) {
            g.setSrvActivo();
            new Handler(this.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (ApcLimites.getInstance().isMapActivo()) {
                        Toast.makeText(ApcLimites.getInstance(), "Localización realizada. Servicio activo." +
                                "\nPuede acceder a la aplicación desde el menú de notificaciones de su terminal.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void verificarDondeEstoy() {
        Log.d("verificarDondeEstoy");
        boolean flagSalirCercaDeLimite = true;
        // The loop stops at the first limit inside the warning distance, so the nearest distance
        // is the minimum only over the limits checked up to that point.
        for (PuntoAPC apc : limites) {
            Location limite = C.latLngToLocation(apc.getCoordenadas());
            int distanciaAlLimite = (int) ubicacionActual.distanceTo(limite);
            //almacenar la menor distancia para ajustar la velocidad del listener de localizacion
            distanciaPuntoMasCercano = distanciaPuntoMasCercano < distanciaAlLimite ? distanciaPuntoMasCercano : distanciaAlLimite;

            //límite al que te acercas o sales por primera vez
            if (distanciaAlLimite < getPrefDistancia()) {
                flagSalirCercaDeLimite = false;
                //sale Toast aviso distancia a la que está del límite
                mostrarMensaje();
                // The alarm and map launch fire once on entering the zone. The flag is cleared by
                // desactivarAviso only after a pass finds no limit in range.
                if (!g.isAvisoActivo()) {
                    g.setHeSalidoDelAPC(true);
                    activarAviso(limite);
                }
                break;
            }
        }
        if (flagSalirCercaDeLimite) {
            desactivarAviso();
        }
    }

    private void revisarListenerLocalizacion() {
        Log.d("revisarListenerLocalizacion");
        // Updates are removed, the request is rebuilt from the new distance, and they are
        // registered again 500 ms later on the main thread.
        ApcLimites.desactivarRequestlocationUpdates();
        actualizarIntervalos(distanciaPuntoMasCercano);
        new Handler(this.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ApcLimites.activarRequestlocationUpdates();
            }
        }, 500);
    }

    private void mostrarMensaje() {
        new Handler(this.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mensaje = Toast.makeText(getApplicationContext(), textoDistancia() + " del límite", Toast.LENGTH_SHORT);
                mensaje.show();
            }
        });

        //cancelar el mensaje después de 1000 milisegundos
        new Handler(this.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mensaje.cancel();
            }
        }, 1000);
    }

    @Override
    public void onDestroy() {
        Log.d("onDestroy");
        super.onDestroy();
    }

    private void actualizarIntervalos(int distancia) {
        // Whole kilometres past the warning distance, divided by 35 and halved, give the interval
        // in seconds. Integer division throughout: 2000 m with a 250 m preference gives
        // 1750/35=50, /2=25, so 25000 ms.
        int interval = (distancia - getPrefDistancia()) / 35 / 2 * 1000;
        // Close to or inside the warning distance the result is small or negative, so it is held
        // at 10 s at least.
        interval = interval > C.INTERVAL ? interval : C.INTERVAL;
        // The fastest interval is a tenth of the normal one, never under 100 ms. For 25000 ms that
        // is 2500 ms.
        int fastestInterval = interval / 10 > C.FASTEST_INTERVAL ? interval / 10 : C.FASTEST_INTERVAL;
        // Updates fire after moving a quarter of the distance to the nearest limit, at least 10 m.
        // For 2000 m that is 500 m.
        int smallestDisplacement = distancia / 4 > C.SMALLEST_DISPLACEMENT ? distancia / 4 : C.SMALLEST_DISPLACEMENT;
        int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        /*
        Priority	    Status
        PRIORITY_BALANCED_POWER_ACCURACY	Use this with caution.
                                            When you request location with this priority,
                                            the Fused Location Provider approximates the location using wifi or cell tower positioning.
                                            However, choose the appropriate accuracy for your app based on user needs and be aware that this may result in additional battery usage.
                                            This is considered a coarse accuracy level, and may be suitable for apps that only need to work on a city block level.

        PRIORITY_HIGH_ACCURACY	            This is considered a fine level of accuracy, and is typically the most power-expensive location method, when you request location with this priority,
                                            the Fused Location Provider will use all available location signals to determine the location (GPS, wifi, and cell tower positioning).
                                            Additional location methods designed to improve accuracy and/or improve battery performance may also be used,
                                            however, the choice is taken fully out of your control.

        PRIORITY_LOW_POWER	                This may approximate the location using wifi or cell tower positions, requiring neither additional sources of info,
                                            nor additional power draw. This is considered a medium accuracy level,
                                            and may be suitable for apps that need to work on a city level.

        PRIORITY_NO_POWER	                This will only return locations if other apps trigger location updates.
                                            Battery draw will be minimized.
                                            Also this is not accurate but very low:
         */
        ApcLimites.actualizarLocationRequest(interval, fastestInterval, smallestDisplacement, priority);
        Log.d("actualizarIntervalos: "
                + Integer.toString(distancia)
                + " # setPriority: "
                + Integer.toString(g.getLocationRequest().getPriority())
                + " # setInterval: "
                + Long.toString(g.getLocationRequest().getInterval())
                + " # setSmallestDisplacement: "
                + Float.toString(g.getLocationRequest().getSmallestDisplacement()));
    }

    private int getPrefDistancia() {
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(g);
        // The distance is kept as a string preference in metres, 250 by default. A non-numeric
        // value makes parseInt throw.
        return Integer.parseInt(preferencias.getString("distancia", Integer.toString(250)));
    }

    private void desactivarAviso() {
        Log.d("desactivarAviso");
        new Handler(this.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AvisoSonoro.stop();
            }
        });
        g.setAvisoActivo(false);
    }

    private void activarAviso(final Location limite) {
        Log.d("activarAviso");
        g.setAvisoActivo(true);
        SharedPreferences preferencias = PreferenceManager.getDefaultSharedPreferences(g);
        if (preferencias.getBoolean("notificacionActiva", true)) {
            new Handler(this.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AvisoSonoro.play(ApcLimites.getInstance(),
                            getResources().getIdentifier(
                                    PreferenceManager.getDefaultSharedPreferences(g).getString("sonido", Integer.toString(R.raw.complete_bouncing_yes)), "raw", getPackageName()),
                            Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(g).getString("duracion", Integer.toString(0))));
                }
            });
        }
        //lanzar la actividad
        Intent i = crearIntentPrincipal();
        i.setAction(Intent.ACTION_VIEW);
        // These extras tell the map where the user is, which limit was approached and to keep
        // following the location.
        i.putExtra(C.TAG_UBICACION, ubicacionActual);
        i.putExtra(C.TAG_LIMITE, limite);
        i.putExtra(C.TAG_SEGUIRMIUBICACION, true);    // enviar instrucción de seguir ubicacion
        startActivity(i);
    }

    public static void cancelarNotificacion(Context context) {
        Log.d("cancelarNotificacion");
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(C.ID_NOTIFICACION);
    }

    private void mostrarNotificacion() {
        Log.d("mostrarNotificacion: " + ((double) distanciaPuntoMasCercano / 1000));
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        Intent intent = crearIntentPrincipal();
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same pending intent each time and
        // refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(g, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle(getString(R.string.app_name));
        // MAX_VALUE is left when no limit was measured, so a waiting text replaces the distance.
        if (distanciaPuntoMasCercano == Integer.MAX_VALUE) {
            mBuilder.setContentText("Esperando una carrera bastante interesante...");
        } else {
            mBuilder.setContentText(textoDistancia() + " de una carrera bastante interesante...");
        }
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);
        mBuilder.setContentIntent(contentIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The id must match the one in cancelarNotificacion, or the ongoing notification could not
        // be removed.
        mNotificationManager.notify(C.ID_NOTIFICACION, mBuilder.build());
    }

    private Intent crearIntentPrincipal() {
        Intent intent = new Intent(this, ActMapa.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private String textoDistancia() {
        // 1234 m shows as "A 1.2 Km.", with the decimal separator of the device locale.
        return "A " + String.format(Locale.getDefault(), "%.1f", ((double) distanciaPuntoMasCercano / 1000)) + " Km.";
    }
}
