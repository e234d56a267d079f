// Stand-in for the old AdMob SDK's AdRequest: the app only creates one and hands it to AdView.loadAd.
package com.google.ads;

/**
 * Empty here, unlike the SDK's AdRequest, which has targeting setters.
 */
public class AdRequest {
}
