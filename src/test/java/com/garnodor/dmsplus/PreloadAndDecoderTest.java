package com.garnodor.dmsplus;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import host.Device;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PreloadAndDecoderTest extends AppTestBase {

    @Test
    public void preloadWritesTheOpeningBytesIntoTheCacheThatPlayersRead() throws Exception {
        // The nanoTime query makes the URL, and so its cache key, unique to this run, so the "not
        // yet preloaded" check is not met by a cached entry from another test.
        String url = server.url("240p.m3u8?preload=" + System.nanoTime());
        assertEquals("INVALID_ARGUMENT", call(PLAYER, "preloadVideos", map("urls", List.of())).error);
        assertEquals("INVALID_ARGUMENT", call(PLAYER, "preloadVideos", null).error);
        assertEquals(false, value(PLAYER, "isVideoPreloaded", map("url", url)));

        assertEquals(true, value(PLAYER, "preloadVideos", map("urls", List.of(url))));
        waitFor("preloaded", () -> Boolean.TRUE.equals(value(PLAYER, "isVideoPreloaded", map("url", url))));
        // Counts the playlist fetches made by the preload, so the check after playback shows the
        // player read the opening bytes from the cache and did not fetch the playlist again.
        int fetched = server.requestsFor("240p.m3u8");
        assertTrue(CustomVideoPlayerView.Companion.getCache(controller.get()).getKeys().contains(url));

        Player player = playerOf(view(1, "custom-video-player", map("videoUrl", url)));
        waitFor("playing", player::isPlaying);
        assertEquals(fetched, server.requestsFor("240p.m3u8"));
        assertEquals(true, value(PLAYER, "cancelPreload", map("url", url)));
        // cancelPreload with no arguments also answers true.
        assertEquals(true, value(PLAYER, "cancelPreload", null));
    }

    @Test
    public void afterADecoderErrorNewPlayersPreferSoftwareDecodersUntilReset() throws Exception {
        Device.failHardware();
        Player failing = playerOf(view(1, "custom-video-player", map("videoUrl", server.url("240p.m3u8"))));
        waitFor("decoder error", () -> failing.getPlayerError() != null);
        // The decoder's onConfigured throws after failHardware, which surfaces as a decoder-init
        // failure rather than a generic playback error.
        assertEquals(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED, failing.getPlayerError().errorCode);
        assertEquals(PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                ((Map<?, ?>) events(PLAYER, "error").get(0)).get("errorCode"));

        // Clearing the list leaves only this second player's decoders, so index 0 is the first
        // decoder the fallback player tried.
        Device.configured.clear();
        Player fallback = playerOf(view(2, "custom-video-player", map("videoUrl", server.url("240p.m3u8"))));
        waitFor("software playing", fallback::isPlaying);
        assertEquals(Device.SOFTWARE_AVC, Device.configured.get(0));

        assertEquals(true, value(PLAYER, "resetDecoderState", null));
        engine.getPlatformViewsController().disposeAll();
        // install() clears the failure flag and the list. The exact list then shows one hardware
        // video decoder and one audio decoder, with no failed attempt in between.
        Device.install();
        Player reset = playerOf(view(3, "custom-video-player", map("videoUrl", server.url("240p.m3u8"))));
        waitFor("hardware playing", reset::isPlaying);
        assertEquals(List.of(Device.HARDWARE_AVC, Device.AAC), Device.configured);
    }
}
