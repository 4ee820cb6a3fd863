/*
 * Connects the Flutter engine to the native players. On configure, it opens three method channels
 * on the same messenger and routes the pool channel to the shared ShortVideoPlayerPool. It
 * registers three platform view factories by view type string and sends every player-channel call
 * to the same factory instance that builds the player views. It also registers a native ad
 * factory. On cleanup, it releases the pool singleton and unregisters the ad factory under the
 * same id.
 */
package com.garnodor.dmsplus

import android.util.Log

import com.ryanheise.audioservice.AudioServiceActivity

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

class MainActivity: AudioServiceActivity() {
    /**
     * Assigned in configureFlutterEngine. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var multiPlayerChannel: MethodChannel
    private lateinit var poolChannel: MethodChannel
    /**
     * A MethodChannel only receives calls sent under the identical name, so these strings must
     * match the Dart side.
     */
    private val CHANNEL = "com.garnodor.dmsplus/player"
    private val MULTI_PLAYER_CHANNEL = "com.garnodor.dmsplus/multi_player"
    private val POOL_CHANNEL = "com.garnodor.dmsplus/short_video_pool"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        Log.d("MainActivity", "Configuring Flutter engine with custom video player")
        
        // Set up method channels
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        multiPlayerChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, MULTI_PLAYER_CHANNEL)
        // poolChannel must be assigned before setupPoolMethodChannel runs, because both the
        // handler and pool.initialize read it.
        poolChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, POOL_CHANNEL)

        // Register ShortVideoPlayerPool method handler
        setupPoolMethodChannel()

        // Register platform view factory for custom video player
        val factory = CustomVideoPlayerFactory(channel, applicationContext)
        // The same factory object is registered for the view type and used as the channel handler,
        // so commands reach the view it created most recently.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "custom-video-player",
            factory
        )
        
        // Set up method channel handler - route all calls to factory
        channel.setMethodCallHandler { call, result ->
            factory.handleMethodCall(call, result)
        }
        
        // Register multi-player view factory
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "multi-video-player",
            MultiPlayerFactory(multiPlayerChannel)
        )

        // Register short video item view factory
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "short-video-item",
            ShortVideoItemViewFactory(flutterEngine.dartExecutor.binaryMessenger)
        )

        Log.d("MainActivity", "Custom video player, multi-player, and short-video-item registered")

        // This id must equal the one unregistered in cleanUpFlutterEngine.
        val factoryId = "adFactoryExample"
        GoogleMobileAdsPlugin.registerNativeAdFactory(
            flutterEngine,
            factoryId,
            NativeAdFactoryExample(context)
        )
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        super.cleanUpFlutterEngine(flutterEngine)

        // Release singleton pool player when Flutter engine is cleaned up
        ShortVideoPlayerPool.releaseInstance()

        val factoryId = "adFactoryExample"
        // Uses the same id as registration so the matching factory is removed.
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, factoryId)
    }

    /**
     * Set up method call handler for ShortVideoPlayerPool singleton
     * Routes all pool method calls to the shared pool instance
     */
    private fun setupPoolMethodChannel() {
        // The pool is looked up on every call rather than kept in a field.
        poolChannel.setMethodCallHandler { call, result ->
            val pool = ShortVideoPlayerPool.getInstance(applicationContext)

            when (call.method) {
                "initialize" -> {
                    // Missing urls become an empty list and a missing initialIndex becomes 0. The
                    // call reports true regardless.
                    val urls = call.argument<List<String>>("urls") ?: emptyList()
                    val initialIndex = call.argument<Int>("initialIndex") ?: 0
                    // The pool receives the channel itself, not a name.
                    pool.initialize(urls, initialIndex, poolChannel)
                    result.success(true)
                }

                "updateUrls" -> {
                    val urls = call.argument<List<String>>("urls") ?: emptyList()
                    pool.updateUrls(urls)
                    // Unlike initialize, this replies null rather than true.
                    result.success(null)
                }

                "switchTo" -> {
                    // A missing index falls back to 0, so the pool switches to the first item. The
                    // reply is whatever switchTo reports.
                    val index = call.argument<Int>("index") ?: 0
                    val autoPlay = call.argument<Boolean>("autoPlay") ?: true
                    val switched = pool.switchTo(index, autoPlay)
                    result.success(switched)
                }

                "play" -> {
                    pool.play()
                    result.success(null)
                }

                "pause" -> {
                    pool.pause()
                    result.success(null)
                }

                "seekTo" -> {
                    // Position is read as Int, defaulting to 0, unlike the player channel, which
                    // reads a Number, and widened to the Long the pool takes.
                    val position = call.argument<Int>("position") ?: 0
                    pool.seekTo(position.toLong())
                    result.success(null)
                }

                "getPosition" -> {
                    result.success(pool.getCurrentPosition())
                }

                "getDuration" -> {
                    result.success(pool.getDuration())
                }

                "isPlaying" -> {
                    result.success(pool.isPlaying())
                }

                "getBufferedPosition" -> {
                    result.success(pool.getBufferedPosition())
                }

                "isReady" -> {
                    val index = call.argument<Int>("index") ?: 0
                    // A missing index checks item 0.
                    result.success(pool.isReady(index))
                }

                "release" -> {
                    // This frees the pool's players on request. The singleton itself is dropped
                    // only through releaseInstance in cleanUpFlutterEngine.
                    pool.releaseAll()
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        }
    }
}
