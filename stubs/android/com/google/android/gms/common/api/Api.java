// Stand-in for Google Play services' Api: a marker naming an API and the type of its options.
// Not the real library.
package com.google.android.gms.common.api;

public final class Api<O> {
}
