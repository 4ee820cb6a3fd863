/*
 * Runs a small pool of ExoPlayer instances over a list of HLS URLs so the selected video and its
 * neighbours are already buffered when the user moves between them. initialize and switchTo set
 * the shared currentIndex and then call preparePlayersAround, which releases players outside
 * index-1..index+1, creates missing ones through createPlayer and restacks their PlayerViews in
 * containerView so only the current one is on top, unmuted and playing. Each player's listener
 * compares its own index with currentIndex at the moment an event arrives, so only the current
 * player reports buffering, ready and playing state to Flutter over the MethodChannel, while
 * errors are reported for every index. The Flutter bridge methods act on players[currentIndex] and
 * do nothing once releaseAll has reset the index to -1.
 */
package com.garnodor.dmsplus

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.FrameLayout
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
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import io.flutter.plugin.common.MethodChannel

/**
 * 🚀 MULTI-PLAYER MANAGER
 *
 * KEY ARCHITECTURE:
 * 1. Keeps 3 players alive: [index-1], [index], [index+1]
 * 2. All adjacent players pre-prepared and buffered
 * 3. Switching = toggle visibility + instant play (NO recreate, NO buffer)
 * 4. Auto-dispose when moving to far index
 */
class MultiPlayerManager(
    private val context: Context,
    private val channel: MethodChannel,
    private val containerView: FrameLayout
) {
    private val TAG = "MultiPlayerManager"

    // Player holder
    private data class PlayerHolder(
        val player: ExoPlayer,
        val playerView: PlayerView,
        val url: String
    )

    // Active players map (index → PlayerHolder)
    private val players = mutableMapOf<Int, PlayerHolder>()

    // Current index
    private var currentIndex: Int = -1

    // Video URLs
    private var videoUrls: List<String> = emptyList()

    // Bandwidth meter
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context)
        .setResetOnNetworkTypeChange(true)
        .build()

    // Max players to keep (prev, current, next)
    private val maxPlayers = 3

    /**
     * Initialize manager with URLs and start index
     * Prepares adjacent players
     */
    fun initialize(urls: List<String>, startIndex: Int) {
        Log.d(TAG, "========== INITIALIZE ==========")
        Log.d(TAG, "Initializing with ${urls.size} videos, start index: $startIndex")
        // The list is stored before anything else because releaseAll, preparePlayersAround and
        // createPlayer all read videoUrls for bounds and URLs.
        videoUrls = urls
        currentIndex = startIndex
        Log.d(TAG, "currentIndex set to: $currentIndex")

        // Destroy any existing players cleanly before setting new index
        releaseAll()

        // Restore currentIndex after releaseAll resets it to -1
        currentIndex = startIndex
        Log.d(TAG, "currentIndex after releaseAll: $currentIndex")

        // Create players for current and adjacent indexes
        preparePlayersAround(startIndex, autoPlayCurrent = true)
        // preparePlayersAround has already created the start player with autoPlayCurrent true, so
        // it begins playing once it reaches READY. For example, with 5 URLs and startIndex 2,
        // players 1, 2 and 3 exist here, and only 2 is unmuted.
        Log.d(TAG, "========== INITIALIZE COMPLETE ==========")
        Log.d(TAG, "Players created: ${players.keys}")
        Log.d(TAG, "Current index: $currentIndex")
    }

    /**
     * Switch to different index (INSTANT!)
     * - force=false: toggle visibility, instant play
     * - force=true: retry the player at index without switching (same index tap)
     */
    fun switchTo(index: Int, force: Boolean = false): Boolean {
        // An out-of-range index changes nothing and returns false. This includes any index when
        // videoUrls is empty.
        if (index < 0 || index >= videoUrls.size) {
            Log.w(TAG, "Invalid index: $index")
            return false
        }

        // A repeated tap without force is treated as success and leaves playback untouched.
        if (index == currentIndex && !force) {
            Log.d(TAG, "Already at index $index")
            return true
        }

        Log.d(TAG, "Switching from $currentIndex to $index (force=$force)")

        // SAME INDEX TAP (force=true): retry the player in-place without recreating or switching
        if (force && index == currentIndex) {
            // Reaching here means force is true on the current index. The existing holder is
            // reused, so its view keeps its place in the stack.
            Log.d(TAG, "🔄 Force reload: retrying player at index $index")

            // Pause current player
            players[currentIndex]?.player?.playWhenReady = false

            // Just retry the player - no destroy/recreate
            retryPlayer(index)
            return true
        }

        // INSTANT SWITCH (normal tap to different index)
        // 1. Pause current player (no dispose)
        players[currentIndex]?.let { holder ->
            holder.player.playWhenReady = false
            // The old player keeps its buffer and stays in the map. It is only released later if
            // it falls outside the new neighbour window.
            holder.player.volume = 0f
        }

        // 2. Update index
        currentIndex = index

        // 3. Check if new index player exists
        val holder = players[index]
        // currentIndex is already updated, so any READY event from this player from now on takes
        // the current-player path in its listener.
        if (holder != null) {
            // ✅ Pre-prepared player exists! INSTANT SWITCH
            Log.d(TAG, "✅ Instant switch to pre-prepared player at index $index")
            // The neighbour may have played or looped earlier, so the switch always restarts it
            // from position 0 rather than resuming.
            holder.player.seekTo(0)
            holder.player.playWhenReady = true
            holder.player.volume = 1f

            // Make visible
            holder.playerView.visibility = View.VISIBLE
            holder.playerView.bringToFront()

            // videoChanged is sent only on this pre-prepared path. The createPlayer branch below
            // reports readiness later through notifyPlayerReady instead.
            notifyVideoChanged(index)
        } else {
            // ⚠️ Player not prepared, create now (will have delay)
            Log.w(TAG, "⚠️ Player not prepared for index $index, creating now")
            // currentIndex was set above, so the new player is created unmuted. Because autoPlay
            // is true, it starts on its first READY. preparePlayersAround then finds it already in
            // the map and does not create it again.
            createPlayer(index, autoPlay = true)
        }

        // 4. Prepare adjacent players in background
        preparePlayersAround(index, autoPlayCurrent = false)

        // Returns true even if createPlayer failed. That failure reaches Flutter only through
        // notifyError.
        return true
    }

    /**
     * Prepare players for index-1, index, index+1
     * Dispose unwanted players
     */
    private fun preparePlayersAround(index: Int, autoPlayCurrent: Boolean) {
        // The wanted set holds at most three indexes, clipped at both ends. Index 5 of 10 gives
        // {4,5,6}, index 0 gives {0,1}, and a one-item list gives {0}.
        val wantedIndexes = mutableSetOf<Int>()
        wantedIndexes.add(index) // Current

        // Previous (for prefetch)
        if (index > 0) wantedIndexes.add(index - 1)

        // Next (for prefetch)
        if (index < videoUrls.size - 1) wantedIndexes.add(index + 1)

        // Dispose players not in wanted set
        val toRemove = players.keys.filter { it !in wantedIndexes }
        // Releasing runs before creating, so no more than three players are alive at the end of
        // this method. For example, a jump from 2 to 7 releases 1, 2 and 3, then builds 6, 7 and
        // 8.
        toRemove.forEach { releasePlayer(it) }

        // Create current player if not exists
        if (index !in players) {
            // From switchTo the current player already exists, so autoPlayCurrent matters only on
            // the initialize path or when earlier creation failed.
            createPlayer(index, autoPlayCurrent)
        }

        // Create adjacent players if not exists (SILENT)
        wantedIndexes.filter { it != index }.forEach { i ->
            if (i !in players) {
                // createPlayer reads currentIndex, so these neighbours are built muted and are
                // never set to play on READY.
                createPlayer(i, autoPlay = false) // NEVER autoplay adjacent
            }
        }

        // Update players: current in front with sound, others visible behind, muted and paused
        players.forEach { (i, holder) ->
            if (i == currentIndex) {
                Log.d(TAG, "Setting player $i as VISIBLE (front) with volume 1f")
                holder.playerView.visibility = View.VISIBLE
                // All views fill the container and a FrameLayout draws its last child on top.
                // Neighbours are added after the current view, so without this call a neighbour
                // would cover it.
                holder.playerView.bringToFront() // Bring current to front
                holder.player.volume = 1f
                if (autoPlayCurrent) {
                    // When autoPlayCurrent is false, the current player's playWhenReady is left as
                    // switchTo or createPlayer set it.
                    holder.player.playWhenReady = true
                }
            } else {
                Log.d(TAG, "Setting player $i as VISIBLE (back) with volume 0f, paused")
                // Neighbours stay visible underneath so their rendered first frame is already on
                // screen when they are brought forward.
                holder.playerView.visibility = View.VISIBLE // Keep visible but behind
                holder.player.volume = 0f
                // This also pauses a player that was current before the switch, in case it is
                // still in the window.
                holder.player.playWhenReady = false // Pause adjacent players
            }
        }

        // Ensure current player is always on top (only if it exists)
        players[currentIndex]?.playerView?.bringToFront()
    }

    /**
     * Create new player for URL at index
     */
    private fun createPlayer(index: Int, autoPlay: Boolean) {
        // Out-of-range indexes return silently with no holder and no error event.
        if (index < 0 || index >= videoUrls.size) return

        val url = videoUrls[index]
        // The URL is fixed at creation time. Later updateUrls calls do not change a player that
        // already exists.
        Log.d(TAG, "Creating player for index $index: $url")

        // Any exception while building skips storing the holder, so a later preparePlayersAround
        // or switchTo will try to create the player again.
        try {
            // Track selector
            val trackSelector = DefaultTrackSelector(context, AdaptiveTrackSelection.Factory())
            // Adaptation may switch between video MIME types and across non-seamless renditions.
            // The load control built next keeps a 2000–8000 ms buffer, starts playback after 800
            // ms buffered, and after a rebuffer resumes at 1500 ms, giving time priority over
            // byte-size limits.
            trackSelector.setParameters(
                trackSelector.buildUponParameters()
                    .setAllowVideoMixedMimeTypeAdaptiveness(true)
                    .setAllowVideoNonSeamlessAdaptiveness(true)
                    .build()
            )

            // Load control
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(2000, 8000, 800, 1500)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

            // Decoder-aware renderers factory
            val renderersFactory = SoftwareRenderersFactory(context)

            // Build player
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
                    true
                )
                .build()

            // REPEAT_MODE_ALL with a single media source loops the video, so STATE_ENDED is not
            // normally reached.
            player.repeatMode = Player.REPEAT_MODE_ALL

            // Determine if this is the current player index
            val isCurrentIndex = (index == currentIndex)

            // Set volume immediately based on index
            player.volume = if (isCurrentIndex) 1f else 0f

            // 🔥 KEY: Don't set playWhenReady yet - we'll do that once the player is READY
            player.playWhenReady = false

            // Volume is chosen once from currentIndex at creation. playWhenReady stays false so
            // the player only buffers until its listener decides on READY.
            Log.d(TAG, "Player $index config: isCurrent=$isCurrentIndex, volume=${player.volume}, playWhenReady=false (will play after first frame)")

            // Track if first frame has been rendered
            var firstFrameRendered = false

            // Add listeners
            player.addListener(object : Player.Listener {
                // The listener captures index, autoPlay and player from this call but reads
                // currentIndex live, so the same player behaves differently once it becomes
                // current or stops being current.
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_IDLE -> {
                            Log.d(TAG, "Player $index IDLE")
                        }
                        Player.STATE_BUFFERING -> {
                            Log.d(TAG, "Player $index BUFFERING")
                            // Buffering by neighbours is never reported, so Flutter sees state
                            // only for the visible video.
                            if (index == currentIndex) {
                                notifyBuffering(true)
                            }
                        }
                        Player.STATE_READY -> {
                            Log.d(TAG, "Player $index READY, currentIndex=$currentIndex, firstFrameRendered=$firstFrameRendered")

                            // Adjacent player: seek to 0 once so its first frame gets rendered
                            if (!firstFrameRendered && index != currentIndex) {
                                firstFrameRendered = true
                                player.seekTo(0)
                                Log.d(TAG, "Player $index: seekTo(0) to render first frame (adjacent)")
                            }

                            // Ensure current player is always visible with volume when READY (attach time)
                            if (index == currentIndex) {
                                // The holder is looked up in the map rather than taken from the
                                // locals, so a player already released and removed is skipped
                                // here.
                                players[index]?.let { holder ->
                                    holder.player.volume = 1f
                                    holder.playerView.visibility = View.VISIBLE
                                    holder.playerView.bringToFront()
                                    Log.d(TAG, "Player $index: ensured visible with volume 1f after READY")
                                    // autoPlay comes from creation. A neighbour promoted by
                                    // switchTo has autoPlay false, but switchTo has already set
                                    // its playWhenReady to true.
                                    if (autoPlay) {
                                        holder.player.playWhenReady = true
                                        Log.d(TAG, "Player $index: autoPlay enabled after first frame")
                                    }
                                }
                                // This fires on every READY of the current player, including those
                                // after seeks and rebuffers, not only the first.
                                notifyPlayerReady(index)
                            }
                        }
                        Player.STATE_ENDED -> {
                            Log.d(TAG, "Player $index ENDED")
                        }
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    Log.d(TAG, "Player $index isPlaying=$isPlaying, currentIndex=$currentIndex")
                    // A neighbour starting or stopping never changes the playing state Flutter
                    // sees.
                    if (index == currentIndex) {
                        notifyIsPlaying(isPlaying)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Player $index error: ${error.message}")

                    // Check for decoder and audio track errors and mark hardware decoder as failed
                    when (error.errorCode) {
                        PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
                        PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED,
                        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
                        PlaybackException.ERROR_CODE_DECODING_FAILED,
                        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES -> {
                            Log.w(TAG, "Decoder error detected - marking hardware decoder as failed")
                            SoftwareRenderersFactory.markHardwareDecoderFailed()
                        }
                        else -> {
                            Log.d(TAG, "Non-decoder error (likely network) - NOT switching to software decoder")
                        }
                    }

                    // Errors are sent for neighbours too, and the event carries the index so
                    // Flutter can tell which one failed.
                    notifyError(index, error.message ?: "Unknown error")
                }
            })

            // Create PlayerView - ALWAYS visible, hidden BELOW via z-order
            val playerView = PlayerView(context).apply {
                // Every view fills the container, so only z-order decides which video is seen.
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                // There are no built-in controls. Playback is driven through the bridge methods
                // below.
                useController = false
                // ZOOM fills the container and crops whatever does not match its aspect ratio.
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                this.player = player
                visibility = View.VISIBLE
            }

            // addView places the new view on top of the stack, which is why the current view is
            // brought to the front afterwards.
            containerView.addView(playerView)

            // Set media source
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("DMSPlus-Android/1.0")

            // Segments pass through the shared cache in front of HTTP, which has 15 s connect and
            // read timeouts. FLAG_IGNORE_CACHE_ON_ERROR stops using the cache for a request after
            // a cache error.
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(CustomVideoPlayerView.getCache(context))
                .setUpstreamDataSourceFactory(httpDataSourceFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

            // DefaultDataSource sends http and https URIs to the cache factory and handles local
            // schemes such as file or asset itself.
            val dataSourceFactory = DefaultDataSource.Factory(context, cacheDataSourceFactory)

            // Chunkless preparation lets HLS build its tracks from the playlist without first
            // downloading a media segment when the playlist describes them.
            val mediaSource = HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true) // ⚡ FASTER FIRST FRAME: chunkless preparation
                .createMediaSource(MediaItem.fromUri(Uri.parse(url)))

            player.setMediaSource(mediaSource)
            // prepare starts loading at once. Because playWhenReady is false, this only fills the
            // buffer until the listener or a switch starts playback.
            player.prepare()

            // Store holder
            players[index] = PlayerHolder(player, playerView, url)
            // The holder is stored only after prepare succeeds. The map therefore never holds a
            // player whose setup threw.
            Log.d(TAG, "Player $index created and preparing")

        } catch (e: Exception) {
            Log.e(TAG, "Error creating player for index $index", e)
            // The same error event used for playback errors reports creation failures, carrying
            // the index.
            notifyError(index, e.message ?: "Failed to create player")
        }
    }

    /**
     * Release player at index
     */
    private fun releasePlayer(index: Int) {
        // Stop and release free the decoder and network resources before the view is detached. An
        // absent index makes the whole method a no-op.
        players[index]?.let { holder ->
            Log.d(TAG, "Releasing player at index $index")
            holder.player.stop()
            holder.player.release()
            containerView.removeView(holder.playerView)
        }
        players.remove(index)
    }

    /**
     * Retry player without recreating - just restart playback
     * Used when tapping the same index
     */
    private fun retryPlayer(index: Int) {
        // When there is nothing to retry, a fresh autoplaying player is built instead. It follows
        // createPlayer's rule of playing only on READY.
        val holder = players[index] ?: run {
            Log.w(TAG, "No player at index $index to retry, creating new one")
            createPlayer(index, autoPlay = true)
            return
        }

        // An index that no longer fits the current URL list returns without doing anything.
        val url = videoUrls.getOrNull(index) ?: return

        Log.d(TAG, "Retrying player at index $index without recreation")

        // The media source is rebuilt with the same HTTP, cache and chunkless settings as
        // createPlayer, so a retry loads exactly as the first attempt did.
        try {
            // Rebuild media source to retry from error
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("DMSPlus-Android/1.0")

            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(CustomVideoPlayerView.getCache(context))
                .setUpstreamDataSourceFactory(httpDataSourceFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

            val dataSourceFactory = DefaultDataSource.Factory(context, cacheDataSourceFactory)

            val mediaSource = HlsMediaSource.Factory(dataSourceFactory)
                .setAllowChunklessPreparation(true)
                .createMediaSource(MediaItem.fromUri(Uri.parse(url)))

            // Make sure player view is visible
            holder.playerView.visibility = View.VISIBLE

            // Set volume for current player
            holder.player.volume = 1f

            // Replace media source to retry
            holder.player.setMediaSource(mediaSource)
            // setMediaSource replaces the item and resets the position to its default, so together
            // with prepare the retry starts the video from the beginning.
            holder.player.prepare()
            // Unlike a new player, a retried player is told to play at once rather than waiting
            // for the listener's READY handling.
            holder.player.playWhenReady = true

            Log.d(TAG, "Player $index retry initiated - media source refreshed")
        } catch (e: Exception) {
            // If rebuilding throws, the holder is discarded and a brand-new player takes its
            // place.
            Log.e(TAG, "Error retrying player $index, falling back to recreate", e)
            releasePlayer(index)
            createPlayer(index, autoPlay = true)
        }
    }

    /**
     * Methods for Flutter bridge
     */
    fun play() {
        // Every bridge method targets players[currentIndex] only. With no player there, commands
        // do nothing and queries return 0 or false.
        players[currentIndex]?.player?.setPlayWhenReady(true)
    }
    fun pause() {
        players[currentIndex]?.player?.setPlayWhenReady(false)
    }
    fun seekTo(position: Long) {
        players[currentIndex]?.player?.seekTo(position)
    }
    fun getCurrentPosition(): Long = players[currentIndex]?.player?.currentPosition ?: 0L
    /**
     * While the duration is unknown, ExoPlayer reports a negative sentinel, and the takeIf turns
     * that into 0.
     */
    fun getDuration(): Long = players[currentIndex]?.player?.duration?.takeIf { it > 0 } ?: 0L
    fun getBufferedPosition(): Long = players[currentIndex]?.player?.bufferedPosition ?: 0L
    fun isPlaying(): Boolean = players[currentIndex]?.player?.isPlaying ?: false
    /**
     * A volume set here lasts only until the next switch or READY, which both set the current
     * player back to 1f.
     */
    fun setVolume(volume: Float) {
        players[currentIndex]?.player?.volume = volume
    }

    /**
     * Update URLs (e.g., after refresh)
     */
    fun updateUrls(newUrls: List<String>) {
        // Existing players keep their old URLs. Only later bounds checks and newly created players
        // use the new list.
        Log.d(TAG, "Updating URLs: ${videoUrls.size} → ${newUrls.size}")
        videoUrls = newUrls
    }

    /**
     * Release all players
     */
    fun releaseAll() {
        // Keys are copied to a list first because releasePlayer removes entries from the map being
        // iterated.
        Log.d(TAG, "Releasing all players")
        players.keys.toList().forEach { releasePlayer(it) }
        players.clear()
        // With currentIndex at -1, listeners of any remaining player no longer match, and bridge
        // calls become no-ops.
        currentIndex = -1
    }

    /**
     * Notify Flutter events
     */
    private fun notifyVideoChanged(index: Int) {
        // Every notifier catches exceptions from the channel call and only logs them, so a failed
        // send never breaks playback.
        try {
            channel.invokeMethod("onPlayerEvent", mapOf(
                "event" to "videoChanged",
                "data" to mapOf(
                    "index" to index,
                    "url" to videoUrls.getOrNull(index)
                )
            ))
        } catch (e: Exception) {
            Log.w(TAG, "Error notifying Flutter: ${e.message}")
        }
    }

    /**
     * The payload is just the index, not a map.
     */
    private fun notifyPlayerReady(index: Int) {
        try {
            channel.invokeMethod("onPlayerEvent", mapOf(
                "event" to "ready",
                "data" to index
            ))
        } catch (e: Exception) {
            Log.w(TAG, "Error notifying Flutter: ${e.message}")
        }
    }

    /**
     * Sent under the "state" event, with the string "buffering" or "ready".
     */
    private fun notifyBuffering(isBuffering: Boolean) {
        try {
            channel.invokeMethod("onPlayerEvent", mapOf(
                "event" to "state",
                "data" to if (isBuffering) "buffering" else "ready"
            ))
        } catch (e: Exception) {
            Log.w(TAG, "Error notifying Flutter: ${e.message}")
        }
    }

    /**
     * Carries the boolean as reported by the current player's onIsPlayingChanged.
     */
    private fun notifyIsPlaying(isPlaying: Boolean) {
        try {
            channel.invokeMethod("onPlayerEvent", mapOf(
                "event" to "isPlaying",
                "data" to isPlaying
            ))
        } catch (e: Exception) {
            Log.w(TAG, "Error notifying Flutter: ${e.message}")
        }
    }

    /**
     * The payload pairs the failing index with the message so Flutter can attribute errors from
     * neighbour players.
     */
    private fun notifyError(index: Int, message: String) {
        try {
            channel.invokeMethod("onPlayerEvent", mapOf(
                "event" to "error",
                "data" to mapOf("index" to index, "message" to message)
            ))
        } catch (e: Exception) {
            Log.w(TAG, "Error notifying Flutter: ${e.message}")
        }
    }
}
