/*
 * Rotates among three ad sources (an AdMob interstitial, an AdMob rewarded ad and a MoPub
 * interstitial), loading one per call and showing whichever is ready. loadIntAd reads the turn
 * stored under ad_turn in the adDB preferences, starts that load and writes the next turn. Each
 * listener clears the shared awaiting flag and calls waitAndRetry. When nothing is pending and
 * neither AdMob ad is loaded, waitAndRetry schedules loadIntAd again after 20 seconds, so loading
 * keeps cycling through the sources.
 */
package org.brinerio.pagesmanager

import android.content.Context
import android.os.Handler
import android.util.Log

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.brinerio.Utils.Preferences

class AdManager(internal var context: Dash) {

    /**
     * Rebuilt at the start of every loadIntAd, so it stays uninitialized until the first load;
     * showAd checks isInitialized before touching it.
     */
    lateinit var videoAd: RewardedAd
    var intAd: InterstitialAd
    var moPubAd: MoPubInterstitial
    /**
     * Set to true when a load starts and cleared by whichever callback fires next; while it is
     * true, waitAndRetry schedules nothing.
     */
    var awaiting = false
    var preferences: Preferences
    /**
     * One listener object is reused for every MoPub load. A failed load schedules a retry, but a
     * successful load only clears awaiting.
     */
    var moPubListener = object : MoPubInterstitial.InterstitialAdListener {
        override fun onInterstitialLoaded(p0: MoPubInterstitial?) {
            awaiting = false
            Log.e("WISD_AD", "Twitter AD LOADED")

        }

        override fun onInterstitialFailed(p0: MoPubInterstitial?, p1: MoPubErrorCode?) {
            awaiting = false
            waitAndRetry(123)
        }

        override fun onInterstitialClicked(p0: MoPubInterstitial?) {

        }

        override fun onInterstitialDismissed(p0: MoPubInterstitial?) {

        }

        override fun onInterstitialShown(p0: MoPubInterstitial?) {

        }

    }

    /**
     * The AdMob interstitial and the MoPub object are created once and reused by every later load;
     * only the rewarded ad is recreated per load.
     */
    init {
        intAd = InterstitialAd(context);
        moPubAd = MoPubInterstitial(context, "YOUR_MOPUB_AD_UNIT_ID")
        intAd.adUnitId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";

        preferences = Preferences(context, "adDB", Context.MODE_PRIVATE)
    }

    /**
     * The callback runs only after MobileAds reports that initialization is complete.
     */
    fun initAd(function: () -> Unit) {
        MobileAds.initialize(context, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(p0: InitializationStatus?) {

                Log.e("AD_INFO", "INITIALIZED")
                function()
            }
        })

    }

    /**
     * A getter, so each access builds a fresh request with the listed test devices.
     */
    val adRequest: AdRequest
        get() = AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID_1").addTestDevice("YOUR_TEST_DEVICE_ID_2").addTestDevice("YOUR_TEST_DEVICE_ID_3").build();

    // Loads the ad type stored as the current turn and stores the next one (I -> V -> T -> I).
    fun loadIntAd() {
        awaiting = true
        // This is replaced on every call, whatever the turn, so showAd and waitAndRetry always see
        // the newest rewarded instance.
        videoAd = RewardedAd(context, "YOUR_ADMOB_REWARDED_AD_UNIT_ID")
        // A missing key also yields "I" through the default. Example: if "V" is stored, this call
        // loads the rewarded ad and stores "T", and the next call loads MoPub.
        when (preferences.getString("ad_turn", "I").orFirstTurn()) {
            "I" -> {

                intAd.adListener = object : AdListener() {

                    override fun onAdFailedToLoad(errorCode: Int) {
                        Log.e("WISD_AD", "AD Failed status : $errorCode")
                        awaiting = false
                        waitAndRetry(errorCode)
                    }

                    // Closing the interstitial triggers the next load, and only if the rewarded ad
                    // is not loaded either.
                    override fun onAdClosed() {
                        awaiting = false
                        waitAndRetry(1212)
                    }

                    override fun onAdLoaded() {
                        awaiting = false
                        Log.e("WISD_AD", "AD Loaded")
                    }
                }

                intAd.loadAd(adRequest);
                preferences.putString("ad_turn", "V").apply()

                // The T branch below leaves awaiting set until the MoPub listener clears it.
                return
            }
            "T" -> {

                moPubAd.interstitialAdListener = moPubListener
                moPubAd.load()

                preferences.putString("ad_turn", "I").apply()
                return
            }
            "V" -> {
                val adLoadCallback = object : RewardedAdLoadCallback() {
                    override fun onRewardedAdLoaded() {
                        Log.e("WISD_AD", "Reward AD Loaded")
                        awaiting = false
                        // Here videoAd is loaded, so waitAndRetry schedules nothing until the ad
                        // is shown and closed.
                        waitAndRetry(1212)
                    }

                    override fun onRewardedAdFailedToLoad(errorCode: Int) {
                        Log.e("WISD_AD", "AD Failed status : $errorCode")
                        awaiting = false
                        waitAndRetry(errorCode)
                    }
                }
                videoAd.loadAd(adRequest, adLoadCallback)
                preferences.putString("ad_turn", "T").apply()
            }

        }
    }

    // An empty stored turn falls back to the interstitial.
    private fun String?.orFirstTurn(): String {
        return if (this == "")
            "I"
        else
            this!!
    }

    /**
     * Ads are shown only when already loaded, and a rewarded ad gets a fresh callback object on
     * each show.
     */
    fun showAd() {
        // MoPub is shown first, then the AdMob interstitial, then the rewarded ad. Only one ad is
        // shown per call, and none before the first load has started.
        if (moPubAd.isReady)
            moPubAd.show()
        else if (intAd.isLoaded)
            intAd.show()
        else if (::videoAd.isInitialized && videoAd.isLoaded) {
            val adCallback = object : RewardedAdCallback() {
                override fun onRewardedAdClosed() {
                    awaiting = false
                    waitAndRetry(1212)
                }

                override fun onUserEarnedReward(rewardItem: RewardItem) {
                    awaiting = false
                    // The reward amount travels as the reason and is only logged.
                    waitAndRetry(rewardItem.amount)
                }

                override fun onRewardedAdFailedToShow(errorCode: Int) {
                    awaiting = false
                    waitAndRetry(errorCode)
                }
            }
            videoAd.show(context, adCallback)
        }
    }

    /**
     * reason is used only in the log line. The retry requires awaiting to be false and both AdMob
     * ads to be unloaded; the MoPub state is not checked.
     */
    fun waitAndRetry(reason: Int) {
        if (!awaiting) {
            if (!intAd.isLoaded) {
                if (!videoAd.isLoaded) {
                    // The no-argument Handler posts to the calling thread's looper, and the delay
                    // is 20000 ms.
                    Handler().postDelayed({
                        Log.e("AD LOAD ERROR",reason.toString())
                        loadIntAd()
                    }, 20000)
                }
            }
        }
    }
}
