// Stand-in for Google Play services' Api: names an API a GoogleApiClient connects to (here only
// LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
}
