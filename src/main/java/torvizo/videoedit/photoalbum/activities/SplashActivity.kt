/*
 * Shows a splash screen that fetches remote config and loads a Facebook and an AdMob interstitial
 * in parallel, while initActivity may copy old favorites into the favorites table once. Both paths
 * of initActivity end in launchActivity, which waits 5 seconds and then shows the loaded Facebook
 * ad, else the AdMob ad, else leaves at once. When an ad is shown, its dismiss callback calls
 * sairSplash, which opens MainActivity and finishes the splash. Both ad references are fields
 * shared by the loaders, their callbacks, the delayed check and onDestroy.
 */
package torvizo.videoedit.photoalbum.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import torvizo.videoedit.commons.activities.BaseSplashActivity
import torvizo.videoedit.commons.helpers.ensureBackgroundThread
import torvizo.videoedit.photoalbum.R
import torvizo.videoedit.photoalbum.Util.RemoteConfigData
import torvizo.videoedit.photoalbum.extensions.config
import torvizo.videoedit.photoalbum.extensions.favoritesDB
import torvizo.videoedit.photoalbum.extensions.getFavoriteFromPath
import torvizo.videoedit.photoalbum.extensions.mediaDB
import torvizo.videoedit.photoalbum.helpers.defaultFileFilter
import torvizo.videoedit.photoalbum.models.Favorite

class SplashActivity : BaseSplashActivity() {
    var mFbInterstitialAd: InterstitialAd? = null
    var mAdmobInterstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_splash)
        super.onCreate(savedInstanceState)

        RemoteConfigData.initializeFirebaseRemoteConfig(this)

        // Both loads run during the 5 second wait, so an ad is shown only if it finished loading
        // in that window.
        loadFacebookInterstitial()

        loadAdmobInterstitial()
    }

    override fun initActivity() {
        if (config.wereFavoritesMigrated) {
            launchActivity()
        } else if (config.appRunCount == 0) {
            // The flag is written before the background copy starts, so a later launch does not
            // copy again even if this copy is cut short.
            config.wereFavoritesMigrated = true
            launchActivity()
        } else {
            config.wereFavoritesMigrated = true
            ensureBackgroundThread {
                val newFavorites = ArrayList<Favorite>()
                // Only paths are taken from the media table, and each becomes a Favorite row; the
                // batch insert and database reads stay off the main thread.
                val favorites = mediaDB.getFavorites().map { it.path }.toMutableList()
                favorites.forEach {
                    newFavorites.add(getFavoriteFromPath(it))
                }
                favoritesDB.insertAll(newFavorites)

                runOnUiThread {
                    launchActivity()
                }
            }
        }
    }

    private fun launchActivity() {
        runOnUiThread {
            // The no-argument Handler binds to the looper of the calling thread, which is the main
            // one inside runOnUiThread.
            Handler().postDelayed({
                // a splash destroyed meanwhile (rotated or left) neither shows an ad nor starts the app
                if (isDestroyed) return@postDelayed

                when {
                    // Facebook is preferred only when isAdLoaded is true; the AdMob field is
                    // non-null only after its onAdLoaded and before it is shown, so a failed or
                    // slow load falls through to sairSplash.
                    mFbInterstitialAd != null && mFbInterstitialAd!!.isAdLoaded -> mFbInterstitialAd!!.show()
                    mAdmobInterstitialAd != null -> mAdmobInterstitialAd!!.show(this)
                    else -> sairSplash()
                }


            }, 5000)
        }

    }

    /**
     * Resets showAll and the media filter to their defaults on every exit, then finishes so back
     * navigation cannot return to the splash.
     */
    fun sairSplash() {
        config.apply {
            showAll = false
            filterMedia = defaultFileFilter
        }

        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }


    var interstitialAdListener: InterstitialAdListener = object : InterstitialAdListener {
        override fun onInterstitialDismissed(ad: Ad) {
            sairSplash()
        }

        // Errors are only logged; the delayed check then skips this ad because it is not loaded.
        override fun onError(ad: Ad, adError: AdError) {
            Log.d("splashads", "onError:" + adError.errorMessage)
        }


        override fun onAdLoaded(ad: Ad) {
            Log.d("splashads", "fb onAdLoaded")
        }

        override fun onAdClicked(ad: Ad) {}
        override fun onLoggingImpression(ad: Ad) {}
        override fun onInterstitialDisplayed(ad: Ad) {}
    }

    

    protected fun loadFacebookInterstitial() {


        mFbInterstitialAd = InterstitialAd(this, getString(R.string.fb_inter_ad_id))
        mFbInterstitialAd!!.loadAd(
            mFbInterstitialAd!!.buildLoadAdConfig()
                .withAdListener(interstitialAdListener)
                .build()
        )


    }

    

    protected fun loadAdmobInterstitial() {
        try {
            // Drops any earlier AdMob ad before a new request replaces it.
            if (mAdmobInterstitialAd != null) {
                mAdmobInterstitialAd = null
            }

            var adRequest = AdRequest.Builder().build()
            com.google.android.gms.ads.interstitial.InterstitialAd.load(
                this,
                getString(R.string.inter_ad_id),
                adRequest,
                object : com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd) {
                        Log.d("splashads", "admob onAdLoaded")
                        mAdmobInterstitialAd = interstitialAd
                        mAdmobInterstitialAd!!.setFullScreenContentCallback(object :
                            FullScreenContentCallback() {
                            // Dismissal is the only way out of the splash once the AdMob ad was
                            // shown, since the timer has already fired.
                            override fun onAdDismissedFullScreenContent() {
                                // Called when ad is dismissed.

                                sairSplash()
                            }

                            // A failed show still leaves the splash, so the user is not stuck.
                            override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                                // Called when ad fails to show.

                                sairSplash()
                            }

                            override fun onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                                // Set the ad reference to null so you don't show the ad a second time.
                                mAdmobInterstitialAd = null
                            }
                        })

                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Keeps the field null so the delayed check picks another branch.
                        mAdmobInterstitialAd = null
                        Log.d("splashads", "onAdFailedToLoad:" + loadAdError.responseInfo)

                    }
                })


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun onDestroy() {

        if (mAdmobInterstitialAd != null) {
            mAdmobInterstitialAd = null
        }



        if (mFbInterstitialAd != null) {
            // The Facebook ad is released through destroy, while the AdMob ad is only
            // dereferenced.
            mFbInterstitialAd!!.destroy()
        }
        super.onDestroy()
    }
 /**
  * Back presses are ignored so the splash cannot be left before routing finishes.
  */
 override fun onBackPressed() {
     return
 }
}
