/*
 * Shows a map of fixed limit points from limitesAPC() as markers, draws a moving marker at the
 * device location, and offers search, ads and an exit dialog. A GoogleApiClient connection feeds
 * fused location fixes into onLocationChanged, which updates ubicacionActual and, while follow
 * mode is on, moves the camera. The fields ubicacionActual, seguirMiUbicacion and limiteMasCercano
 * are shared by the camera helpers and decide where zoomActivo points the map. The map-dependent
 * paths need onMapReady to have stored mapa first. Lifecycle callbacks use the map-active flag on
 * the ApcLimites singleton to decide when to connect the client.
 */
package com.ellevio.apclimites;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.SearchRecentSuggestions;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;

import static com.ellevio.apclimites.ApcLimites.desactivarRequestlocationUpdates;
import static com.ellevio.apclimites.C.MADRID;
import static com.ellevio.apclimites.C.ZOOM_DEFECTO_MAPA;
import static com.ellevio.apclimites.C.cameraToLocation;
import static com.ellevio.apclimites.C.esVersionDonar;
import static com.ellevio.apclimites.C.getDifference;
import static com.ellevio.apclimites.C.latLngToLocation;
import static com.ellevio.apclimites.C.limitesAPC;
import static com.ellevio.apclimites.C.locationToLatlng;
import static com.ellevio.apclimites.C.tengoPermisos;

/**
 * Activity that acts as its own listener for the location client, the map, markers and info
 * windows, so every callback shares the fields below.
 */
@SuppressWarnings("JavaDoc")
public class ActMapa extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        OnMapReadyCallback, GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.InfoWindowAdapter {

    /**
     * Application-wide singleton that holds the active flags (app, map, location service, alert)
     * read across this class.
     */
    private final ApcLimites g=ApcLimites.getInstance();
    /**
     * Each limit point receives its map Marker in onMapReady; search and marker zoom use these
     * markers, so they work only after the map is ready.
     */
    private final PuntoAPC[] limites = limitesAPC();
    /**
     * Set by zoomMostrarMarca so zoomActivo can hide that marker's info window before moving the
     * camera elsewhere.
     */
    private Marker ultimaMarcaPulsada;
    private boolean primeraEjecucion = true;
    private GoogleApiClient googleApiClient;
    /**
     * Starts at the MADRID location, which the code treats as "no fix yet": the location marker
     * and follow mode check for a distance greater than 1 m from it.
     */
    private Location ubicacionActual = latLngToLocation(MADRID);
    /**
     * One-shot target: when non-null, zoomActivo frames the current location together with this
     * point and then clears it.
     */
    private Location limiteMasCercano = null;
    private GoogleMap mapa;
    /**
     * Bounds of all limit markers, built in onMapReady; it stays null until then.
     */
    private LatLngBounds perimetroMarcas;
    /**
     * Follow mode: while true, location fixes move the camera; panning or tapping far enough away
     * turns it off.
     */
    private boolean seguirMiUbicacion = false;
    private Marker marcaMiUbicacion;
    private MenuItem menuBuscar;
    private SearchView searchView;
    /**
     * Intent for the background location service; onLocationChanged starts it when the singleton
     * reports it is not running, and finAplicacion stops it.
     */
    private final Intent serviceLocalizacion = g.getServiceLocalizacion();

    //AdMob
    private AdView adView;
    /**
     * Interstitial shown on exit; its listener reloads it after each close.
     */
    private InterstitialAd interstitialAd;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unless the app or an alert is active, the request goes to the splash screen and this
        // activity ends; the early return skips the map, client and ad setup.
        Log.d("onCreate");

        if (!g.isAppActiva() && ! g.isAvisoActivo()){
            Log.d("Splashhhhh!!!!");

            Intent intent=new Intent(this, ActSplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            finish();
            return;
        }

        setContentView(R.layout.act_mapa);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The client is only built here; onStart or onResume connects it, and onConnected then
        // requests location updates.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        setupMapsActivity(savedInstanceState);

        adView = (AdView)findViewById(R.id.adView);
        mostrarAnuncioInferior();

        interstitialAd = new InterstitialAd(this);
        crearAnuncioCompleto();

        makeActionOverflowMenuShown();
        ApcLimites.enviarEstadistica(this, "onCreate");
    }



    private void setupMapsActivity(Bundle savedInstanceState) {
        // Restores the saved state first so the onMapReady callback started below sees the
        // restored follow flag and location; the same method is reused with intent extras as the
        // bundle.
        Log.d("setupMapsActivity");

        //Restauramos el estado del mapa después de un cambio de orientación, por ejemplo
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(C.TAG_SEGUIRMIUBICACION))
                seguirMiUbicacion = savedInstanceState.getBoolean(C.TAG_SEGUIRMIUBICACION);

            if (savedInstanceState.containsKey(C.TAG_UBICACION))
                ubicacionActual = savedInstanceState.getParcelable(C.TAG_UBICACION);

            if (savedInstanceState.containsKey(C.TAG_LIMITE))
                limiteMasCercano = savedInstanceState.getParcelable(C.TAG_LIMITE);
        }

        if(!g.isSrvActivo())
            Toast.makeText(this, "Activando localización del dispositivo...", Toast.LENGTH_LONG).show();

        // setRetainInstance is set only on a fresh start so the fragment and its map survive
        // configuration changes; getMapAsync leads to onMapReady.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        //Mantener la instancia del mapFragment intacta
        if(savedInstanceState == null) mapFragment.setRetainInstance(true);
        mapFragment.getMapAsync(this);
        crearSugerencias();
        procesarExtras();
    }



    //La actividad ya se está ejecutando y activamos por intent BUSCAR desde menu_principal
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent runs before anything else so procesarExtras, which reads getIntent(), sees
        // this new intent rather than the one that started the activity.
        super.onNewIntent(intent);
        Log.d("onNewIntent");
        this.setIntent(intent);

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if (mapa==null)
                //Lanzado desde otra actividad, como Splashscreen, es decir, el mapa no estaría activo
                setupMapsActivity(intent.getExtras());
            else {
                //Lanzado el buscador desde el icono de búsqueda del menú de opciones
                buscarPunto(intent.getStringExtra(SearchManager.QUERY));
                menuBuscar.collapseActionView();
            }
        }
        else {
            if (mapa!=null) {
                procesarExtras();
                // The limit sent in the intent is consumed by zoomActivo straight away, which
                // frames it against the current location and resets it to null.
                limiteMasCercano = intent.getParcelableExtra(C.TAG_LIMITE);
                zoomActivo();
            }
            else
                //Lanzado desde otra actividad, como Splashscreen, es decir, el mapa no estaría activo
                setupMapsActivity(intent.getExtras());

            mostrarAnuncioInferior();
        }

        ApcLimites.enviarEstadistica(this, "onNewIntent");
    }



    //Generar sugerencias para buscar en el buscador CON DATOS ESTÁTICOS
    private void crearSugerencias(){
        // Each limit description is stored as a recent query so it appears as a suggestion in the
        // search view, and an exact pick can be matched by buscarPunto.
        Log.d("crearSugerencias");
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                ProviderSearchSuggestions.AUTHORITY, ProviderSearchSuggestions.MODE);
        for (PuntoAPC apc : limites)
            suggestions.saveRecentQuery(apc.getDescripcion(), null);
    }



    /**
     * Intent extras override the current location and follow flag only when the keys are present;
     * absent keys leave the fields unchanged.
     */
    private void procesarExtras() {
        Log.d("procesarExtras");
        Intent intent = getIntent();

        if (intent.hasExtra(C.TAG_UBICACION))
            ubicacionActual = intent.getExtras().getParcelable(C.TAG_UBICACION);

        if (intent.hasExtra(C.TAG_SEGUIRMIUBICACION))
            seguirMiUbicacion = intent.getExtras().getBoolean(C.TAG_SEGUIRMIUBICACION);
    }



    //Buscar un punto de las sugerencias del buscador
    private void buscarPunto(String query) {
        // Matches the query by exact, case-sensitive equality with a point's description; the
        // first match is zoomed to and no match does nothing.
        Log.d("buscarPunto: " + query);
        for (PuntoAPC apc : limites)
            if (apc.getDescripcion().equals(query)){
                zoomMostrarMarca(apc.getMarca());
                ApcLimites.enviarEstadistica(this, "buscarPunto");
                break;
            }
    }



    /**
     * Stores the map, turns on the blue location layer if permissions are granted (otherwise the
     * app is torn down via the splash screen), wires all listeners, adds one marker per limit and
     * builds perimetroMarcas from their coordinates.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onMapReady(GoogleMap googleMap) {
        Log.d("onMapReady");
        this.mapa = googleMap;
        if (tengoPermisos(g))
            mapa.setMyLocationEnabled(true);
        else
            activaSplashScreen();
        mapa.getUiSettings().setZoomControlsEnabled(true);
        mapa.getUiSettings().setMapToolbarEnabled(false);
        mapa.getUiSettings().setCompassEnabled(true);
        mapa.setOnMyLocationButtonClickListener(this);
        mapa.setOnCameraIdleListener(this);
        mapa.setOnMapClickListener(this);
        mapa.setOnMarkerClickListener(this);
        mapa.setInfoWindowAdapter(this);

        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (PuntoAPC apc : limites) {
            apc.setMarca(mapa.addMarker(new MarkerOptions()
                    .position(apc.getCoordenadas())
                    .anchor(0.5f, 0.5f)
                    .title(apc.getTitulo())
                    .snippet(apc.getNota())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.placa_limite_taxi_50))));
            b.include(apc.getCoordenadas());
        }
        perimetroMarcas = b.build();

        //Ubicación inicial
        ubicacionActual = (ubicacionActual == latLngToLocation(MADRID)) ? latLngToLocation(perimetroMarcas.getCenter()) : ubicacionActual;

        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        if (primeraEjecucion) {
            mapa.animateCamera(CameraUpdateFactory.newLatLngBounds(ZOOM_DEFECTO_MAPA, displaySize.x, displaySize.y, C.MARCAS_PADDING));
            primeraEjecucion = false;
        }

        //Zoom al ver mi ubicación
        mapa.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback(){
            public void onMapLoaded() {
                seguirMiUbicacion = ubicacionActual.distanceTo(latLngToLocation(MADRID)) > 1;
                zoomActivo();
            }
        });
    }



    //Capturar el evento de pulsar el botón "Localízame"
    @Override
    public boolean onMyLocationButtonClick() {
        // The handler toggles follow mode and returns true so the map's own centring is replaced
        // by zoomActivo; a second tap switches back to showing all limits.
        Log.d("onMyLocationButtonClick: " + Boolean.toString(seguirMiUbicacion));
        seguirMiUbicacion = !seguirMiUbicacion;
        zoomActivo();

        return true; //Respuesta al evento 'onMyLocationButtonClick'
    }



    //Mover el mapa hacia mi ubicación o hacia los límites según el estado del mapa
    private void zoomActivo() {
        // Needs mapa set. The location is refreshed first so each branch uses the newest fix. The
        // three branches are checked in order: a pending limit wins over follow mode, and
        // otherwise the camera fits every marker with C.MARCAS_PADDING.
        if (ultimaMarcaPulsada != null) ultimaMarcaPulsada.hideInfoWindow();
        actualizaUbicacionActual();
        if (limiteMasCercano != null) {
            // Zoom de mi ubicación al punto de límite más cercano
            LatLngBounds tramoCortoTaximetro = new LatLngBounds.Builder()
                    .include(locationToLatlng(ubicacionActual))
                    .include(locationToLatlng(limiteMasCercano)).build();
            mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(tramoCortoTaximetro.getCenter(), C.ZOOM_MIUBICACION), C.MAPA_TIEMPO_ANIMA, null);
            seguirMiUbicacion = false;
            limiteMasCercano = null;
        } else if (seguirMiUbicacion) {
            // Zoom hacia mi ubicación actual
            mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(locationToLatlng(ubicacionActual), C.ZOOM_MIUBICACION), C.MAPA_TIEMPO_ANIMA, null);
        } else {
            // Zoom a los límites completos
            mapa.animateCamera(CameraUpdateFactory.newLatLngBounds(perimetroMarcas, C.MARCAS_PADDING), C.MAPA_TIEMPO_ANIMA, null);
        }
    }



    //Hallar el umbral de distancia MÁXIMA de mi traslado (ubicación actual) al movernos por el mapa
    //La distancia depende del nivel de zoom
    private int distanciaUmbral() {
        // Distance in metres beyond which a camera move or tap counts as leaving the user's
        // position, halving with each zoom level; at zoom 15, 2^15 = 32768, times 10 is 327680,
        // and 40075004 / 327680 = 122 by integer division, while at zoom 22 and above the result
        // is 0.
        return 40075004 / (10 * (int)Math.pow(2, mapa.getCameraPosition().zoom)); //empíricamente...
    }



    //Capturar el evento de SOLO mover la cámara del mapa
    @Override
    public void onCameraIdle() {
        // When the camera settles farther from the current location than distanciaUmbral, follow
        // mode ends, so a manual pan is not overridden by the next fix.
        CameraPosition posicionCamara = mapa.getCameraPosition();
        if (seguirMiUbicacion
                && (ubicacionActual.distanceTo(cameraToLocation(posicionCamara)) > distanciaUmbral()))
            seguirMiUbicacion = false;
        Log.d("onCameraIdle: " + Integer.toString((int)ubicacionActual.distanceTo(cameraToLocation(posicionCamara)))+" - "+Integer.toString(distanciaUmbral()));
    }



    //Capturar el evento de hacer clic en cualquier punto del mapa
    @Override
    public void onMapClick(LatLng latLng) {
        // Same rule as onCameraIdle but measured to the tapped point; at zoom 15 a tap more than
        // 122 m from the user turns off follow mode.
        if (seguirMiUbicacion
                && (ubicacionActual.distanceTo(latLngToLocation(latLng)) > distanciaUmbral()))
            seguirMiUbicacion = false;
        Log.d("onMapClick: " + Integer.toString((int)ubicacionActual.distanceTo(latLngToLocation(latLng)))+" - "+Integer.toString(distanciaUmbral()));
    }



    //Capturar el evento de pulsar sobre una marca del mapa
    @Override
    public boolean onMarkerClick(Marker targetMarker) {
        //IMPORTANTE RESPETAR ESTE IF
         if (marcaMiUbicacion==null || !marcaMiUbicacion.equals(targetMarker))
             zoomMostrarMarca(targetMarker);

         //La respuesta al evento 'onMarkerClick' es no invocar el comportamiento por defecto.
         return true;
    }



    /**
     * The info window body is inflated from the app layout and filled with the marker's title and
     * snippet, which for limits are the point's title and note.
     */
    @Override
    public View getInfoContents(Marker marker) {
        View v = View.inflate(this, R.layout.act_mapa_info_marcas, null);
        TextView txtTitulo = (TextView) v.findViewById(R.id.txtTitulo);
        TextView txtNota = (TextView) v.findViewById(R.id.txtNota);
        txtTitulo.setText(marker.getTitle());
        txtNota.setText(marker.getSnippet());
        return v;
    }

    /**
     * Returning null makes the map keep its default window frame and ask getInfoContents for the
     * inner view.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    } //API requirement



    //Mover el mapa a una marca concreta (popupwindow)
    private void zoomMostrarMarca(Marker targetMarker){
        // Follow mode is turned off so the next location fix does not pull the camera away from
        // the marker being shown.
        ultimaMarcaPulsada = targetMarker;
        seguirMiUbicacion = false;
        mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(targetMarker.getPosition(), C.ZOOM_MARCA), C.MAPA_TIEMPO_ANIMA, null);
        Log.d("zoomMostrarMarca: " + targetMarker.getTitle());
        targetMarker.showInfoWindow();
    }



    //Mover el mapa siguiendo el GPS y con orientación del mapa a la dirección calculada de la app
    private void moverMapa(Location ubicacionActual) {
        // When the fix carries a bearing the map rotates to it with zero tilt; without one only
        // the target and zoom change and the current rotation stays.
        if (ubicacionActual.hasBearing()){
            CameraPosition camPos = new CameraPosition.Builder()
                    .target(locationToLatlng(ubicacionActual))
                    .zoom(C.ZOOM_MIUBICACION)   // Sets the zoom
                    .bearing(ubicacionActual.getBearing())  // Sets the orientation of the camera
                    .tilt(0)    // Sets the tilt of the camera to 0 degrees
                    .build();   // Creates a CameraPosition from the builder
            mapa.animateCamera(CameraUpdateFactory.newCameraPosition(camPos));
        }
        else
            mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(locationToLatlng(ubicacionActual), C.ZOOM_MIUBICACION));
    }



    /**
     * Keeps the previous location when getLastLocation returns null; without permissions the app
     * is ended through activaSplashScreen instead.
     */
    @SuppressLint("MissingPermission")
    private void actualizaUbicacionActual(){
        if (tengoPermisos(g)){
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            ubicacionActual = (location != null) ? location : ubicacionActual; //Si no hay última ubicación conocida, se mantiene la actual
        }
        else
            activaSplashScreen();
    }



    //Requerido por LocationListener
    @Override
    public void onLocationChanged(Location location) {
        // Order matters: the bearing and distance checks use the previous ubicacionActual, which
        // is replaced only afterwards, and the marker is redrawn from the new value.
        Log.d("onLocationChanged: " + location.distanceTo(ubicacionActual) + "#"+ location.toString());

        //(re)activar el servicio si no está activo
        if (!g.isSrvActivo()) {
            // The service is handed the previous location, not the fix just received.
            serviceLocalizacion.putExtra(C.TAG_UBICACION, ubicacionActual);
            startService(serviceLocalizacion);
        }

        // The camera moves when getDifference of the old and new bearings exceeds 5 or the new fix
        // lies farther from the camera target than distanciaUmbral; for example at zoom 15 a fix
        // 150 m from the target moves it, one 100 m away with an unchanged bearing does not.
        if (seguirMiUbicacion && mapa != null
                && ((getDifference(ubicacionActual.getBearing(), location.getBearing()) > 5f)
                ||  (location.distanceTo(cameraToLocation(mapa.getCameraPosition())) > distanciaUmbral())))
            moverMapa(location);
        //Actualizar la ubicación
        ubicacionActual = location;
        dibujaMarcaMiUbicacion();

    }

    //Mover la marca de mi ubicación fluidamente
    private void moverMiUbicacion(final LatLng toPosition) {
        // Precondition: marcaMiUbicacion is non-null, which dibujaMarcaMiUbicacion ensures before
        // calling this.
        if (mapa == null) return;
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Projection proj = mapa.getProjection();
        // The start point is taken from the marker's position after a round trip through screen
        // coordinates of the current projection.
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marcaMiUbicacion.getPosition()));
        final Interpolator interpolator = new LinearInterpolator();
        final long duration = 500;


        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // Linear interpolation over 500 ms: at 250 ms t is 0.5 and the marker sits
                    // halfway between start and target.
                    float t = interpolator.getInterpolation((float) elapsed / duration);
                    double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                    marcaMiUbicacion.setPosition(new LatLng(lat, lng));
                    // Frames repeat until t reaches 1; if the marker field is set to null
                    // meanwhile, the next frame throws and the catch ends the loop.
                    if (t < 1.0) {
                        // Repetir el paso cada 16ms (60fps)
                        handler.postDelayed(this, 16);
                    }
                }catch (Exception e){}// Suprimir una extraña excepción en los setPosition
            }
        });

    }



    /**
     * The marker is created once and afterwards animated to each new position; it is skipped while
     * the location is still within 1 m of the MADRID starting value or the map is not ready.
     */
    private void dibujaMarcaMiUbicacion() {
        //Mostrar ubicación solo si conozco las coordenadas GPS
        if (ubicacionActual.distanceTo(latLngToLocation(MADRID))>1 && mapa != null) {
            // A null marker here means none exists yet or onStop removed it, so a new one is added
            // at the current position.
            if (marcaMiUbicacion == null)
                marcaMiUbicacion = mapa.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_80))
                        .position(new LatLng(ubicacionActual.getLatitude(), ubicacionActual.getLongitude())));
            else
                moverMiUbicacion(new LatLng(ubicacionActual.getLatitude(), ubicacionActual.getLongitude()));
        }
    }



    /**
     * Clearing the field makes the next dibujaMarcaMiUbicacion add a fresh marker rather than
     * animate a removed one.
     */
    private void eliminaMarcaMiUbicacion(){
        if (marcaMiUbicacion != null) {
            marcaMiUbicacion.remove();
            marcaMiUbicacion = null; //liberar la referencia, se creará una nueva
        }
    }



    @Override
    @SuppressLint("MissingPermission")
    public void onConnected(Bundle connectionHint) {
        // Updates go to this activity's onLocationChanged; the last known location is read right
        // after so the map has a position before the first update arrives.
        if (tengoPermisos(g)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleApiClient,
                    LocationRequest.create()
                            .setInterval(C.INTERVAL)
                            .setFastestInterval(C.FASTEST_INTERVAL)
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setSmallestDisplacement(C.SMALLEST_DISPLACEMENT),
                    this);
            actualizaUbicacionActual();
        }else
            activaSplashScreen();
    }



    /**
     * A suspended connection is reconnected at once, and onConnected then requests updates again.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.d("Connection suspended");
        googleApiClient.connect();
    }



    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.d("Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }



    /**
     * Only follow mode and location are saved; the limit key read back in setupMapsActivity is not
     * written here, so it is restored only when that method receives intent extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(C.TAG_SEGUIRMIUBICACION, seguirMiUbicacion);
        outState.putParcelable(C.TAG_UBICACION, ubicacionActual);
    }



    @Override
    protected void onStart() {
        super.onStart();
        Log.d("onStart");
        // The flag prevents a second connect: onStart sets it to true, so the onResume that
        // follows skips connecting.
        if(!g.isMapActivo()) googleApiClient.connect();
        g.setMapActivo(true);
    }



    @Override
    protected void onResume() {
        super.onResume();
        Log.d("onResume");
        // After onPause has cleared the flag, a resume without a stop reconnects here.
        if(!g.isMapActivo()) googleApiClient.connect();
        if (adView!=null) adView.resume();
        // Recreates the location marker that onStop removed, if a real fix is known and the map is
        // ready.
        dibujaMarcaMiUbicacion();
        g.setMapActivo(true);
    }



    @Override
    public void onPause() {
        Log.d("onPause");
        // Disconnecting stops the client's location updates while the activity is paused; the
        // cleared flag lets onStart or onResume connect again.
        googleApiClient.disconnect();
        adView.pause();
        g.setMapActivo(false);
        super.onPause();
    }



    @Override
    protected void onStop() {
        Log.d("onStop");
        if (googleApiClient.isConnected()) googleApiClient.disconnect();
        // The marker is dropped while hidden and rebuilt in onResume.
        eliminaMarcaMiUbicacion();
        g.setMapActivo(false);
        super.onStop();
    }



    @Override
    protected void onDestroy(){
        Log.d("onDestroy");
        //Release the AdView resources
        if (adView!=null) adView.destroy();
        // Also clears the map-active flag and stops any playing sound alert before the activity
        // goes away.
        eliminaMarcaMiUbicacion();
        g.setMapActivo(false);
        AvisoSonoro.stop();
        super.onDestroy();
    }



    //Mostrar anuncio inferior
    private void mostrarAnuncioInferior(){
        // Each request carries the current location through adBuilder.
        Log.d("mostrarAnuncioInferior");
        adView.loadAd(adBuilder().build());
    }



    //Mostrar anuncio completo
    private void mostrarAnuncioCompleto(){
        Log.d("mostrarAnuncioCompleto");
        interstitialAd.show();
    }



    /**
     * After the interstitial closes, the exit dialog is shown if the activity is still running and
     * the next ad is loaded, so a later back press can show it again.
     */
    private void crearAnuncioCompleto(){
        Log.d("crearAnuncioCompleto");
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_salida));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (!ActMapa.this.isFinishing()) adSalir(); //Check the Activity is not finishing
                //Cargar el siguiente anuncio
                interstitialAd.loadAd(adBuilder().build());
            }
        });

        interstitialAd.loadAd(adBuilder().build());
    }



    /**
     * The location is read when the builder is made, so the request from onCreate carries the
     * MADRID or restored value rather than a live fix.
     */
    private AdRequest.Builder adBuilder(){
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Establecer mi ubicación para anuncios relacionados
        adRequestBuilder.setLocation(ubicacionActual);
        return adRequestBuilder;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search view is bound to this activity's searchable configuration, so a submitted
        // query arrives as an ACTION_SEARCH intent in onNewIntent; menuBuscar is kept so that path
        // can collapse the view.
        getMenuInflater().inflate(R.menu.menu_principal, menu);

        // Obtener el gestor de búsqueda. Define el componente actual a este nombre de actividad
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.opcion_buscar).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        menuBuscar = menu.findItem(R.id.opcion_buscar);

        //Establecer el mismo aspecto y comportamiento del campo búsqueda de menu_principal
        int id = getResources().getIdentifier("android:id/search_src_text", null, null);
        // The search text field is found by its framework id name so its suggestion dropdown can
        // use the dark frame background.
        AutoCompleteTextView textView = (AutoCompleteTextView) searchView.findViewById(id);
        textView.setDropDownBackgroundDrawable(C.getDrawable(this, android.R.drawable.editbox_dropdown_dark_frame));

        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // método que maneja los eventos clic en los menuItems
        switch (item.getItemId()) {
            case R.id.opcion_preferencias:
                Intent intent = new Intent(this, ActPreferencias.class);
                startActivity(intent);
                ApcLimites.enviarEstadistica(this, "Preferencias");
                return true;
            case R.id.opcion_acercaDe:
                intent = new Intent(this, ActAcercaDe.class);
                startActivity(intent);
                ApcLimites.enviarEstadistica(this, "AcercaDe");
                return true;
            // Consumed without further work because the action view itself expands the search
            // field.
            case R.id.opcion_buscar:
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



    //Habilitar el botón de sobrecarga (...) para dispositivos con botón menú físico
    private void makeActionOverflowMenuShown() {
        // Reflection sets the private sHasPermanentMenuKey flag of ViewConfiguration to false; any
        // failure is only logged and the menu keeps its default behaviour.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Log.d(e.getLocalizedMessage());
        }
    }



    //Controlando el botón de retroceso
    @Override
    public void onBackPressed() {
        Log.d("onBackPressed");
        // Back starts the exit flow only while the search field is collapsed; otherwise the
        // default back handling runs.
        if(searchView !=null && searchView.isIconified())quieroSalir();
        else super.onBackPressed();
    }



    /**
     * The interstitial is shown only in the non-donation build and when already loaded; its close
     * listener then opens the exit dialog, otherwise the dialog opens directly.
     */
    private void quieroSalir(){
        Log.d("quieroSalir");

        // Si la versión es de donación no mostramos publicidad

        if (!esVersionDonar(g) && interstitialAd.isLoaded()) //Check to be ready to show
            mostrarAnuncioCompleto();
        else adSalir();
    }



    //Diálogo de salida de la aplicación; se invoca desde quieroSalir() o al cerrar el anuncio completo
    private void adSalir(){
        // Shows either a donation prompt or the exit confirmation, depending on the heSalidoDelAPC
        // flag and the build.
        Log.d("adSalir");

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.app_name));

        //SEGÚN LA COMBINACIÓN DE LOS FLAGS DE INTERFAZ
        if (g.isHeSalidoDelAPC() && !C.esVersionDonar(this)) {
            // The flag is cleared before the prompt, so a later call shows the plain exit
            // confirmation.
            g.setHeSalidoDelAPC(false);
            builder.setMessage("Parece que has tenido una carrera bastante interesante, puedes ayudar al mantenimiento de la aplicación realizando una donación. ¡Gracias!\n¿Quieres realizar una donación?");
            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Opens the donation app's store page, falling back to the equivalent web
                        // page when no app handles the market scheme.
                        ActMapa.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ellevio.apclimitesdonar")));
                    } catch (ActivityNotFoundException anfe) {
                        ActMapa.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.ellevio.apclimitesdonar")));
                    }
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Calling adSalir again shows the exit confirmation, because the flag was
                    // already cleared.
                    adSalir();
                }
            });
        }
        else {
            builder.setMessage("¿Salimos de la aplicación?");
            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finAplicacion();
                }
            });
            builder.setNegativeButton("No", null);
        }

        builder.create();
        builder.show();

    }



    //Fin de la app
    private void finAplicacion() {
        // Stops location delivery at each level (this client, the background service, global
        // updates and the limit notification) before clearing the app flags and closing through
        // ActExit.
        Log.d("finAplicacion");

        // Si GoogleApiClient estaba conectado, dejamos de recibir actualizaciones de ubicación
        if (googleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);

        // Detener el servicio de localización si está activo
        if (g.isSrvActivo())
            stopService(serviceLocalizacion);

        // Cancelar las actualizaciones de ubicación y la notificación de los límites
        desactivarRequestlocationUpdates();
        ServiceGeoLimites.cancelarNotificacion(this);

        // Clears the singleton flags so a later launch goes back through the splash screen in
        // onCreate.
        g.setFlagsFinAplicacion(); //Desactivar los flags de aplicación

        ActExit.exitApplication(this);
    }



    //Se ha cargado la actividad y no tengo permiso para el GPS
    private void activaSplashScreen(){
        Log.d("activaSplashScreen");
        finAplicacion(); //Liberar las referencias y recursos activos
        // The splash is started from the application singleton, which is not an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required for startActivity to work.
        Intent intent = new Intent(g, ActSplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        g.startActivity(intent);
        finish();
    }
}
