package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads' reward (no ad network here): the stand-in never grants one.
 */
public interface RewardItem {
}
