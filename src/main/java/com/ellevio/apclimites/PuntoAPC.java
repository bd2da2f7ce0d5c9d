/*
 * Speed-limit point on the map: its coordinates, its description and the map Marker shown for it.
 * The marker stays null until setMarca is called. The description holds an identifier, a comma and
 * a space, then the rest of the text; getTitulo and getNota split it at the first comma.
 */
package com.ellevio.apclimites;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class PuntoAPC {
    private LatLng coordenadas;

    //Esta sigue el patrón [ID, Descripción]
    private String descripcion;

    // Marca en el mapa
    private Marker marca = null;

    // Constructor
    public PuntoAPC(LatLng aCposicion, String aDescripcion){
        this.coordenadas=aCposicion;
        this.descripcion=aDescripcion;
    }

    public void setCoordenadas(LatLng aLatLng) {
        this.coordenadas = aLatLng;
    }

    public LatLng getCoordenadas() {
        return this.coordenadas;
    }

    public void setDescripcion(String aDescripcion) {
        this.descripcion = aDescripcion;
    }


    public String getDescripcion() {
        return this.descripcion;
    }
    public String getTitulo(){
        // Example: "M-507, km 6,340, Navalcarnero - Villamanta" gives the title "M-507" and the
        // note "km 6,340, Navalcarnero - Villamanta". With no comma, getTitulo throws and getNota
        // returns everything after the first character.
        return descripcion.substring(0,descripcion.indexOf(","));
    }
    public String getNota(){
        return descripcion.substring(descripcion.indexOf(",")+2);
    }

    public void setMarca(Marker aMarca) {
        this.marca = aMarca;
    }

    public Marker getMarca() {
        return this.marca;
    }
    @Override
    public String toString() {
        return "PuntoAPC{" + "coordenadas=" + coordenadas + ", descripcion='" + descripcion + '\'' + '}';
    }
}
