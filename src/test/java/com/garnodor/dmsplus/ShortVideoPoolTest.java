/*
 * Drives ShortVideoPlayerPool through its POOL channel and directly. The setup builds five URLs
 * that alternate two playlists and are kept distinct by an item query. The first test follows the
 * pool's window of prepared players as the current index moves. At index 0, players 0 to 2 exist
 * and 3 is not ready. After a switch to 3, player 4 becomes ready, 0 and 1 are dropped, and 2
 * stays muted. The test also covers only the current player being audible, pause, seek, play,
 * out-of-range and unknown calls, and release. The second test checks that short-video-item views
 * attach and detach their index's player as the window moves, and that a disposed view is never
 * reattached.
 */
package com.garnodor.dmsplus;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import io.flutter.plugin.platform.PlatformView;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ShortVideoPoolTest extends AppTestBase {
    private final List<String> urls = new ArrayList<>();
    private ShortVideoPlayerPool pool;

    @Before
    public void feed() throws Exception {
        for (int i = 0; i < 5; i++) {
            urls.add(server.url((i % 2 == 0 ? "240p" : "360p") + ".m3u8?item=" + i));
        }
        pool = ShortVideoPlayerPool.Companion.getInstance(controller.get());
    }

    @Test
    public void poolKeepsItsWindowAndOnlyTheCurrentPlaysAudibly() throws Exception {
        assertEquals(true, value(POOL, "initialize", map("urls", urls.subList(0, 4), "initialIndex", 0)));
        waitFor("0 ready", () -> (Boolean) value(POOL, "isReady", map("index", 0)));
        waitFor("0 playing", () -> (Boolean) value(POOL, "isPlaying", null));
        assertTrue(events(POOL, "ready").contains(0));
        waitFor("2 ready", () -> pool.isReady(2));
        assertFalse(pool.isReady(3));
        // Neighbours in the window are prepared but muted and not set to play when ready; only the
        // current player has volume 1.
        assertEquals(0f, pool.getPlayer(1).getVolume(), 0f);
        assertFalse(pool.getPlayer(2).getPlayWhenReady());

        // updateUrls answers with null and grows the list to five, so a switch to 3 can prepare
        // index 4.
        assertEquals(null, value(POOL, "updateUrls", map("urls", urls)));
        // Captured before the switch, so the wait below shows that this same prepared object
        // becomes the current, audible player.
        Player three = pool.getPlayer(3);
        // Clearing the events makes videoChanged index 0 the event from this switch.
        events.clear();
        assertEquals(true, value(POOL, "switchTo", map("index", 3)));
        assertEquals(map("index", 3, "url", urls.get(3)), events(POOL, "videoChanged").get(0));
        waitFor("3 playing", () -> three.isPlaying() && pool.isReady(4));
        assertEquals(1f, three.getVolume(), 0f);
        assertEquals(0f, pool.getPlayer(2).getVolume(), 0f);
        assertFalse(pool.isReady(0));
        assertFalse(pool.isReady(1));
        assertFalse(events(POOL, "isPlaying").isEmpty());

        call(POOL, "pause", null);
        waitFor("paused", () -> !three.isPlaying());
        assertEquals(null, value(POOL, "seekTo", map("position", 1000)));
        waitFor("seeked", () -> (Long) value(POOL, "getPosition", null) >= 1000);
        // The test stream is 3000 ms long, so a seek to 1000 lands mid-stream.
        assertEquals(3000L, value(POOL, "getDuration", null));
        assertTrue((Long) value(POOL, "getBufferedPosition", null) >= 1000);
        call(POOL, "play", null);
        waitFor("playing", () -> (Boolean) value(POOL, "isPlaying", null));
        // Index 7 lies past the five URLs, so the switch is refused with false.
        assertEquals(false, value(POOL, "switchTo", map("index", 7)));
        assertTrue(call(POOL, "shuffle", null).notImplemented);

        // After release no index is ready and getPosition falls back to 0.
        assertEquals(null, value(POOL, "release", null));
        assertFalse(pool.isReady(3));
        assertEquals(0L, value(POOL, "getPosition", null));
    }

    @Test
    public void itemViewsShowTheirIndexPlayerAsSoonAsThePoolBuildsIt() throws Exception {
        call(POOL, "initialize", map("urls", urls, "initialIndex", 0));
        // The "index" creation parameter ties the view to that pool slot. At initial index 0, slot
        // 1 already has a player and slot 3 has none yet.
        PlatformView one = view(1, "short-video-item", map("index", 1));
        PlatformView three = view(3, "short-video-item", map("index", 3));
        PlayerView oneView = (PlayerView) one.getView();
        PlayerView threeView = (PlayerView) three.getView();
        assertSame(pool.getPlayer(1), oneView.getPlayer());
        assertNull(threeView.getPlayer());

        call(POOL, "switchTo", map("index", 1));
        // Moving to 1 brings slot 3 into the window, and its already-created view gets the player
        // at once.
        assertSame(pool.getPlayer(3), threeView.getPlayer());
        Player shown = threeView.getPlayer();
        call(POOL, "switchTo", map("index", 0));
        assertNull(threeView.getPlayer());
        // Leaving the window detaches the player from the view and leaves it idle.
        assertEquals(Player.STATE_IDLE, shown.getPlaybackState());

        engine.getPlatformViewsController().disposeView(1);
        assertNull(oneView.getPlayer());
        call(POOL, "switchTo", map("index", 4));
        call(POOL, "switchTo", map("index", 1));
        // A disposed view stays empty even when its slot is rebuilt, while live view 3 still
        // follows the pool.
        assertNull(oneView.getPlayer());
        assertSame(pool.getPlayer(3), threeView.getPlayer());
    }
}
