/*
 * Native ad factory registered with the ads plugin as "adFactoryExample". It inflates
 * native_ad_layout, registers each asset view with the NativeAdView, fills it from the ad and hides
 * the view of an optional asset the ad lacks.
 */
package com.garnodor.dmsplus

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

/**
 * Each call inflates a new view from the stored context; customOptions is never read.
 */
class NativeAdFactoryExample(private val context: Context) : GoogleMobileAdsPlugin.NativeAdFactory {

    override fun createNativeAd(nativeAd: NativeAd, customOptions: Map<String, Any>?): NativeAdView {
        // Inflating with a null root leaves the layout root without a parent, and the cast
        // requires that root to be a NativeAdView.
        val adView = LayoutInflater.from(context).inflate(R.layout.native_ad_layout, null) as NativeAdView

        // The !! throws as soon as the layout lacks any of these ids, so no half-built ad is
        // returned.
        val headlineView = adView.findViewById<TextView>(R.id.ad_headline)!!
        val bodyView = adView.findViewById<TextView>(R.id.ad_body)!!
        val callToActionView = adView.findViewById<Button>(R.id.ad_call_to_action)!!
        val iconView = adView.findViewById<ImageView>(R.id.ad_app_icon)!!
        val starsView = adView.findViewById<RatingBar>(R.id.ad_stars)!!
        val advertiserView = adView.findViewById<TextView>(R.id.ad_advertiser)!!
        val mediaView = adView.findViewById<MediaView>(R.id.ad_media)!!

        // Registering each view tells the NativeAdView which child shows which asset.
        adView.headlineView = headlineView
        adView.bodyView = bodyView
        adView.callToActionView = callToActionView
        adView.iconView = iconView
        adView.starRatingView = starsView
        adView.advertiserView = advertiserView
        adView.mediaView = mediaView

        // The headline and the media are always part of a native ad.
        headlineView.text = nativeAd.headline
        mediaView.setMediaContent(nativeAd.mediaContent)

        // showIf hides the view of a null asset and otherwise fills the view and shows it; for an
        // ad with no body, the body view ends GONE and its text is left as inflated.
        showIf(bodyView, nativeAd.body) { bodyView.text = it }
        showIf(callToActionView, nativeAd.callToAction) { callToActionView.text = it }
        showIf(iconView, nativeAd.icon) { iconView.setImageDrawable(it.drawable) }
        // starRating is a Double, so 4.5 becomes 4.5f.
        showIf(starsView, nativeAd.starRating) { starsView.rating = it.toFloat() }
        showIf(advertiserView, nativeAd.advertiser) { advertiserView.text = it }

        // Called after every asset view is registered and filled.
        adView.setNativeAd(nativeAd)
        return adView
    }

    /**
     * The type parameter lets one helper take text, an image and a rating, and show only ever
     * receives the non-null asset.
     */
    private fun <T> showIf(view: View, asset: T?, show: (T) -> Unit) {
        if (asset == null) {
            view.visibility = View.GONE
        } else {
            show(asset)
            view.visibility = View.VISIBLE
        }
    }
}
