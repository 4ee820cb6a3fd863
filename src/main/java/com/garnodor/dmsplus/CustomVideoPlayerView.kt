/*
 * Hosts a Media3 ExoPlayer inside a Flutter platform view and exposes control of it to Dart over a
 * MethodChannel, with all on-screen controls drawn by Flutter. The init block builds the track
 * selector, load control and bandwidth meter. It then wires a Player.Listener that reports state,
 * errors, tracks and size changes through notifyFlutter, inflates a PlayerView into the container
 * and starts loading the first URL. Public methods are called from the channel side to play, seek,
 * swap episodes, change quality, subtitles and speed, and they share exoPlayer, trackSelector and
 * a few state fields. Every HTTP source reads through one process-wide SimpleCache, and dispose
 * sets isDisposing first so that delayed callbacks and events become no-ops.
 */
package com.garnodor.dmsplus

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File

/**
 * Custom video player view using ExoPlayer and TextureView (Flutter)
 * No built-in controls - Flutter will render all UI via Flutter Widgets
 */
class CustomVideoPlayerView(
    private val context: Context,
    private val channel: MethodChannel,
    private val videoUrl: String,
    private val subtitleUrl: String? = null,
    private val subtitleLanguage: String? = null
) : PlatformView {

    /**
     * Holds one SimpleCache for the whole process, shared by every player instance. SimpleCache
     * does not allow two instances over the same folder at once, so it is created once and then
     * kept.
     */
    companion object {
        /**
         * Null until the first getCache call. After that it stays set for the life of the process,
         * because nothing shown resets it.
         */
        private var videoCache: SimpleCache? = null
        /**
         * 50 × 1024 × 1024 = 52,428,800 bytes. Once cached content passes this, the LRU evictor
         * drops the least recently used spans first.
         */
        private const val CACHE_SIZE_BYTES = 50L * 1024L * 1024L // 50MB
        
        @Synchronized
        fun getCache(context: Context): SimpleCache {
            if (videoCache == null) {
                // The folder sits under the app's cache directory, which the system may clear when
                // storage runs low.
                val cacheDir = File(context.cacheDir, "video_cache")
                val cacheEvictor = LeastRecentlyUsedCacheEvictor(CACHE_SIZE_BYTES)
                videoCache = SimpleCache(cacheDir, cacheEvictor)
            }
            // The !! cannot throw here: the field was set just above or on an earlier call, and it
            // is never set back to null.
            return videoCache!!
        }
    }
    
    private val TAG = "CustomVideoPlayer"
    private val container: FrameLayout
    private val exoPlayer: ExoPlayer
    private val playerView: PlayerView
    /**
     * Only setFullscreen changes this flag. Native layout does not change with it; the flag only
     * decides whether a position and playing snapshot is taken around a transition.
     */
    private var isFullscreen = false
    /**
     * Holds the URL of the media now in the player. setSubtitle reloads from this field, so
     * changeVideo has to update it, or a subtitle change would bring back an earlier video.
     */
    private var currentVideoUrl: String = videoUrl
    /**
     * Snapshot written by prepareForFullscreenTransition and compared by
     * completeFullscreenTransition 100 ms later, together with the next field.
     */
    private var lastKnownPosition: Long = 0L
    private var wasPlayingBeforeTransition: Boolean = false
    /**
     * Passed to the ExoPlayer builder. onPlayerError calls the companion's
     * markHardwareDecoderFailed on decoder and audio-track error codes.
     */
    private val renderersFactory = SoftwareRenderersFactory(context)
    /**
     * Pair filled by prepareVideo and used, then cleared, by changeVideo when the URL matches.
     * Both fields are set together or cleared together.
     */
    private var preparedNextUrl: String? = null
    private var preparedNextSource: HlsMediaSource? = null
    /**
     * Volatile so the value written by dispose is seen by runnables posted to the main looper.
     * notifyFlutter and every delayed callback check it before acting.
     */
    @Volatile private var isDisposing = false  // Thread-safe flag to prevent operations during cleanup
    /**
     * Last list built by extractAvailableQualities. It is empty until the first onTracksChanged.
     */
    private var availableQualities: List<Map<String, Any>> = emptyList()
    /**
     * The same instance is handed to the player, so later setParameters calls from setQuality and
     * the subtitle methods change selection on the live player.
     */
    private val trackSelector: DefaultTrackSelector
    /**
     * Also given to the player, so bitrateEstimate reflects the player's own transfers.
     */
    private val bandwidthMeter: DefaultBandwidthMeter

    /**
     * Order matters: the selector, load control and meter must exist before
     * ExoPlayer.Builder.build. playerView is assigned before loadVideo starts playback, so
     * listener callbacks that use it find it set.
     */
    init {
        Log.d(TAG, "Initializing custom video player with optimized configuration")

        // Create container layout
        container = FrameLayout(context).apply {
            // Fills whatever size Flutter gives the platform view.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Initialize ExoPlayer with optimized settings
        bandwidthMeter = DefaultBandwidthMeter.Builder(context)
            .setResetOnNetworkTypeChange(true)
            .build()

        // Configure track selector to respect device capabilities and force highest supported bitrate
        // This ensures ExoPlayer only selects formats the device can actually decode
        trackSelector = DefaultTrackSelector(context).apply {
            // Forcing the highest supported bitrate makes the selector take the top rung the
            // device can play rather than adapt to bandwidth. Mixed-MIME and non-seamless
            // switching are off, so a switch never needs a different decoder. With
            // exceed-capabilities off, a format the renderers report as unsupported is never
            // chosen, even when it is the only one.
            parameters = buildUponParameters()
                .setForceHighestSupportedBitrate(true)
                .setAllowVideoMixedMimeTypeAdaptiveness(false)
                .setAllowVideoNonSeamlessAdaptiveness(false)
                .setAllowAudioMixedMimeTypeAdaptiveness(false)
                .setExceedRendererCapabilitiesIfNecessary(false)  // CRITICAL: Prevent selecting formats device can't decode
                .build()
        }

        // Optimized load control for better streaming performance
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                5000,     // Min buffer: 5 seconds
                30000,    // Max buffer: 30 seconds
                1500,     // Buffer for playback
                3000      // Buffer for rebuffer
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // The load control keeps 5 to 30 s buffered. Playback starts once 1.5 s is buffered, or 3
        // s after a rebuffer, and time thresholds win over byte limits. Passing true with the
        // audio attributes lets the player request and give up audio focus by itself.
        exoPlayer = ExoPlayer.Builder(context)
            .setRenderersFactory(renderersFactory)  // Use custom renderers factory for software decoder
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setBandwidthMeter(bandwidthMeter)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true // Handle audio focus
            )
            .setSeekBackIncrementMs(10000)
            .setSeekForwardIncrementMs(10000)
            .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            .build()
            .apply {
                // Use SCALE_TO_FIT to maintain aspect ratio
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            }

        // Add player listener
        exoPlayer.addListener(object : Player.Listener {
            // Every state becomes a 'state' event. READY also sends a 'ready' event with format
            // info, and READY comes back after each seek or rebuffer, so Flutter can receive
            // 'ready' many times.
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_IDLE -> {
                        Log.d(TAG, "Player state: IDLE")
                        notifyFlutter("state", "idle")
                    }
                    Player.STATE_BUFFERING -> {
                        Log.d(TAG, "Player state: BUFFERING")
                        notifyFlutter("state", "buffering")
                    }
                    Player.STATE_READY -> {
                        Log.d(TAG, "Player state: READY")
                        notifyFlutter("state", "ready")
                        
                        // Log codec information when player becomes ready
                        val videoFormat = exoPlayer.videoFormat
                        // Flutter gets 'ready' in both branches. A width and height of 0 mean the
                        // size is not known yet, and a later videoSizeChanged event carries the
                        // real size.
                        if (videoFormat != null) {
                            Log.d(TAG, "Video format: ${videoFormat.sampleMimeType}")
                            Log.d(TAG, "Resolution: ${videoFormat.width}x${videoFormat.height}")
                            Log.d(TAG, "Codec: ${videoFormat.codecs}")
                            
                            // Send ready event with content info
                            notifyFlutter("ready", mapOf(
                                "width" to videoFormat.width,
                                "height" to videoFormat.height,
                                "codec" to (videoFormat.codecs ?: "unknown"),
                                "mimeType" to (videoFormat.sampleMimeType ?: "unknown")
                            ))
                        } else {
                            // Fallback: Send ready event even if video format is not yet available
                            // Audio playback can start before video format is available
                            Log.d(TAG, "Video format not yet available, but player is ready")
                            notifyFlutter("ready", mapOf(
                                "width" to 0,
                                "height" to 0,
                                "codec" to "unknown",
                                "mimeType" to "unknown"
                            ))
                        }
                    }
                    Player.STATE_ENDED -> {
                        Log.d(TAG, "Player state: ENDED")
                        notifyFlutter("state", "ended")
                    }
                }
            }

            // Every error reaches Flutter. Only the listed decoder and audio-track codes also call
            // markHardwareDecoderFailed. The player is not prepared again here, so it stays idle
            // until Flutter loads media again.
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "Player error: ${error.message}", error)

                // Only switch to software decoder for decoder and audio track errors
                when (error.errorCode) {
                    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                    PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
                    PlaybackException.ERROR_CODE_DECODING_FAILED,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
                    PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                    PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
                    PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED -> {
                        Log.w(TAG, "Decoder error detected - marking hardware decoder as failed")
                        SoftwareRenderersFactory.markHardwareDecoderFailed()
                    }
                    else -> {
                        Log.d(TAG, "Non-decoder error (likely network) - NOT switching to software decoder")
                    }
                }

                // errorCode is the numeric PlaybackException code and type is the exception's
                // simple class name. This lets Flutter tell playback errors apart from the
                // 'LoadError', 'ChangeVideoError' and 'QualityError' events this class sends.
                notifyFlutter("error", mapOf(
                    "message" to (error.message ?: "Unknown error"),
                    "errorCode" to error.errorCode,
                    "type" to error.javaClass.simpleName
                ))
            }

            // Fires on every real start or stop, including buffering stalls, not only on play and
            // pause calls.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                notifyFlutter("isPlaying", isPlaying)
            }
            
            // Rebuilds the quality list whenever the track set changes, for example after each new
            // media source is prepared.
            override fun onTracksChanged(tracks: Tracks) {
                Log.d(TAG, "Tracks changed - extracting available qualities")
                extractAvailableQualities(tracks)
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // height can be 0 before the size is known. The logged ratio then comes out as NaN
                // (0/0) or Infinity (w/0), but it is only logged.
                Log.d(TAG, "Video size changed: ${videoSize.width}x${videoSize.height}, aspect ratio: ${videoSize.width.toFloat() / videoSize.height}")

                // Refresh PlayerView and container layout
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
                // requestLayout and invalidate on both views make the AspectRatioFrameLayout
                // inside PlayerView measure again with the new ratio. For example, a change from
                // 16:9 to 4:3 switches from bars at top and bottom to bars at the sides.
                playerView.requestLayout()
                container.requestLayout()

                playerView.invalidate()
                container.invalidate()

                // Notify Flutter about video size change to refresh layout
                notifyFlutter("videoSizeChanged", mapOf(
                    "width" to videoSize.width,
                    "height" to videoSize.height
                ))
            }
        })

        // Repeat the whole playlist
        exoPlayer.repeatMode = Player.REPEAT_MODE_ALL

        // Create player view from XML layout
        playerView = LayoutInflater.from(context)
            .inflate(R.layout.exoplayer_texture_view, container, false) as PlayerView
            
        playerView.apply {
            player = exoPlayer
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // Both are off, so the built-in controller never appears, even on touch.
            useController = false
            controllerAutoShow = false
            // Keeps the screen awake whenever this view is shown, whether or not video is playing.
            keepScreenOn = true

            // Ensure PlayerView doesn't crop
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            
            // A transparent shutter lets Flutter's background show before the first frame instead
            // of a black box.
            setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
            // Keeps the last frame on screen while media is replaced, for example during
            // changeVideo's stop and prepare, so the view does not flash empty.
            setKeepContentOnPlayerReset(true)
        }

        // Configure subtitle view with custom styling
        val subtitleView = playerView.findViewById<SubtitleView>(R.id.subtitle_view)
        // The ?. skips styling when the inflated layout has no view with this id; captions then
        // use default styling.
        subtitleView?.apply {
            setStyle(
                CaptionStyleCompat(
                    android.graphics.Color.WHITE,           // foregroundColor
                    android.graphics.Color.TRANSPARENT,     // backgroundColor  
                    android.graphics.Color.TRANSPARENT,     // windowColor
                    CaptionStyleCompat.EDGE_TYPE_OUTLINE,   // edgeType
                    android.graphics.Color.BLACK,           // edgeColor
                    Typeface.DEFAULT_BOLD                   // typeface
                )
            )
            // 0.0533 of the view height sets the text size and 0.08 lifts captions by 8% of the
            // height. Both values match SubtitleView's own defaults.
            setFractionalTextSize(0.0533f)
            setBottomPaddingFraction(0.08f)
            Log.d(TAG, "Subtitle view configured with custom styling")
        }

        // Added last, so the container only ever holds a fully configured PlayerView.
        container.addView(playerView)

        // Load the initial video with subtitle
        loadVideo(videoUrl, subtitleUrl, subtitleLanguage)
        currentVideoUrl = videoUrl  // Track current video URL
    }

    /**
     * Builds a fresh HTTP, cache and default-source chain, attaches optional side-loaded subtitles
     * to the MediaItem, and lets DefaultMediaSourceFactory infer the format from the URI, so
     * unlike changeVideo it is not tied to HLS. It replaces the current media and always starts
     * with playWhenReady true. setSubtitle relies on restoreState afterwards to bring back the old
     * position and play state. Exceptions while building are sent as 'LoadError'; later playback
     * failures arrive through onPlayerError instead.
     */
    private fun loadVideo(url: String, subtitleUrl: String? = null, subtitleLanguage: String? = null) {
        Log.d(TAG, "Loading video: $url, subtitle: $subtitleUrl, language: $subtitleLanguage")

        // The 15,000 ms timeouts apply to the connect and to each read. Cross-protocol redirects
        // let an http URL redirect to https. FLAG_IGNORE_CACHE_ON_ERROR makes a request read from
        // the network once a cache read or write fails. DefaultDataSource handles file, asset and
        // content URIs locally and sends http(s) through the cache.
        try {
            // Create HTTP data source with optimized settings
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("DMSPlus-Android/1.0")
            
            // Wrap with cache for caching support
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(getCache(context))
                .setUpstreamDataSourceFactory(httpDataSourceFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            
            // Wrap with default data source for local file support
            val dataSourceFactory = DefaultDataSource.Factory(context, cacheDataSourceFactory)
            
            // Create MediaItem with subtitle configuration if provided
            val mediaItemBuilder = MediaItem.Builder()
                .setUri(Uri.parse(url))

            // Add subtitle configuration if subtitle URL is provided
            if (!subtitleUrl.isNullOrEmpty()) {
                Log.d(TAG, "Adding subtitle to MediaItem: $subtitleUrl")
                // Detect subtitle MIME type
                val subtitlePath = Uri.parse(subtitleUrl).path ?: subtitleUrl
                val subtitleMimeType = when {
                    // The format is chosen from the ending of the URL's path, ignoring case, so
                    // 'a.VTT' and 'a.vtt?x=1' both match TEXT_VTT.
                    subtitlePath.endsWith(".srt", ignoreCase = true) -> MimeTypes.APPLICATION_SUBRIP
                    subtitlePath.endsWith(".vtt", ignoreCase = true) -> MimeTypes.TEXT_VTT
                    // .xml endings are read as TTML.
                    subtitlePath.endsWith(".ttml", ignoreCase = true) || subtitlePath.endsWith(".xml", ignoreCase = true) -> MimeTypes.APPLICATION_TTML
                    subtitlePath.endsWith(".ass", ignoreCase = true) || subtitlePath.endsWith(".ssa", ignoreCase = true) -> MimeTypes.TEXT_SSA
                    else -> {
                        Log.w(TAG, "Unknown subtitle format, defaulting to SRT: $subtitleUrl")
                        MimeTypes.APPLICATION_SUBRIP
                    }
                }
                
                Log.d(TAG, "Detected subtitle MIME type: $subtitleMimeType for language: $subtitleLanguage")

                // Language falls back to 'id' when none is given. The label maps 'id' and 'en' to
                // display names and otherwise shows the code itself, or 'Subtitle' when the
                // language is null. The DEFAULT flag and subtitle role make the selector prefer
                // this track among text tracks.
                val subtitleConfig = MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                    .setMimeType(subtitleMimeType)
                    .setLanguage(subtitleLanguage ?: "id")
                    .setLabel(when (subtitleLanguage) {
                        "id" -> "Indonesia"
                        "en" -> "English"
                        else -> subtitleLanguage ?: "Subtitle"
                    })
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
                    .build()

                // A one-element list replaces any subtitle configuration. A call without a
                // subtitle builds an item that has none.
                mediaItemBuilder.setSubtitleConfigurations(listOf(subtitleConfig))
            }

            val mediaItem = mediaItemBuilder.build()


            // Create MediaSourceFactory with custom data source factory
            val mediaSourceFactory = DefaultMediaSourceFactory(context)
                .setDataSourceFactory(dataSourceFactory)
            
            // Create MediaSource using the factory
            val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)

            // setMediaSource replaces the whole playlist with this single source and resets to the
            // default start position. Callers that need the old position must seek afterwards, as
            // setSubtitle does through restoreState.
            exoPlayer.setMediaSource(mediaSource)
            exoPlayer.prepare()
            // With playWhenReady true, playback begins as soon as READY is reached.
            exoPlayer.playWhenReady = true

            // Enable subtitle track by default if subtitle URL is provided
            if (!subtitleUrl.isNullOrEmpty()) {
                Log.d(TAG, "Enabling subtitle track by default for language: $subtitleLanguage")
                // 800 ms is a fixed wait, not tied to a track event. If tracks are still unknown,
                // the parameters still apply when they arrive, because they live in the selector.
                // The isDisposing check keeps the callback away from a released player.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!isDisposing) {
                        setSubtitleTrack(true)
                        // setSubtitleTrack above has already enabled text and sent
                        // 'subtitleStateChanged'; this call adds the preferred text language on
                        // top.
                        trackSelector.setParameters(
                            trackSelector.buildUponParameters()
                                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                .setPreferredTextLanguage(subtitleLanguage ?: "id")
                                .build()
                        )
                        Log.d(TAG, "Subtitle track enabled and preferred language set to: ${subtitleLanguage ?: "id"}")
                    }
                }, 800)  // Delay to let tracks load
            }

            Log.d(TAG, "Video loading started with DefaultMediaSourceFactory")
        } catch (e: Exception) {
            Log.e(TAG, "Error loading video", e)
            notifyFlutter("error", mapOf(
                "message" to (e.message ?: "Failed to load video"),
                "type" to "LoadError"
            ))
        }
    }

    /**
     * Every event leaves through here: Flutter receives method 'onPlayerEvent' with a map of
     * 'event' name and 'data' payload. Nothing is sent once dispose has begun, and channel
     * exceptions are logged, not thrown, so a listener callback cannot stop the player.
     */
    private fun notifyFlutter(event: String, data: Any?) {
        if (isDisposing) {
            Log.d(TAG, "Skipping Flutter notification during disposal: $event")
            return
        }

        try {
            channel.invokeMethod("onPlayerEvent", mapOf(
                "event" to event,
                "data" to data
            ))
        } catch (e: Exception) {
            Log.e(TAG, "Error notifying Flutter", e)
        }
    }

    // Public methods for Flutter to control the player
    fun play() {
        // Sets playWhenReady. Playback actually starts only at READY, and the listener reports
        // that as isPlaying.
        exoPlayer.play()
    }

    fun pause() {
        exoPlayer.pause()
    }

    /**
     * position is in milliseconds. A seek moves the player to BUFFERING and back to READY, so
     * Flutter also receives 'buffering' and a new 'ready'.
     */
    fun seekTo(position: Long) {
        Log.d(TAG, "Seeking to position: $position")
        exoPlayer.seekTo(position)
        
        // Force layout refresh after seek to maintain aspect ratio
        Handler(Looper.getMainLooper()).postDelayed({
            // Posted 50 ms later on the main looper to apply FIT again after the seek. It is
            // skipped if dispose ran in between.
            if (!isDisposing) {
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
                playerView.requestLayout()
                Log.d(TAG, "Layout refreshed after seek")
            }
        }, 50)
    }

    fun setVolume(volume: Float) {
        // Volume is a linear gain where 0 is silent and 1 is full.
        exoPlayer.volume = volume
    }

    fun getCurrentPosition(): Long {
        return exoPlayer.currentPosition
    }

    /**
     * Returns C.TIME_UNSET, a negative constant, until the duration is known, for example before
     * preparation.
     */
    fun getDuration(): Long {
        return exoPlayer.duration
    }

    fun isPlaying(): Boolean {
        return exoPlayer.isPlaying
    }

    /**
     * Milliseconds of media already loaded ahead of or at the playback position.
     */
    fun getBufferedPosition(): Long {
        return exoPlayer.bufferedPosition
    }
    
    /**
     * Returns the fraction of the duration already buffered, from 0 to 1. The <= 0 check covers
     * C.TIME_UNSET and zero, which would otherwise give a negative or infinite ratio. Example:
     * 30,000 ms buffered of a 120,000 ms video gives 0.25. coerceIn caps any value above 1.
     */
    fun getBufferedPercentage(): Float {
        val duration = exoPlayer.duration
        if (duration <= 0) return 0f
        val buffered = exoPlayer.bufferedPosition
        return (buffered.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
    }

    /**
     * Pre-prepare the next video while the current one is playing
     * This allows for seamless transitions when switching episodes
     */
    fun prepareVideo(url: String) {
        // A repeat call with the same URL keeps the stored source. A different URL replaces it, so
        // only one next source is held at a time.
        if (url == preparedNextUrl) {
            Log.d(TAG, "Video already prepared: $url")
            return
        }

        Log.d(TAG, "Pre-preparing video: $url")
        
        // Builds the same HTTP, cache and default chain as loadVideo, but always as an HLS source,
        // so the URL must be an HLS playlist. The source is only created, not prepared: no network
        // reads happen until changeVideo hands it to the player.
        try {
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("DMSPlus-Android/1.0")

            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(getCache(context))
                .setUpstreamDataSourceFactory(httpDataSourceFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

            val dataSourceFactory = DefaultDataSource.Factory(context, cacheDataSourceFactory)

            val mediaItem = MediaItem.fromUri(Uri.parse(url))
            // Chunkless preparation lets the player build its track list from the playlist without
            // downloading segments first, when the playlist declares enough codec information.
            val hlsMediaSource = HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(mediaItem)

            // Both are set only after creation succeeds, which keeps the pair consistent.
            preparedNextSource = hlsMediaSource
            preparedNextUrl = url
            
            Log.d(TAG, "Video pre-prepared successfully: $url")
            
        } catch (e: Exception) {
            // On failure both are cleared, so changeVideo builds its own source for this URL.
            Log.w(TAG, "Error pre-preparing video: ${e.message}")
            preparedNextUrl = null
            preparedNextSource = null
        }
    }

    /**
     * Swaps in a new HLS source and starts from its beginning. autoPlay decides whether it plays
     * once ready.
     */
    fun changeVideo(newUrl: String, autoPlay: Boolean = true) {
        // Updated before the try, so the field holds newUrl even if building the source throws.
        currentVideoUrl = newUrl  // Track current video URL
        Log.d(TAG, "Changing video to: $newUrl, autoPlay: $autoPlay")

        try {
            // The stored source is reused only when the URL matches exactly. It is cleared on use,
            // so one source object is never handed to the player twice.
            val mediaSource = if (newUrl == preparedNextUrl && preparedNextSource != null) {
                Log.d(TAG, "Using pre-prepared media source for instant playback")
                val source = preparedNextSource!!
                preparedNextUrl = null
                preparedNextSource = null
                source
            } else {
                // Same chain and HLS settings as prepareVideo, built on demand.
                val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                    .setConnectTimeoutMs(15000)
                    .setReadTimeoutMs(15000)
                    .setAllowCrossProtocolRedirects(true)
                    .setUserAgent("DMSPlus-Android/1.0")
                
                val cacheDataSourceFactory = CacheDataSource.Factory()
                    .setCache(getCache(context))
                    .setUpstreamDataSourceFactory(httpDataSourceFactory)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                
                val dataSourceFactory = DefaultDataSource.Factory(context, cacheDataSourceFactory)
                
                val mediaItem = MediaItem.fromUri(Uri.parse(newUrl))
                HlsMediaSource.Factory(dataSourceFactory)
                    .setAllowChunklessPreparation(true)
                    .createMediaSource(mediaItem)
            }
            
            // stop ends loading of the old media before setMediaSource replaces it.
            // setKeepContentOnPlayerReset keeps its last frame on screen in the meantime.
            exoPlayer.stop()
            exoPlayer.setMediaSource(mediaSource)
            exoPlayer.prepare()
            // With autoPlay false, the new video prepares and then waits, paused, at its start.
            exoPlayer.playWhenReady = autoPlay
            
            Log.d(TAG, "Video changed successfully")
            
            // Sent right after prepare is requested, before the new media is ready; readiness
            // arrives later as 'state' and 'ready' events.
            notifyFlutter("videoChanged", mapOf(
                "url" to newUrl,
                "autoPlay" to autoPlay
            ))
            
        } catch (e: Exception) {
            Log.e(TAG, "Error changing video", e)
            notifyFlutter("error", mapOf(
                "message" to (e.message ?: "Failed to change video"),
                "type" to "ChangeVideoError"
            ))
        }
    }

    /**
     * Seeks to position, in ms, and applies the play state: at once if the player is READY,
     * otherwise when it next reaches READY.
     */
    fun restoreState(position: Long, wasPlaying: Boolean) {
        Log.d(TAG, "Restoring state - position: $position ms, wasPlaying: $wasPlaying")
        
        if (exoPlayer.playbackState == Player.STATE_READY) {
            exoPlayer.seekTo(position)
            if (wasPlaying) {
                exoPlayer.play()
            } else {
                exoPlayer.pause()
            }
        } else {
            // One-shot listener: it removes itself at the first READY or media change, so later
            // seeks, rebuffers or other videos are not pulled back to this position.
            exoPlayer.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) {
                        Log.d(TAG, "Player ready, restoring position: $position ms")
                        exoPlayer.seekTo(position)
                        if (wasPlaying) {
                            exoPlayer.play()
                        } else {
                            exoPlayer.pause()
                        }
                        // Removing a listener from inside its own callback is supported by the
                        // player's listener set.
                        exoPlayer.removeListener(this)
                    }
                }

                // New media before READY, such as the next episode after a failed reload, makes
                // this position stale, so the listener goes without restoring it.
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    exoPlayer.removeListener(this)
                }
            })
        }
    }

    /**
     * Toggle fullscreen state
     */
    fun toggleFullscreen() {
        // Goes through setFullscreen, so the snapshot and the 100 ms completion step run just as
        // for a direct call.
        setFullscreen(!isFullscreen)
    }

    /**
     * Prepare for fullscreen transition by saving current player state
     */
    fun prepareForFullscreenTransition() {
        // Called by setFullscreen only when the flag actually changes.
        lastKnownPosition = exoPlayer.currentPosition
        wasPlayingBeforeTransition = exoPlayer.isPlaying
        Log.d(TAG, "Preparing for fullscreen transition - pos: $lastKnownPosition, playing: $wasPlayingBeforeTransition")
    }

    /**
     * Complete fullscreen transition and restore player state
     */
    fun completeFullscreenTransition() {
        // Math.abs counts drift in either direction. Example: if 10,000 ms was saved and the
        // player is now at 10,090 ms, the drift of 90 is left alone. At 9,200 ms, the drift of 800
        // seeks back to 10,000.
        val positionDrift = Math.abs(exoPlayer.currentPosition - lastKnownPosition)
        
        // If position drifted significantly (>500ms), restore it
        if (positionDrift > 500) {
            Log.d(TAG, "Position drifted during transition (${positionDrift} ms), restoring to $lastKnownPosition")
            exoPlayer.seekTo(lastKnownPosition)
        }
        
        // Ensure playback state is maintained
        if (wasPlayingBeforeTransition && !exoPlayer.isPlaying) {
            // Only resumes and never pauses: a video that was paused before and plays now keeps
            // playing.
            exoPlayer.play()
        }
        
        Log.d(TAG, "Fullscreen transition completed")
    }

    /**
     * Only bookkeeping; no view or window changes here. Calling with the current value changes
     * nothing: there is no transition, so neither a snapshot nor a completion step.
     */
    fun setFullscreen(fullscreen: Boolean) {
        Log.d(TAG, "Fullscreen state updated (handled by Flutter): $fullscreen")
        
        if (isFullscreen == fullscreen) return

        // Save state before transition
        prepareForFullscreenTransition()
        
        isFullscreen = fullscreen
        
        // Complete transition after a short delay (allow layout to settle)
        Handler(Looper.getMainLooper()).postDelayed({
            // The 100 ms delay lets Flutter's layout change settle. The step is skipped after
            // dispose.
            if (!isDisposing) {
                completeFullscreenTransition()
            }
        }, 100)
    }

    fun setVideoTitle(title: String) {
        // Has no effect beyond logging.
        Log.d(TAG, "Video title set (handled by Flutter overlay): $title")
    }

    fun setNavigationButtons(hasPrevious: Boolean, hasNext: Boolean) {
        // Likewise only logs.
        Log.d(TAG, "Navigation buttons set (handled by Flutter overlay): prev=$hasPrevious, next=$hasNext")
    }
    
    /**
     * Extract available video quality tracks with improved deduplication
     * Uses height as primary key to create unique quality options
     */
    private fun extractAvailableQualities(tracks: Tracks) {
        // Makes one entry per distinct height across all supported video groups. The first format
        // seen at a height wins, so its id, width and bitrate are what Flutter gets. Example:
        // heights 1080, 720, 720 and 480 give three entries plus Auto.
        val qualities = mutableListOf<Map<String, Any>>()
        val uniqueHeights = mutableSetOf<Int>()

        // Extract track groups for video
        tracks.groups.forEach { group ->
            if (group.type == C.TRACK_TYPE_VIDEO && group.isSupported) {
                // Process each format in the group
                for (i in 0 until group.mediaTrackGroup.length) {
                    val format = group.mediaTrackGroup.getFormat(i)
                    // Height is Format.NO_VALUE (-1) when the stream does not state it. All such
                    // formats then share one entry labelled '-1p'.
                    val height = format.height

                    // Only add if we haven't seen this height before
                    if (!uniqueHeights.contains(height)) {
                        uniqueHeights.add(height)

                        // The id joins the track group id and the format index. bitrate / 1000 is
                        // integer division from bits per second to kbps, so an unknown bitrate of
                        // -1 becomes 0.
                        qualities.add(mutableMapOf<String, Any>(
                            "id" to "track_${group.mediaTrackGroup.id}_$i",
                            "height" to height,
                            "width" to format.width,
                            "bitrate" to (format.bitrate / 1000), // Convert to kbps
                            "label" to "${height}p"
                        ).apply {
                            // frameRate is added only when known, so Flutter must treat the key as
                            // optional.
                            if (format.frameRate > 0) {
                                put("frameRate", format.frameRate)
                            }
                        })
                    }
                }
            }
        }

        // Sort by height (resolution) in descending order
        val sortedQualities = qualities.sortedByDescending { it["height"] as Int }

        // Add "Auto" option
        val allQualities = sortedQualities + listOf(mapOf(
            "id" to "auto",
            "label" to "Auto",
            "height" to 0,
            "width" to 0,
            "bitrate" to 0
        ))

        // Sorted by height, highest first, with Auto always last at height 0. The list is kept for
        // getAvailableQualities and also pushed to Flutter.
        this.availableQualities = allQualities
        Log.d(TAG, "Found ${allQualities.size} unique quality options: $allQualities")

        // Notify Flutter about available qualities
        notifyFlutter("qualitiesAvailable", allQualities)
    }
    
    /**
     * Get list of available qualities
     */
    fun getAvailableQualities(): List<Map<String, Any>> {
        // Returns the list from the last onTracksChanged; it is empty before the first one.
        return availableQualities
    }
    
    /**
     * Set video quality by "auto" or a height label
     * @param quality "auto"/"Auto" or label (720p, 1080p, etc)
     */
    fun setQuality(quality: String) {
        // Quality is applied as selector constraints, not as a track override, so the selector
        // still chooses among the formats that fit.
        Log.d(TAG, "Setting quality to: $quality")

        try {
            // Auto clears size limits and overrides but keeps forcing the highest supported
            // bitrate. It therefore picks the top playable rung rather than adapting to bandwidth.
            when (quality) {
                "auto", "Auto" -> {
                    // Set selection to adaptive (highest available)
                    trackSelector.setParameters(
                        trackSelector.buildUponParameters()
                            .clearVideoSizeConstraints()
                            .setMinVideoSize(0, 0)
                            .clearViewportSizeConstraints()
                            .clearOverrides()
                            .setForceHighestSupportedBitrate(true)
                            .build()
                    )
                    Log.d(TAG, "Quality set to Auto (adaptive - highest)")
                    notifyFlutter("qualityChanged", "Auto")
                }
                else -> {
                    // Extract the numeric value (e.g., "1080" from "1080p")
                    val heightValue = quality.replace("p", "").toIntOrNull()
                    // replace removes every 'p', so '720p' gives 720. Text such as 'HD' fails
                    // toIntOrNull and is reported as an error. A height h becomes the window h-10
                    // to h+10 with no width limit, so for '720p' only formats 710 to 730 px tall
                    // qualify.
                    if (heightValue != null) {
                        // Set preferred/maximum resolution using setMaxVideoSize
                        trackSelector.setParameters(
                            trackSelector.buildUponParameters()
                                .clearOverrides()
                                .setMaxVideoSize(Int.MAX_VALUE, heightValue + 10) // Allow slight margin
                                .setMinVideoSize(1, heightValue - 10) // Minimum slightly below target
                                .setForceHighestSupportedBitrate(true)
                                .build()
                        )
                        Log.d(TAG, "Quality constrained to ${heightValue}p via size constraints")
                        notifyFlutter("qualityChanged", "${heightValue}p")
                    } else {
                        Log.e(TAG, "Invalid quality format: $quality")
                        notifyFlutter("error", mapOf(
                            "message" to "Invalid quality format: $quality",
                            "type" to "QualityError"
                        ))
                    }
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown while building or setting parameters are sent as 'QualityError'
            // rather than thrown.
            Log.e(TAG, "Error setting quality", e)
            notifyFlutter("error", mapOf(
                "message" to "Failed to set quality: ${e.message}",
                "type" to "QualityError"
            ))
        }
    }
    
    /**
     * Get current quality
     */
    fun getCurrentQuality(): String {
        // Reports the height of the format now playing, which can differ from the requested one.
        // 'Auto' here only means no video format is selected yet, not that Auto mode is on.
        val videoFormat = exoPlayer.videoFormat
        return if (videoFormat != null) {
            "${videoFormat.height}p"
        } else {
            "Auto"
        }
    }
    
    /**
     * Get current estimated bandwidth
     */
    fun getEstimatedBandwidth(): Long {
        // Bits per second, estimated by the meter shared with the player. It resets on network
        // type changes because of setResetOnNetworkTypeChange.
        return bandwidthMeter.bitrateEstimate
    }

    /**
     * Get current playback speed
     */
    fun getPlaybackSpeed(): Float {
        return exoPlayer.playbackParameters.speed
    }

    /**
     * Set playback speed (e.g., 1.0, 1.25, 1.5, 2.0)
     */
    fun setPlaybackSpeed(speed: Float) {
        // Example: 3.0 becomes 2.0 and 0.25 becomes 0.5. Flutter is sent the clamped value, so its
        // UI shows the speed actually applied.
        val clampedSpeed = speed.coerceIn(0.5f, 2.0f)  // Reasonable limits
        exoPlayer.setPlaybackSpeed(clampedSpeed)
        Log.d(TAG, "Playback speed set to: ${clampedSpeed}x")
        notifyFlutter("playbackSpeedChanged", clampedSpeed)
    }

    /**
     * Set subtitle (null to disable)
     */
    fun setSubtitle(url: String?, language: String?) {
        // Subtitles are part of the MediaItem, so changing them means rebuilding the media through
        // loadVideo. A null or empty url reloads without subtitles.
        Log.d(TAG, "Setting subtitle: $url")

        // Save current state before reloading
        val currentPosition = exoPlayer.currentPosition
        // Both values must be read before loadVideo, which resets the position and starts
        // playback.
        val wasPlaying = exoPlayer.isPlaying

        // Reload video with new subtitle configuration
        loadVideo(currentVideoUrl, url, language)

        // Restore playback state
        restoreState(currentPosition, wasPlaying)

        // The player is not READY right after loadVideo, so restoreState usually defers to its
        // listener. This event is sent at once regardless.
        notifyFlutter("subtitleChanged", mapOf(
            "url" to (url ?: ""),
            "language" to (language ?: "")
        ))

        // Enable subtitle track after video loads
        if (url != null) {
            // Enables text in the selector straight away, even for an empty url. For a non-empty
            // url, loadVideo's delayed callback enables it again and sets the language 800 ms
            // later.
            setSubtitleTrack(true)
        }
    }

    /**
     * Toggle subtitle visibility
     */
    fun setSubtitleTrack(enabled: Boolean) {
        // Enables or disables every text track through the selector and leaves other parameters as
        // they are. Disabling also hides subtitles carried inside the stream itself.
        Log.d(TAG, "Setting subtitle track enabled: $enabled")

        trackSelector.setParameters(
            trackSelector.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled)
                .build()
        )

        notifyFlutter("subtitleStateChanged", enabled)
    }

    /**
     * Flutter embeds this container; the PlayerView is its only child.
     */
    override fun getView(): FrameLayout = container

    /**
     * Teardown is one-way: afterwards the player is released, and notifyFlutter and posted
     * callbacks do nothing. The shared cache stays open for other and later instances.
     */
    override fun dispose() {
        Log.d(TAG, "Disposing player - stopping playback and releasing resources")
        // Set before stop and release, so the idle and not-playing events they cause are dropped
        // instead of being sent to a Flutter side that is going away.
        isDisposing = true  // CRITICAL: Set flag FIRST to prevent new operations

        try {
            // Order of operations:
            // 1. Detach from view (stops video rendering)
            // 2. Stop playback
            // 3. Clear media items
            // 4. Release player

            Log.d(TAG, "  → Detaching player from PlayerView")
            // Detaching first makes the view stop drawing from the player and drop its own
            // listener before the player goes away.
            playerView.player = null

            Log.d(TAG, "  → Stopping playback")
            exoPlayer.stop()

            Log.d(TAG, "  → Clearing media items")
            // Leaves an empty playlist before release.
            exoPlayer.clearMediaItems()

            Log.d(TAG, "  → Releasing ExoPlayer")
            // Frees the decoders and gives up audio focus; the player cannot be used after this.
            exoPlayer.release()

            Log.d(TAG, "Player disposed successfully")
        } catch (e: Exception) {
            // Catch any exceptions during disposal to prevent crashes
            Log.e(TAG, "Error disposing player: ${e.message}", e)
        }
    }
}
