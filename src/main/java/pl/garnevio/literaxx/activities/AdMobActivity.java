/*
 * Serves as the launch entry point for ads: on creation it builds a full-screen ad and starts
 * loading it, opens MainMenu and finishes itself. Ad state lives in static fields, so other
 * screens call getAdView and showInterstitialAd afterwards. Both depend on this activity having
 * been constructed or created first, and getAdView uses the first instance as the context for
 * every banner.
 */
package pl.garnevio.literaxx.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;

import pl.garnevio.literaxx.R;

public final class AdMobActivity extends Activity {

    private static final String TAG = AdMobActivity.class.getSimpleName();
    /**
     * Holds the first instance ever constructed; later instances are only logged and never replace
     * it.
     */
    private static AdMobActivity adMobMemoryLeakWorkAroundActivity = null;

    private static InterstitialAd interstitialAd;
    /**
     * Banners are cached per ad size, with a separate map for each orientation so that a rotation
     * gets its own view.
     */
    private static HashMap<AdSize, AdView> adViewsPortrait = new HashMap<AdSize, AdView>();
    private static HashMap<AdSize, AdView> adViewsLandscape = new HashMap<AdSize, AdView>();

    public AdMobActivity() {
        if (adMobMemoryLeakWorkAroundActivity == null) {
            adMobMemoryLeakWorkAroundActivity = this;
        } else {
            Log.i(TAG, "Excess instance of AdMobActivity created");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initInterstitialAd();
        Intent intent = new Intent(AdMobActivity.this, MainMenu.class);
        startActivity(intent);
        finish();
    }

    private InterstitialAd initInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_full_screen_unit_id));
        // Reloads after each close so that a fresh ad is ready for the next showInterstitialAd
        // call.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(buildAdRequest());
            }
        });
        interstitialAd.loadAd(buildAdRequest());
        return interstitialAd;
    }

    /**
     * Builds a new request on every call, marking the emulator and the listed device IDs as test
     * devices.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        builder.addTestDevice("E30B533903EA913E7E197E6477F1B2F0");
        builder.addTestDevice("5A9926DC99617BC04A9ED0EC79D37A25");
        builder.addTestDevice("9658E6504DFE54AAA3630C9F611AD76E");
        builder.addTestDevice("E5A6E5DFBA81DE3CF4CF858B83193A3A");
        builder.addTestDevice("DDFD4A5B6344676977098A013AF1FBEE");
        builder.addTestDevice("6CE58272CF2096268107ECA465515629");
        return builder.build();
    }

    public static AdView getAdView(ViewGroup parent, AdSize adSize) {
        AdView adView = null;
        // Returns null on API level 8 and below, and also when no instance exists yet.
        if (Build.VERSION.SDK_INT > 8) {
            if (adMobMemoryLeakWorkAroundActivity == null) {
                Log.w(TAG, "Ads have not been initialized");
            } else {
                Configuration conf = adMobMemoryLeakWorkAroundActivity.getResources().getConfiguration();
                HashMap<AdSize, AdView> adViews;
                // Orientation is read from the stored instance's resources, not from parent.
                if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    adViews = adViewsLandscape;
                } else {
                    adViews = adViewsPortrait;
                }
                adView = adViews.get(adSize);
                // A cached view is still attached to its previous container, so all of that
                // container's children are removed before the view is added to parent.
                if (adView == null) {
                    adView = new AdView(adMobMemoryLeakWorkAroundActivity);
                    adView.setAdSize(adSize);
                    adView.setAdUnitId(adMobMemoryLeakWorkAroundActivity.getString(R.string.ad_banner_unit_id));
                    adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    adViews.put(adSize, adView);
                } else {
                    ((ViewGroup) adView.getParent()).removeAllViews();
                }
                parent.addView(adView);

                // Create an ad request. Check logcat output for the hashed device ID to
                // get test ads on a physical device.
                AdRequest adRequest = buildAdRequest();

                // Initiate a generic request to load it with an ad.
                adView.loadAd(adRequest);
            }
        }
        return adView;
    }

    public static void showInterstitialAd() {
        // Does nothing until onCreate has run and the ad has finished loading.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
