/*
 * Shows native ads through the ads plugin under the id adFactoryExample and reads back the views
 * the factory registered. A complete ad must fill every asset view with its own value and show it.
 * An ad without body, icon and rating must hide those three views while the call to action,
 * advertiser and headline keep their values.
 */
package com.garnodor.dmsplus;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.MediaContent;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class NativeAdTest extends AppTestBase {

    private NativeAdView show(NativeAd ad) {
        // Goes through the plugin, so the factory must be registered under this id by app start.
        return GoogleMobileAdsPlugin.showNativeAd(engine, "adFactoryExample", ad, Collections.emptyMap());
    }

    @Test
    public void factoryShowsEachAssetAndHidesTheMissingOptionalOnes() {
        // assertSame below shows that the ImageView gets the image's own drawable, not a copy.
        ColorDrawable icon = new ColorDrawable(0xFFFF5722);
        MediaContent media = new MediaContent(new ColorDrawable(0xFF3F51B5));
        NativeAdView full = show(new NativeAd("Big sale", "All half price", "Shop now",
                new NativeAd.Image(icon), 4.5, "Shop Inc", media));
        // The headline view has the layout's id, so the factory registered the view from
        // native_ad_layout.
        assertEquals(R.id.ad_headline, full.getHeadlineView().getId());
        assertEquals("Big sale", ((TextView) full.getHeadlineView()).getText().toString());
        assertEquals("All half price", ((TextView) full.getBodyView()).getText().toString());
        assertEquals("Shop now", ((TextView) full.getCallToActionView()).getText().toString());
        assertSame(icon, ((ImageView) full.getIconView()).getDrawable());
        // The Double 4.5 becomes the RatingBar's float 4.5f.
        assertEquals(4.5f, ((RatingBar) full.getStarRatingView()).getRating(), 0f);
        assertEquals("Shop Inc", ((TextView) full.getAdvertiserView()).getText().toString());
        assertSame(media, full.getMediaView().getMediaContent());
        // Only the optional assets can be hidden, so only they are checked for VISIBLE.
        for (View asset : new View[] {full.getBodyView(), full.getIconView(), full.getStarRatingView()}) {
            assertEquals(View.VISIBLE, asset.getVisibility());
        }

        // Body, icon and star rating are null; call to action and advertiser are present.
        NativeAdView partial = show(new NativeAd("Only title", null, "Go", null, null, "Ads Ltd", media));
        assertEquals(View.GONE, partial.getBodyView().getVisibility());
        assertEquals(View.GONE, partial.getIconView().getVisibility());
        assertEquals(View.GONE, partial.getStarRatingView().getVisibility());
        // A call to action that is present stays visible, even on an ad with missing assets.
        assertEquals(View.VISIBLE, partial.getCallToActionView().getVisibility());
        assertEquals("Ads Ltd", ((TextView) partial.getAdvertiserView()).getText().toString());
        assertEquals("Only title", ((TextView) partial.getHeadlineView()).getText().toString());
    }
}
