/*
 * Stand-in for Google Mobile Ads, which no registry serves: a plain replacement that lets the
 * game run. It serves no ads.
 */
package com.google.ads.mediation.admob;

/** Names the network whose extras an ad request carries. */
public class AdMobAdapter {
}
