/*
 * Plays HLS live streams in an ExoPlayer view above a three-column grid of channels read from
 * Constant.sportTVList. A "video" extra in the launch intent starts playback at once. Each tapped
 * tile logs an analytics event, tears down the player and rebuilds it with that channel's URL, and
 * records the URL in CurrentUrl. The player listener shows the progress bar while buffering and,
 * on errors, rebuilds the player for the last chosen URL while the shared retriesLeft budget
 * lasts. The fullscreen button only requests an orientation; onConfigurationChanged then resizes
 * the player container and hides or shows the grid.
 */
package com.renrato.cricketlive;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SportsChannelActivity extends AppCompatActivity {

    private static final String TAG = SportsChannelActivity.class.getCanonicalName();
    RecyclerView recyclerView;

    RecyclerView.Adapter adapter;

    RecyclerView.LayoutManager layoutManager;
    /**
     * URL of the most recently tapped channel, null until the first tap; error retries use it only
     * once isItemClicked is true.
     */
    String CurrentUrl;
    private SimpleExoPlayer player;
    private PlayerView simpleExoPlayerView;
    ProgressBar progressBar;
    /**
     * The container's layout params from the inflated layout, taken before any rotation so
     * portrait can restore them.
     */
    private ViewGroup.LayoutParams originalContainerLayoutParams;
    private FrameLayout fullscreen_btn;
    private ImageView fullscreen_img;
    private RelativeLayout player_cntin;
    /**
     * Bound in loadexoplayer, so they stay null until a first load and onPause and onResume skip
     * them until then.
     */
    private ImageView exopause,exoresume;
    private FirebaseAnalytics mfirebase;
    Context context = this;
    /**
     * Set on the first tap and never cleared, so from then on every retry targets CurrentUrl
     * instead of the launch extra.
     */
    boolean isItemClicked = false;
    TextView not_Available_service;
    // Player errors retried before giving up. A tap or a stream that gets ready renews them.
    private static final int MAX_RETRIES = 3;
    /**
     * A field rather than part of each player, so the count carries across the rebuilds that each
     * retry performs.
     */
    private int retriesLeft = MAX_RETRIES;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.renrato);

        System.gc();

        // permitAll lifts every StrictMode thread check for the main thread, so disk or network
        // work there draws no penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        initializeViews();

        //this is for show ads
        if(Constant.showAdOnce != null && Constant.showAdOnce.equalsIgnoreCase("true")) {

            // Runs only when the flag string equals "true" in any letter case; a null flag skips
            // the ad.
            MainActivity.showAdNow();
        }

        // Without this extra no player is built until a tile is tapped, so player stays null until
        // then.
        if(getIntent().getStringExtra("video") != null)
        {
            loadexoplayer(getIntent().getStringExtra("video"));
        }

        // Keeps the display awake while this window is shown, as a live stream has no user input
        // to do so.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Three columns, vertical, not reversed.
        recyclerView.setLayoutManager((layoutManager = new GridLayoutManager(getApplicationContext(),3,GridLayoutManager.VERTICAL,false)));

        // The adapter reads Constant.sportTVList directly, so that list must be non-null here;
        // getItemCount takes its size.
        recyclerView.setAdapter((adapter = new ChannelAdapter()));

        not_Available_service = findViewById(R.id.not_Available_service);

    }


    private void initializeViews() 
    {
        mfirebase = FirebaseAnalytics.getInstance(context);
        progressBar = findViewById(R.id.progress);

        recyclerView = findViewById(R.id.recycler_view);

        // SRC_IN recolors the spinner's drawable with the progress color while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.progress), PorterDuff.Mode.SRC_IN);

        simpleExoPlayerView = findViewById(R.id.player_view);

        player_cntin = findViewById(R.id.player_cntin);

        originalContainerLayoutParams = player_cntin.getLayoutParams();

        fullscreen_img = findViewById(R.id.exo_fullscreen_icon);

    }

    /**
     * Builds a fresh player for url, attaches it to the view and prepares an HLS source. The
     * player listener calls back into this method to retry, so each retry starts from a new
     * player.
     */
    public void loadexoplayer(String url) 

    {
        try{

            // Releasing the old player also drops its listener, so at most one player is ever
            // active and only its errors trigger retries.
            if(player != null)
            {
                player.stop();
                player.release();
            }

            exopause = findViewById(R.id.exo_pause);
            exoresume = findViewById(R.id.exo_play);

            exopause.setVisibility(View.VISIBLE);

            fullscreen_btn = findViewById(R.id.exo_fullscreen_button);

            // 1. Create a default TrackSelector
            ExoTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            // Adaptive selection lets the player switch between the stream's variants as measured
            // bandwidth changes.
            TrackSelector trackSelector =
                    new DefaultTrackSelector(videoTrackSelectionFactory);

            // 2. Create the player
            LoadControl loadControl = new DefaultLoadControl();
            player= new SimpleExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).setLoadControl(loadControl).build();

            // Listener print logs
            player.addListener(new ExoPlayer.EventListener() {
                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                    Log.e(TAG, "Listener-onTracksChanged...");

                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                    Log.e(TAG, "Listener-onLoadingChanged...isLoading:"+isLoading);
                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.e(TAG, "Listener-onPlayerStateChanged..." + playbackState);

                    // Show the progress bar while buffering.
                    if (playbackState == Player.STATE_BUFFERING) {

                        // Any state other than buffering, including idle after an error, hides the
                        // bar again.
                        progressBar.setVisibility(View.VISIBLE);

                    } else {

                        progressBar.setVisibility(View.INVISIBLE);

                    }

                    if (playbackState == Player.STATE_READY) {
                        // Reaching ready ends a run of failures, so a later error gets the full
                        // budget again.
                        retriesLeft = MAX_RETRIES;
                    }

                    if (playbackState == Player.STATE_ENDED) {

                        if(playbackState == Player.STATE_READY){

                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }


                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                    Log.e(TAG, "Listener-onRepeatModeChanged...");

                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {


                    // Retries by rebuilding the player. Once any channel was tapped it uses that
                    // channel's URL, otherwise the launch extra. After MAX_RETRIES errors in a
                    // row the player is left stopped.
                    if(--retriesLeft < 0){
                        // With a budget of 3, errors leave 2, 1 and 0 and each one retries; the
                        // fourth makes it -1 and returns, so three rebuilds happen.
                        return;
                    }
                    if(isItemClicked){

                        // The retry rebuilds this whole player, including a new listener;
                        // retriesLeft is a field, so the countdown continues across rebuilds.
                        loadexoplayer(CurrentUrl);

                    }
                    else {

                        loadexoplayer(getIntent().getStringExtra("video"));
                    }


                }

                @Override
                public void onPositionDiscontinuity(int reason) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    Log.e(TAG, "Listener-onPlaybackParametersChanged...");

                }

                @Override
                public void onSeekProcessed() {

                }

            });

            // This listener also swaps the icon, but it stays in place only when url is null,
            // since the branch below replaces it.
            fullscreen_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Only the orientation is requested
                    // here. The container is resized in onConfigurationChanged.
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                        fullscreen_img.setImageResource(R.drawable.ic_fullscreen_skrink);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                    }
                    else{
                        fullscreen_img.setImageResource(R.drawable.ic_fullscreen_expand);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }

            });

            // playWhenReady is set before a source exists, so playback starts as soon as prepare
            // finishes buffering.
            player.stop();
            player.setPlayWhenReady(true);
            simpleExoPlayerView.requestFocus();
            simpleExoPlayerView.setPlayer(player);


            // With a null url the player is attached but never prepared, so the view stays empty
            // until a tap or a retry supplies a URL.
            if(url!=null) {

                Uri videoUri = Uri.parse(url);

                // The meter is passed to the data source factory and measures transfers, which the
                // adaptive track selection uses to pick a variant.
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

                // Produces DataSource instances through which media data is loaded.
                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                        Util.getUserAgent(getApplicationContext(), "exoplayer2example"), bandwidthMeter);
                // In the HLS source below, 1 is the minimum retry count for failed loads. No event
                // handler or listener is attached.
                // This is the MediaSource representing the media to be played.
                MediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(1)).createMediaSource(videoUri);
                // Prepare the player with the source.
                player.prepare(videoSource);
                player.setPlayWhenReady(true);

                // Replaces the listener set above; this one changes only the orientation and
                // leaves the icon to onConfigurationChanged.
                fullscreen_btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){

                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                        }
                        else{

                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                    }

                });
            }}
        catch (Exception e)
        {
            // Any failure while building is logged under a fixed tag and the method returns
            // without rethrowing.
            Log.e("error","error");
        }

    }

    @Override
    public void onResume() {

        super.onResume();

        if(exoresume != null)
        {
            // callOnClick runs the click handler of the play control from the player view's
            // layout.
            exoresume.callOnClick();
        }

    }

    @Override
    public void onPause() {

        super.onPause();


        if(exopause != null)
        {
            // Pausing through the pause control keeps the player and its stream, so onResume can
            // continue the same player.
            exopause.callOnClick();
        }


    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if(player != null)

        {
            player.stop();
            // Release frees the decoders and network loaders; after this the player must not be
            // used again.
            player.release();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {


        if(newConfig.orientation ==  Configuration.ORIENTATION_LANDSCAPE ){

            // These params come from Utill so they match the container's parent type; the
            // display-sized params built next replace them.
            this.player_cntin.setLayoutParams(Utill.getLayoutParamsBasedOnParent(this.player_cntin,
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            Display display =  getWindowManager().getDefaultDisplay();

            int width;
            int height;

            width = display.getWidth();
            // Width and height of the default display in pixels, read after the rotation has taken
            // effect.
            height = display.getHeight();

            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(width, height);

            parms.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            parms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            fullscreen_img.setImageResource(R.drawable.ic_fullscreen_skrink);

            player_cntin.setLayoutParams(parms);

            // Hiding the grid lets the player container take the whole landscape screen.
            recyclerView.setVisibility(View.GONE);

        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {

            recyclerView.setVisibility(View.VISIBLE);

            fullscreen_img.setImageResource(R.drawable.ic_fullscreen_expand);

            // These are the container's params from the layout, captured in initializeViews.
            this.player_cntin.setLayoutParams(originalContainerLayoutParams);

        }
        // Called last, so the container is already resized when the framework handles the new
        // configuration.
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onBackPressed()

    {

        Log.e(TAG, "Back Pressed");

        if(player != null)
        {
            player.stop();
            // The player is only stopped here; it is released in onDestroy, which follows finish.
            player.setPlayWhenReady(false);
        }

        finish();
    }

    /**
     * Binds one grid tile per entry of Constant.sportTVList, each a map with "image", "name" and
     * "video" keys. A tap on a tile's image switches playback to that entry's stream.
     */
    class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder>{


        public ChannelAdapter()
        {

        }

        @Override
        public ChannelAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // False attaches nothing yet; the RecyclerView adds the view itself while the parent
            // still supplies layout params.
            View  view = inflater.inflate(R.layout.vertical_menu,parent,false);

            ChannelAdapter.ViewHolder viewHolder = new ChannelAdapter.ViewHolder(view,viewType);

            return viewHolder;

        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final  int position)

        {

            // Glide loads the entry's "image" value into the tile off the main thread and caches
            // it.
            Glide.with(getApplicationContext())

                    .load(Constant.sportTVList.get(position).get("image"))

                    .into(holder.imageView);

            holder.textView.setText(Constant.sportTVList.get(position).get("name"));


            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    isItemClicked = true;
                    // A new channel gets a fresh retry budget, whatever failures the previous
                    // channel had.
                    retriesLeft = MAX_RETRIES;

                    not_Available_service.setVisibility(View.GONE);

                    if(Constant.showAdOnce != null && Constant.showAdOnce.equalsIgnoreCase("true")) {

                        MainActivity.showAdNow();
                    }

                    // The event name is the channel name with spaces removed; for example "Channel
                    // One" becomes "ChannelOne". The same string fills four of the event's
                    // parameters.
                    String valu = Constant.sportTVList.get(position).get("name").replaceAll(" ","");
                    Bundle bundle = new Bundle();
                    // The item ID is the fixed string "3" for every channel, so channels are told
                    // apart only by the name fields.
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "3");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, valu);
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, valu);
                    bundle.putString(FirebaseAnalytics.Param.VALUE, valu);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, valu);
                    mfirebase.logEvent(valu , bundle);

                    // The player is rebuilt before CurrentUrl is updated; both use the same
                    // entry's "video" value.
                    loadexoplayer(Constant.sportTVList.get(position).get("video"));

                    CurrentUrl = Constant.sportTVList.get(position).get("video");



                }
            });

        }


        @Override
        public int getItemCount()

        {
            // One tile per list entry; with three columns, seven entries fill three rows, the last
            // holding one tile.
            return (Constant.sportTVList.size());

        }


        class ViewHolder extends RecyclerView.ViewHolder {



            ImageView imageView;

            TextView textView;


            private ViewHolder(View itemView,int viewType)

            {

                super(itemView);

                imageView = itemView.findViewById(R.id.imageview);

                textView = itemView.findViewById(R.id.txtview);


            }
        }
    }
}
