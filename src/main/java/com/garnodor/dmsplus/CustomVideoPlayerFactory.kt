/*
 * Builds the native video player view that Flutter embeds, and answers every call on the player
 * method channel. create() reads the creation params, makes a CustomVideoPlayerView and records it
 * as the single current view. If an earlier view existed, its position and play state are carried
 * into the new one and then cleared. handleMethodCall first serves the preload and decoder calls,
 * which need no view, then forwards all other calls to the current view. It turns missing
 * arguments into INVALID_ARGUMENT results and thrown exceptions into ERROR results.
 */
package com.garnodor.dmsplus

import android.content.Context
import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Factory for creating custom video player platform views
 */
class CustomVideoPlayerFactory(
    private val channel: MethodChannel,
    private val applicationContext: Context
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    
    private val TAG = "CustomVideoPlayerFactory"
    /**
     * Only the most recently created view is kept here. Every player command goes to it, so after
     * a second create() the earlier view can no longer be reached from the channel.
     */
    private var currentPlayerView: CustomVideoPlayerView? = null
    /**
     * Position in milliseconds, copied from the outgoing view inside create() and reset to 0
     * before create() returns. It therefore carries state across exactly one replacement.
     */
    private var savedPosition: Long = 0
    private var savedIsPlaying: Boolean = false
    /**
     * Stays null until a preloadVideos call runs getPreloader. Before that, cancelPreload does
     * nothing and isVideoPreloaded reports false.
     */
    private var preloader: VideoPreloader? = null
    
    /**
     * Creates the preloader lazily from VideoPreloader.getInstance and caches it, so later calls
     * reuse the same object. The !! relies on the assignment just above.
     */
    private fun getPreloader(context: Context): VideoPreloader {
        if (preloader == null) {
            preloader = VideoPreloader.getInstance(context)
        }
        return preloader!!
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // If args is not a Map, params becomes null, every lookup below yields null, and the
        // videoUrl check then throws.
        val params = args as? Map<*, *>
        // videoUrl must be a String. If it is missing or has another type, an
        // IllegalArgumentException is thrown and no view is built.
        val videoUrl = params?.get("videoUrl") as? String 
            ?: run {
                Log.e(TAG, "videoUrl is required but was not provided")
                throw IllegalArgumentException("videoUrl is required in creationParams")
            }
        
        // Save current player state before replacing it
        currentPlayerView?.let { player ->
            savedPosition = player.getCurrentPosition()
            // This state must be read before currentPlayerView is overwritten further down, or the
            // old view's position would be lost.
            savedIsPlaying = player.isPlaying()
            Log.d(TAG, "Saving player state - position: $savedPosition ms, isPlaying: $savedIsPlaying")
        }
        
        val subtitleUrl = params?.get("subtitleUrl") as? String
        val subtitleLanguage = params?.get("subtitleLanguage") as? String
        // Accepts any numeric type Dart sends (Integer or Long) and converts it to milliseconds as
        // a Long. If absent, it is 0.
        val startPosition = (params?.get("startPosition") as? Number)?.toLong() ?: 0L
        // Autoplay is on unless the caller passes false.
        val autoPlay = params?.get("autoPlay") as? Boolean ?: true
        
        Log.d(TAG, "Creating player with startPosition: $startPosition ms, autoPlay: $autoPlay")
        
        val playerView = CustomVideoPlayerView(context, channel, videoUrl, subtitleUrl, subtitleLanguage)
        currentPlayerView = playerView
        
        // Restore position and play state
        val positionToRestore = if (savedPosition > 0) savedPosition else startPosition
        // A saved position wins over startPosition. Example: the old view was at 42000 ms and
        // startPosition is 10000, so the new view seeks to 42000 with the old isPlaying. With no
        // old view it seeks to 10000 with autoPlay. When both are 0, restoreState is not called,
        // so autoPlay is not applied here and the view's own default stands.
        if (positionToRestore > 0L) {
            Log.d(TAG, "Restoring player state - seeking to: $positionToRestore ms")
            playerView.restoreState(positionToRestore, if (savedPosition > 0) savedIsPlaying else autoPlay)
        }
        
        // Reset saved state
        savedPosition = 0
        // Clearing the saved values means they are used once. The next create() re-reads them from
        // whatever view is current at that time.
        savedIsPlaying = false
        
        return playerView
    }

    /**
     * Handle method calls from Flutter
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Handle global methods first (don't need player view)
        when (call.method) {
            "cancelPreload" -> {
                // A null url cancels every pending preload. Either way the call reports success,
                // even when no preloader exists yet.
                val url = call.argument<String>("url")
                if (url != null) {
                    preloader?.cancelPreload(url)
                } else {
                    preloader?.cancelAll()
                }
                result.success(true)
                return
            }
            "isVideoPreloaded" -> {
                val url = call.argument<String>("url")
                if (url != null) {
                    // Reports false when the preloader has not been created yet.
                    val preloaded = preloader?.isPreloaded(url) ?: false
                    result.success(preloaded)
                } else {
                    result.error("INVALID_ARGUMENT", "url is required", null)
                }
                return
            }
            "preloadVideos" -> {
                val urlList = call.argument<List<String>>("urls")
                // An empty list is rejected just like a missing one.
                if (urlList != null && urlList.isNotEmpty()) {
                    Log.d(TAG, "Preloading ${urlList.size} videos")
                    // This is the only path that creates the preloader, so the other preload calls
                    // depend on it having run first.
                    val preloader = getPreloader(applicationContext)
                    preloader.preloadMultiple(urlList)
                    result.success(true)
                } else {
                    result.error("INVALID_ARGUMENT", "urls list is required", null)
                }
                return
            }
            "resetDecoderState" -> {
                Log.d(TAG, "Resetting hardware decoder state globally")
                // Static call on the renderer factory, so it works with no player view at all.
                SoftwareRenderersFactory.resetHardwareDecoderState()
                result.success(true)
                return
            }
        }
        
        // Copied into a local so it stays fixed and non-null for the rest of this call, even if
        // create() replaces the field meanwhile.
        val playerView = currentPlayerView
        if (playerView == null) {
            // Some methods like setNavigationButtons and setVideoTitle can be called
            // before player is initialized or without video loaded - just ignore them
            if (call.method == "setVideoTitle" || call.method == "setNavigationButtons") {
                Log.d(TAG, "Method ${call.method} called but handled by Flutter overlay, ignoring")
                result.success(true)
                return
            }
            Log.e(TAG, "No player view available for method: ${call.method}")
            result.error("NO_PLAYER", "Player not initialized", null)
            return
        }
        
        // Only this dispatch to the view is wrapped. Exceptions from the global calls above are
        // not turned into ERROR results.
        try {
            when (call.method) {
                "prepareVideo" -> {
                    val videoUrl = call.argument<String>("videoUrl")
                    if (videoUrl != null) {
                        Log.d(TAG, "Prepare video command received: $videoUrl")
                        playerView.prepareVideo(videoUrl)
                        result.success(true)
                    } else {
                        result.error("INVALID_ARGUMENT", "videoUrl is required", null)
                    }
                }
                "play" -> {
                    Log.d(TAG, "Play command received")
                    playerView.play()
                    result.success(true)
                }
                "pause" -> {
                    Log.d(TAG, "Pause command received")
                    playerView.pause()
                    result.success(true)
                }
                "seekTo" -> {
                    // Reading the argument as Number accepts a Dart int whether it arrives as
                    // Integer or Long.
                    val positionLong = call.argument<Number>("position")?.toLong()
                    if (positionLong != null) {
                        Log.d(TAG, "Seek command received: $positionLong ms")
                        playerView.seekTo(positionLong)
                        result.success(true)
                    } else {
                        result.error("INVALID_ARGUMENT", "Position is required", null)
                    }
                }
                "getPosition" -> {
                    result.success(playerView.getCurrentPosition())
                }
                "getDuration" -> {
                    result.success(playerView.getDuration())
                }
                "isPlaying" -> {
                    result.success(playerView.isPlaying())
                }
                "setVolume" -> {
                    // The value is converted to Float and passed on without range checking here.
                    val volume = call.argument<Number>("volume")?.toFloat()
                    if (volume != null) {
                        Log.d(TAG, "Set volume command received: $volume")
                        playerView.setVolume(volume)
                        result.success(true)
                    } else {
                        result.error("INVALID_ARGUMENT", "Volume is required", null)
                    }
                }
                "setPlaybackSpeed" -> {
                    val speed = call.argument<Number>("speed")?.toFloat()
                    if (speed != null) {
                        Log.d(TAG, "Set playback speed command received: ${speed}x")
                        playerView.setPlaybackSpeed(speed)
                        result.success(true)
                    } else {
                        result.error("INVALID_ARGUMENT", "speed is required", null)
                    }
                }
                "getPlaybackSpeed" -> {
                    // Widened to Double before being returned to Dart.
                    result.success(playerView.getPlaybackSpeed().toDouble())
                }
                "setQuality" -> {
                    val quality = call.argument<String>("quality")
                    if (quality != null) {
                        Log.d(TAG, "Set quality command received: $quality")
                        playerView.setQuality(quality)
                        result.success(true)
                    } else {
                        result.error("INVALID_ARGUMENT", "quality is required", null)
                    }
                }
                "getCurrentQuality" -> {
                    Log.d(TAG, "Get current quality command received")
                    result.success(playerView.getCurrentQuality())
                }
                "getAvailableQualities" -> {
                    Log.d(TAG, "Get available qualities command received")
                    result.success(playerView.getAvailableQualities())
                }
                "setSubtitle" -> {
                    // Both url and language may be null and are passed through unchecked.
                    val url = call.argument<String>("url")
                    val language = call.argument<String>("language")
                    Log.d(TAG, "Set subtitle command received: $url")
                    playerView.setSubtitle(url, language)
                    result.success(true)
                }
                "setSubtitleTrack" -> {
                    // If enabled is omitted, subtitles are turned on.
                    val enabled = call.argument<Boolean>("enabled") ?: true
                    Log.d(TAG, "Set subtitle track enabled: $enabled")
                    playerView.setSubtitleTrack(enabled)
                    result.success(true)
                }
                "changeVideo" -> {
                    val videoUrl = call.argument<String>("videoUrl")
                    val autoPlay = call.argument<Boolean>("autoPlay") ?: true
                    if (videoUrl != null) {
                        Log.d(TAG, "Change video command received: $videoUrl, autoPlay: $autoPlay")
                        playerView.changeVideo(videoUrl, autoPlay)
                        result.success(true)
                    } else {
                        result.error("INVALID_ARGUMENT", "videoUrl is required", null)
                    }
                }
                "getBufferedPosition" -> {
                    result.success(playerView.getBufferedPosition())
                }
                "getBufferedPercentage" -> {
                    result.success(playerView.getBufferedPercentage())
                }
                "getEstimatedBandwidth" -> {
                    result.success(playerView.getEstimatedBandwidth())
                }
                "setVideoTitle" -> {
                    // With a view present, a missing title is an error. Without a view, the same
                    // call is accepted and ignored.
                    val title = call.argument<String>("title")
                    if (title != null) {
                        Log.d(TAG, "Set video title: $title")
                        playerView.setVideoTitle(title)
                        result.success(true)
                    } else {
                        result.error("INVALID_ARGUMENT", "title is required", null)
                    }
                }
                "setFullscreen" -> {
                    val isFullscreen = call.argument<Boolean>("isFullscreen")
                    if (isFullscreen != null) {
                        Log.d(TAG, "Set fullscreen command received: $isFullscreen")
                        playerView.setFullscreen(isFullscreen)
                        result.success(true)
                    } else {
                        result.error("INVALID_ARGUMENT", "isFullscreen is required", null)
                    }
                }
                "toggleFullscreen" -> {
                    Log.d(TAG, "Toggle fullscreen command received")
                    playerView.toggleFullscreen()
                    result.success(true)
                }
                "setNavigationButtons" -> {
                    // A missing flag counts as false, so the button is treated as absent.
                    val hasPrevious = call.argument<Boolean>("hasPrevious") ?: false
                    val hasNext = call.argument<Boolean>("hasNext") ?: false
                    Log.d(TAG, "Set navigation buttons - prev: $hasPrevious, next: $hasNext")
                    playerView.setNavigationButtons(hasPrevious, hasNext)
                    result.success(true)
                }
                else -> {
                    Log.w(TAG, "Unknown method: ${call.method}")
                    // Names not listed here get notImplemented, which Dart sees as a
                    // MissingPluginException.
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling method ${call.method}", e)
            // Exceptions without a message are reported as "Unknown error".
            result.error("ERROR", e.message ?: "Unknown error", null)
        }
    }
}
