/*
 * Stand-in for the Google Mobile Ads SDK's AdView, which no reachable registry serves. The ad
 * service is not rebuilt: ServiceWithWebView only declares a field of this type.
 */
package com.google.android.gms.ads;

public class AdView {
}
