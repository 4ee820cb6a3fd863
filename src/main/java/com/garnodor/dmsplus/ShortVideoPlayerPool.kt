/*
 * Pools ExoPlayer instances for a vertical short-video feed, keyed by list index, and keeps the
 * current item, one behind it and two ahead of it prepared while releasing the rest. initialize
 * stores the URL list, channel and current index, builds that window with preparePlayersAround and
 * starts the current player. switchTo pauses and mutes the old player, rewinds and unmutes the new
 * one, then moves the window. Views registered per index get a player as soon as one exists, and
 * player listeners report events to Flutter as "onPlayerEvent" calls on the method channel.
 */
package com.garnodor.dmsplus

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter

import io.flutter.plugin.common.MethodChannel

/**
 * ShortVideoPlayerPool - Manages ExoPlayer instances for short-video feed.
 *
 * Keeps players prepared for the current index and its neighbours
 * (previous, next and the one after) and releases the rest.
 */
class ShortVideoPlayerPool private constructor(private val context: Context) {

    private val TAG = "ShortVideoPlayerPool"

    companion object {
        /**
         * Volatile so that a pool published inside the synchronized block is seen by callers that
         * take the unlocked fast path.
         */
        @Volatile
        private var INSTANCE: ShortVideoPlayerPool? = null

        /**
         * Double-checked locking builds at most one pool, and it holds the application context
         * rather than the context passed in.
         */
        fun getInstance(context: Context): ShortVideoPlayerPool {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ShortVideoPlayerPool(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }

        /**
         * Every player is released before the reference is cleared, so the next getInstance builds
         * an empty pool.
         */
        fun releaseInstance() {
            INSTANCE?.releaseAll()
            INSTANCE = null
        }
    }

    // Cache of player instances by index
    private val players = mutableMapOf<Int, PlayerEntry>()

    // Cache of attached views for binding players
    private val views = mutableMapOf<Int, ShortVideoItemView>()

    // First frame thumbnails
    private val firstFrames = mutableMapOf<Int, Bitmap>()

    // Current video list
    private var videoUrls: List<String> = emptyList()
    /**
     * -1 means no current video; releaseAll sets it back. createPlayer and the listeners compare
     * against it to decide volume and which events reach Flutter.
     */
    private var currentIndex: Int = -1

    // Method channel for notifications
    private var channel: MethodChannel? = null

    // Bandwidth meter shared by all players
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context)
        .setResetOnNetworkTypeChange(true)
        .build()

    // Configuration
    private val maxPlayers = 5

    /**
     * isReady starts false and is set to true by the player listener on STATE_READY.
     * isReady(index) reads it.
     */
    data class PlayerEntry(
        val player: ExoPlayer,
        val url: String,
        val index: Int,
        var isReady: Boolean = false
    )

    /**
     * Initialize the pool with video URLs.
     */
    fun initialize(urls: List<String>, initialIndex: Int, methodChannel: MethodChannel) {
        Log.d(TAG, "Initializing pool with ${urls.size} videos, start: $initialIndex")

        /**
         * The channel and index are stored before any player is created, so listener callbacks
         * fired during creation can already reach Flutter.
         */
        channel = methodChannel
        videoUrls = urls
        currentIndex = initialIndex

        // Create initial player and preload adjacent ones
        preparePlayersAround(initialIndex)

        // Start playing the initial video
        players[initialIndex]?.let { entry ->
            entry.player.volume = 1f
            // If creating the initial player failed, there is no entry for initialIndex and
            // nothing starts playing.
            entry.player.playWhenReady = true
            Log.d(TAG, "Auto-playing initial video at index $initialIndex")
        }
    }

    /**
     * Register a view for a player index.
     */
    fun registerView(index: Int, view: ShortVideoItemView) {
        Log.d(TAG, "Registering view for index $index")
        // The view is kept even when no player exists yet; createPlayer attaches it once that
        // index is built.
        views[index] = view

        // If player already exists, attach it now
        players[index]?.player?.let { player ->
            Log.d(TAG, "Player exists for index $index, attaching to view")
            view.setPlayer(player)
        }
    }

    /**
     * Unregister a view.
     */
    fun unregisterView(index: Int) {
        Log.d(TAG, "Unregistering view for index $index")
        views.remove(index)
    }

    /**
     * Get player for index.
     */
    fun getPlayer(index: Int): ExoPlayer? {
        if (index < 0 || index >= videoUrls.size) return null

        // A player created here on demand may lie outside the kept window, and the next
        // preparePlayersAround call releases it.
        players[index]?.let { return it.player }

        // Create on demand if not exists
        return createPlayer(index)?.player
    }

    /**
     * Get first frame thumbnail.
     */
    fun getFirstFrame(index: Int): Bitmap? {
        return firstFrames[index]
    }

    /**
     * Check if player is ready.
     */
    fun isReady(index: Int): Boolean {
        // Returns false both when no player exists for the index and when its player has not
        // reached STATE_READY yet.
        return players[index]?.isReady == true
    }

    /**
     * Switch to a different video index.
     */
    fun switchTo(index: Int, autoPlay: Boolean = true): Boolean {
        if (index < 0 || index >= videoUrls.size) {
            Log.w(TAG, "Invalid index: $index")
            return false
        }

        // Reselecting the current index neither rewinds nor re-prepares the player; it only
        // resumes playback when autoPlay is set.
        if (index == currentIndex) {
            Log.d(TAG, "Already at index $index")
            if (autoPlay) {
                players[index]?.player?.playWhenReady = true
            }
            return true
        }

        Log.d(TAG, "Switching from $currentIndex to $index")

        // Pause and mute current
        players[currentIndex]?.let { entry ->
            entry.player.playWhenReady = false
            // The outgoing player is muted as well as paused, so its audio cannot overlap the new
            // video. It stays in the pool if it falls inside the new window.
            entry.player.volume = 0f
        }

        // The index is updated before createPlayer, so a newly built player starts at volume 1 and
        // its listener treats it as current.
        currentIndex = index

        // Get or create player for new index
        val entry = players[index] ?: createPlayer(index)

        // If the player cannot be created, no videoChanged event is sent. The method still returns
        // true and still prepares the neighbours.
        entry?.let {
            // Reset to beginning and play
            it.player.seekTo(0)
            it.player.volume = 1f
            if (autoPlay) {
                it.player.playWhenReady = true
            }
            notifyVideoChanged(index)
        }

        // Preload adjacent
        preparePlayersAround(index)

        // Example: with 10 URLs, switching from 3 to 5 keeps {5, 4, 6, 7}, releases player 3 and
        // creates 4, 6 and 7 if they are missing.
        return true
    }

    /**
     * Play the current video.
     */
    fun play() {
        players[currentIndex]?.player?.playWhenReady = true
    }

    /**
     * Pause the current video.
     */
    fun pause() {
        players[currentIndex]?.player?.playWhenReady = false
    }

    /**
     * Seek current video.
     */
    fun seekTo(position: Long) {
        players[currentIndex]?.player?.seekTo(position)
    }

    /**
     * Get current player state.
     */
    fun getCurrentPosition(): Long = players[currentIndex]?.player?.currentPosition ?: 0
    /**
     * Before the duration is known, ExoPlayer reports C.TIME_UNSET, which is negative, so this
     * returns 0 instead.
     */
    fun getDuration(): Long = players[currentIndex]?.player?.duration?.takeIf { it > 0 } ?: 0
    fun getBufferedPosition(): Long = players[currentIndex]?.player?.bufferedPosition ?: 0
    fun isPlaying(): Boolean = players[currentIndex]?.player?.isPlaying == true

    /**
     * Update video URLs.
     */
    fun updateUrls(newUrls: List<String>) {
        Log.d(TAG, "Updating URLs: ${videoUrls.size} → ${newUrls.size}")
        // Only the list is replaced. Existing players keep the URL they were built with, and the
        // window follows the new size on the next preparePlayersAround call.
        videoUrls = newUrls
    }

    /**
     * Prepare players for indices around the center.
     */
    private fun preparePlayersAround(index: Int) {
        // The window is the index, its predecessor and the two following indices, clipped to the
        // list. Example: with 10 URLs and index 9, both bounds checks fail, so only {9, 8} is
        // kept.
        val indicesToKeep = mutableSetOf(index)

        // Add adjacent
        if (index > 0) indicesToKeep.add(index - 1)
        if (index < videoUrls.size - 1) indicesToKeep.add(index + 1)
        if (index < videoUrls.size - 2) indicesToKeep.add(index + 2)

        // Release players that aren't needed
        val toRelease = players.keys.filter { it !in indicesToKeep }
        toRelease.forEach { releasePlayer(it) }

        // Create players for needed indices
        indicesToKeep.forEach { idx ->
            if (idx !in players) {
                // createPlayer returns null on failure, leaving the index empty, so it is tried
                // again on the next call.
                createPlayer(idx)
            }
        }
    }

    /**
     * Create a player for the given index.
     */
    private fun createPlayer(index: Int): PlayerEntry? {
        if (index < 0 || index >= videoUrls.size) return null

        val url = videoUrls[index]
        Log.d(TAG, "Creating player for index $index: $url")

        return try {
            // Each player gets its own adaptive track selector, which may switch between
            // renditions with different MIME types or without seamless joins.
            val trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory()).apply {
                setParameters(
                    buildUponParameters()
                        .setAllowVideoMixedMimeTypeAdaptiveness(true)
                        .setAllowVideoNonSeamlessAdaptiveness(true)
                        .build()
                )
            }

            // Small buffers keep several pooled players cheap. Playback may start after 500 ms is
            // buffered, loading continues up to 8 s, and time thresholds take precedence over byte
            // size.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    2000,  // minBufferMs
                    8000,  // maxBufferMs
                    500,   // bufferForPlaybackMs
                    1000   // bufferForPlaybackAfterRebufferMs
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

            val renderersFactory = SoftwareRenderersFactory(context)

            // The shared bandwidth meter lets bandwidth estimates from one video inform the
            // others. handleAudioFocus set to true makes the player request and react to audio
            // focus.
            val player = ExoPlayer.Builder(context)
                .setRenderersFactory(renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    /* handleAudioFocus = */ true
                )
                .build()

            // Each video loops until it is switched away from.
            player.repeatMode = Player.REPEAT_MODE_ALL
            // Only a player built for the current index is audible. Every player is prepared
            // paused, so neighbours buffer but do not play.
            player.volume = if (index == currentIndex) 1f else 0f
            player.playWhenReady = false

            val entry = PlayerEntry(player, url, index)

            // The listener captures index and compares it with currentIndex when each event
            // arrives. A preloaded player's ready, buffering and playing events are dropped until
            // it becomes current. Errors are reported for any index.
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            Log.d(TAG, "Player $index READY")
                            entry.isReady = true
                            if (index == currentIndex) {
                                notifyPlayerReady(index)
                            }
                        }
                        Player.STATE_BUFFERING -> {
                            Log.d(TAG, "Player $index BUFFERING")
                            if (index == currentIndex) {
                                notifyBuffering(true)
                            }
                        }
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (index == currentIndex) {
                        notifyIsPlaying(isPlaying)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Player $index error: ${error.message}")
                    notifyError(index, error.message ?: "Unknown error")
                }
            })

            // Create media source
            val upstreamFactory = DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("DMSPlus-Android/1.0")

            // FLAG_IGNORE_CACHE_ON_ERROR bypasses the shared cache and reads upstream when a cache
            // read fails.
            val cacheFactory = CacheDataSource.Factory()
                .setCache(CustomVideoPlayerView.getCache(context))
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

            // DefaultDataSource sends http(s) URIs through the caching factory and handles local
            // schemes such as file and content itself.
            val dataSourceFactory = DefaultDataSource.Factory(context, cacheFactory)

            // Every URL is treated as HLS. Chunkless preparation lets the player prepare from the
            // playlist without first loading media segments.
            val mediaSource = HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(MediaItem.fromUri(Uri.parse(url)))

            player.setMediaSource(mediaSource)
            player.prepare()

            // The entry is stored only after prepare succeeds. An exception earlier in the block
            // leaves nothing in the map.
            players[index] = entry

            // Attach to waiting view
            views[index]?.let { view ->
                Log.d(TAG, "View waiting for index $index, attaching player")
                view.setPlayer(player)
            }

            Log.d(TAG, "Player $index created")
            entry
        } catch (e: Exception) {
            Log.e(TAG, "Error creating player $index", e)
            null
        }
    }

    /**
     * Release a player.
     */
    private fun releasePlayer(index: Int) {
        // The view is detached before release so it does not keep a released player. The view
        // stays registered and receives a new player if this index is rebuilt.
        players[index]?.let { entry ->
            Log.d(TAG, "Releasing player $index")

            // Detach from view
            views[index]?.setPlayer(null)

            entry.player.stop()
            entry.player.release()
        }

        // Removal runs outside the let block, so releasing an index that has no player is
        // harmless.
        players.remove(index)
        firstFrames.remove(index)
    }

    /**
     * Release all players.
     */
    fun releaseAll() {
        Log.d(TAG, "Releasing all players")
        // Keys are copied because releasePlayer mutates players during the loop.
        val indices = players.keys.toList()
        indices.forEach { releasePlayer(it) }
        players.clear()
        firstFrames.clear()
        currentIndex = -1
        // With the channel cleared, any late listener callback sends nothing. Registered views are
        // kept.
        channel = null
    }

    // Notification methods

    private fun notifyVideoChanged(index: Int) {
        // Every notifier sends "onPlayerEvent" with an event name and data, and logs but swallows
        // channel exceptions. The url is null if the list no longer has this index.
        try {
            channel?.invokeMethod("onPlayerEvent", mapOf(
                "event" to "videoChanged",
                "data" to mapOf("index" to index, "url" to videoUrls.getOrNull(index))
            ))
        } catch (e: Exception) {
            Log.w(TAG, "Error notifying: ${e.message}")
        }
    }

    /**
     * Sent only while index is current, when its player first or again reaches STATE_READY.
     */
    private fun notifyPlayerReady(index: Int) {
        try {
            channel?.invokeMethod("onPlayerEvent", mapOf(
                "event" to "ready",
                "data" to index
            ))
        } catch (e: Exception) {
            Log.w(TAG, "Error notifying: ${e.message}")
        }
    }

    /**
     * In this class it is only called with true, from a BUFFERING transition of the current
     * player.
     */
    private fun notifyBuffering(isBuffering: Boolean) {
        try {
            channel?.invokeMethod("onPlayerEvent", mapOf(
                "event" to "state",
                "data" to if (isBuffering) "buffering" else "ready"
            ))
        } catch (e: Exception) {
            Log.w(TAG, "Error notifying: ${e.message}")
        }
    }

    /**
     * Forwards ExoPlayer's isPlaying changes for the current player only.
     */
    private fun notifyIsPlaying(isPlaying: Boolean) {
        try {
            channel?.invokeMethod("onPlayerEvent", mapOf(
                "event" to "isPlaying",
                "data" to isPlaying
            ))
        } catch (e: Exception) {
            Log.w(TAG, "Error notifying: ${e.message}")
        }
    }

    /**
     * Sent for a failing player at any index, preloaded ones included, and uses "Unknown error"
     * when the exception has no message.
     */
    private fun notifyError(index: Int, message: String) {
        try {
            channel?.invokeMethod("onPlayerEvent", mapOf(
                "event" to "error",
                "data" to mapOf("index" to index, "message" to message)
            ))
        } catch (e: Exception) {
            Log.w(TAG, "Error notifying: ${e.message}")
        }
    }
}
