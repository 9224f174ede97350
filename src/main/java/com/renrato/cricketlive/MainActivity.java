/*
 * Loads the bundled JSON channel list into Constant's static fields and starts loading the
 * interstitial ad. It then opens SportsChannelActivity with the first channel's video URL and
 * finishes, so it never stays on screen.
 */
package com.renrato.cricketlive;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

/**
 * Reads the channel list that ships in res/raw into Constant, loads the interstitial ad, then
 * opens SportsChannelActivity on the first channel and finishes.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static so that showAdNow can be called from other screens without an instance. It stays null
     * until onCreate runs, which showAdNow checks for.
     */
    static InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh list on each launch keeps a second launch from appending its channels to those
        // of the first.
        Constant.sportTVList = new ArrayList<>();
        try (InputStream in = getResources().openRawResource(R.raw.channels)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            JSONObject list = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            Constant.showAdOnce = list.getString("showAdOnce");
            JSONArray channels = list.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                map.put("name", channel.getString("name"));
                map.put("image", channel.getString("image"));
                map.put("video", channel.getString("video"));
                Constant.sportTVList.add(map);
            }
        } catch (Exception e) {
            // A parse error or a missing key ends the loop here. Channels added before the failure
            // stay in the list, and the launch below still goes ahead.
            Log.e("MainActivity", "channel list", e);
        }

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.loadAd();

        Intent intent = new Intent(this, SportsChannelActivity.class);
        // With no channels the intent carries no "video" extra, rather than failing on get(0).
        if (!Constant.sportTVList.isEmpty()) {
            intent.putExtra("video", Constant.sportTVList.get(0).get("video"));
        }
        startActivity(intent);
        finish();
    }

    /** Shows the interstitial when one is loaded. */
    public static void showAdNow() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
