/*
 * Shows the ShortVideoPlayerPool's player for one index. The view registers itself with the pool,
 * which hands it the player at once or as soon as it builds it, and takes it back on release.
 */
package com.garnodor.dmsplus

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

import io.flutter.plugin.platform.PlatformView

class ShortVideoItemView(
    private val context: Context,
    private val index: Int
) : PlatformView {

    private val playerView = PlayerView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        useController = false
    }

    init {
        ShortVideoPlayerPool.getInstance(context).registerView(index, this)
    }

    fun setPlayer(player: ExoPlayer?) {
        playerView.player = player
    }

    override fun getView(): View = playerView

    override fun dispose() {
        ShortVideoPlayerPool.getInstance(context).unregisterView(index)
        playerView.player = null
    }
}
