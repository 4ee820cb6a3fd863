/*
 * Drives the multi_player channel against a multi-video-player view. The first test checks that
 * the manager keeps players only for the current index and its neighbours, with only the current
 * one audible and playing, and that switchTo moves this window while reusing the player already
 * built for the new index. The second test checks that each bridge call acts on the current
 * player, that unknown methods reply notImplemented, and that release empties the container.
 */
package com.garnodor.dmsplus;

import android.view.View;

import androidx.media3.common.Player;

import io.flutter.plugin.platform.PlatformView;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MultiPlayerTest extends AppTestBase {

    /** The players in the container by their index, read from the ?i= of their URL. */
    private static Map<Integer, Player> byIndex(View container) {
        Map<Integer, Player> players = new HashMap<>();
        for (Player player : playersIn(container)) {
            String uri = player.getCurrentMediaItem().localConfiguration.uri.toString();
            players.put(Integer.parseInt(uri.substring(uri.indexOf("?i=") + 3)), player);
        }
        return players;
    }

    @Test
    public void keepsNeighboursReadyAndSwitchesInstantly() throws Exception {
        // There is no view yet, so the call fails with NO_PLAYER before its arguments are read.
        assertEquals("NO_PLAYER", call(MULTI, "initialize", map("urls", List.of())).error);
        PlatformView view = view(1, "multi-video-player", null);
        List<String> urls = List.of(server.url("240p.m3u8?i=0"), server.url("360p.m3u8?i=1"),
                server.url("240p.m3u8?i=2"), server.url("360p.m3u8?i=3"));
        // With a view present, a missing urls argument gives INVALID_ARGUMENT even though
        // startIndex is set.
        assertEquals("INVALID_ARGUMENT", call(MULTI, "initialize", map("startIndex", 1)).error);
        assertEquals(true, value(MULTI, "initialize", map("urls", urls, "startIndex", 1)));
        Map<Integer, Player> players = byIndex(view.getView());
        // startIndex 1 of four URLs builds players for 0, 1 and 2: the current one and one on each
        // side.
        assertEquals(List.of(0, 1, 2), List.copyOf(new java.util.TreeSet<>(players.keySet())));
        waitFor("current playing", () -> players.get(1).isPlaying());
        assertEquals(1f, players.get(1).getVolume(), 0f);
        // The neighbours are muted, and index 2 is not set to play, only prepared.
        assertEquals(0f, players.get(0).getVolume(), 0f);
        assertEquals(0f, players.get(2).getVolume(), 0f);
        assertFalse(players.get(2).getPlayWhenReady());
        // The first ready event carries index 1, the current index.
        assertEquals(List.of(1), events(MULTI, "ready").subList(0, 1));
        assertTrue(events(MULTI, "isPlaying").contains(true));
        assertTrue((Boolean) value(MULTI, "isPlaying", null));

        events.clear();
        assertEquals(true, value(MULTI, "switchTo", map("index", 2)));
        assertEquals(map("index", 2, "url", urls.get(2)), events(MULTI, "videoChanged").get(0));
        Map<Integer, Player> switched = byIndex(view.getView());
        // After switchTo(2) the window is 1 to 3, index 2 keeps the same player object, and the
        // player for index 0 has gone idle.
        assertEquals(List.of(1, 2, 3), List.copyOf(new java.util.TreeSet<>(switched.keySet())));
        assertSame(players.get(2), switched.get(2));
        waitFor("2 playing", () -> switched.get(2).isPlaying());
        assertFalse(switched.get(1).getPlayWhenReady());
        assertEquals(Player.STATE_IDLE, players.get(0).getPlaybackState());

        events.clear();
        // force on the current index keeps the same player but takes it through ready again.
        assertEquals(true, value(MULTI, "switchTo", map("index", 2, "force", true)));
        assertSame(switched.get(2), byIndex(view.getView()).get(2));
        waitFor("retried", () -> events(MULTI, "ready").contains(2) && switched.get(2).isPlaying());
        // An index outside the list returns false instead of an error, while a missing index is an
        // error.
        assertEquals(false, value(MULTI, "switchTo", map("index", 9)));
        assertEquals("INVALID_ARGUMENT", call(MULTI, "switchTo", map()).error);
    }

    @Test
    public void bridgeCallsActOnTheCurrentPlayerAndReleaseAll() throws Exception {
        PlatformView view = view(1, "multi-video-player", null);
        // With no startIndex given, the manager starts at index 0.
        call(MULTI, "initialize", map("urls", List.of(server.url("240p.m3u8?i=0"), server.url("360p.m3u8?i=1"))));
        Player current = byIndex(view.getView()).get(0);
        waitFor("playing", current::isPlaying);
        call(MULTI, "pause", null);
        waitFor("paused", () -> !current.isPlaying());
        assertEquals(false, value(MULTI, "isPlaying", null));
        call(MULTI, "seekTo", map("position", 1200));
        waitReady(current);
        assertTrue((Long) value(MULTI, "getPosition", null) >= 1200);
        // Both test streams last 3000 ms.
        assertEquals(3000L, value(MULTI, "getDuration", null));
        assertTrue((Long) value(MULTI, "getBufferedPosition", null) >= 1200);
        call(MULTI, "setVolume", map("volume", 0.5));
        assertEquals(0.5f, current.getVolume(), 0f);
        call(MULTI, "play", null);
        waitFor("playing again", current::isPlaying);

        // After the list shrinks to one URL, index 1 no longer exists, so switchTo returns false.
        call(MULTI, "updateUrls", map("urls", List.of(server.url("240p.m3u8?i=0"))));
        assertEquals(false, value(MULTI, "switchTo", map("index", 1)));
        assertTrue(call(MULTI, "shuffle", null).notImplemented);
        // release replies with null and empties the container; getPosition still answers
        // afterwards, with 0.
        assertEquals(null, value(MULTI, "release", null));
        assertEquals(0, ((android.view.ViewGroup) view.getView()).getChildCount());
        assertEquals(0L, value(MULTI, "getPosition", null));
    }
}
