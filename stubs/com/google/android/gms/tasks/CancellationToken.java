// Stand-in for Google Play services' CancellationToken (the app passes none).
package com.google.android.gms.tasks;

/**
 * Empty here, unlike Play services, whose class declares abstract methods.
 */
public abstract class CancellationToken {}
