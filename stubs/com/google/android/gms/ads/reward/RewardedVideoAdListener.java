package com.google.android.gms.ads.reward;

/**
 * Stand-in for Google Mobile Ads (no ad network here): the events of a rewarded video.
 */
public interface RewardedVideoAdListener {

    void onRewarded(RewardItem item);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoCompleted();
}
