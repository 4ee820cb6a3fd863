/*
 * Builds the "short-video-item" platform views of the short-video feed, one for each list index
 * given in the creation param "index".
 */
package com.garnodor.dmsplus

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ShortVideoItemViewFactory(
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // A missing index shows item 0, as the pool channel reads it.
        val index = ((args as? Map<*, *>)?.get("index") as? Number)?.toInt() ?: 0
        return ShortVideoItemView(context, index)
    }
}
