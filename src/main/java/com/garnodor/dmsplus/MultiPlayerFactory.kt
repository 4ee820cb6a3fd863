/*
 * Builds the "multi-video-player" platform view: a container in which a MultiPlayerManager stacks
 * its players. It also answers the multi_player channel, sending each call to the manager of the
 * view created most recently, as the player channel does.
 */
package com.garnodor.dmsplus

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Acts both as the view factory and as the channel handler; the two roles meet in currentManager,
 * which create writes and handleMethodCall reads.
 */
class MultiPlayerFactory(
    private val channel: MethodChannel
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    private val TAG = "MultiPlayerFactory"
    /**
     * Set by each create and not cleared on dispose, so after a release the channel still reaches
     * that same manager.
     */
    private var currentManager: MultiPlayerManager? = null

    init {
        // Registered in init, so the channel answers from the moment the factory exists; until the
        // first view, every call gets NO_PLAYER.
        channel.setMethodCallHandler { call, result -> handleMethodCall(call, result) }
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val container = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // Each view gets its own container and manager, and the manager adds its players to that
        // container.
        val manager = MultiPlayerManager(context, channel, container)
        // A newer view takes over the channel; an older view's manager stays as it is until that
        // view is disposed.
        currentManager = manager
        return object : PlatformView {
            override fun getView(): View = container

            override fun dispose() {
                // Releases this view's manager even if the channel now targets a newer view.
                manager.releaseAll()
            }
        }
    }

    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val manager = currentManager
        // Unknown methods fail with NO_PLAYER too, because this check comes before the method
        // switch.
        if (manager == null) {
            Log.e(TAG, "No multi-player view available for method: ${call.method}")
            result.error("NO_PLAYER", "Player not initialized", null)
            return
        }

        when (call.method) {
            "initialize" -> {
                // The elvis return sends the error and leaves the handler in one step, so the
                // manager is not touched; startIndex defaults to 0.
                val urls = call.argument<List<String>>("urls")
                    ?: return result.error("INVALID_ARGUMENT", "urls is required", null)
                manager.initialize(urls, call.argument<Int>("startIndex") ?: 0)
                result.success(true)
            }
            "switchTo" -> {
                val index = call.argument<Int>("index")
                    ?: return result.error("INVALID_ARGUMENT", "index is required", null)
                // Replies with the manager's Boolean, for example false for index 9 of four URLs;
                // force defaults to false.
                result.success(manager.switchTo(index, call.argument<Boolean>("force") ?: false))
            }
            "play" -> {
                manager.play()
                result.success(null)
            }
            "pause" -> {
                manager.pause()
                result.success(null)
            }
            "seekTo" -> {
                // Read as Number because the codec delivers small Dart ints as Integer and large
                // ones as Long; toLong covers both, so 1200 arrives as Integer and becomes 1200L.
                val position = call.argument<Number>("position")?.toLong()
                    ?: return result.error("INVALID_ARGUMENT", "position is required", null)
                manager.seekTo(position)
                result.success(null)
            }
            "getPosition" -> result.success(manager.getCurrentPosition())
            "getDuration" -> result.success(manager.getDuration())
            "getBufferedPosition" -> result.success(manager.getBufferedPosition())
            "isPlaying" -> result.success(manager.isPlaying())
            "setVolume" -> {
                // A Dart double arrives as Double, and 0.5 becomes 0.5f.
                val volume = call.argument<Number>("volume")?.toFloat()
                    ?: return result.error("INVALID_ARGUMENT", "volume is required", null)
                manager.setVolume(volume)
                result.success(null)
            }
            "updateUrls" -> {
                val urls = call.argument<List<String>>("urls")
                    ?: return result.error("INVALID_ARGUMENT", "urls is required", null)
                manager.updateUrls(urls)
                result.success(null)
            }
            "release" -> {
                // Releases the manager but keeps it as currentManager; the container is left with
                // no children.
                manager.releaseAll()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
