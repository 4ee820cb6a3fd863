/*
 * Tests the custom-video-player view and the player channel: HLS and MP4 playback with the format
 * fields of the ready event, a newer view taking over position and pause state, channel calls
 * acting on the newest view, argument errors, quality listing and selection, side-loaded
 * subtitles, a prepared next episode, and fullscreen transitions. Each test creates views through
 * the platform view registry and waits on the Media3 player itself, using the recorded events only
 * to check what the app reported.
 */
package com.garnodor.dmsplus;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import host.Start;

import io.flutter.plugin.platform.PlatformView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class PlayerViewTest extends AppTestBase {

    /**
     * Returns the view, not the player, so callers can also pass it to playerOf; it waits for both
     * STATE_READY and isPlaying.
     */
    private PlatformView playing(int id, Map<String, Object> params) throws Exception {
        PlatformView view = view(id, "custom-video-player", params);
        Player player = playerOf(view);
        waitFor("playing", () -> player.getPlaybackState() == Player.STATE_READY && player.isPlaying());
        return view;
    }

    @Test
    public void viewPlaysHlsAndProgressiveAndSendsItsEvents() throws Exception {
        // The ready event reports the size, MIME type and codec string of the video track being
        // played, here 640 by 360.
        playing(1, map("videoUrl", server.url("master.m3u8")));
        Map<?, ?> ready = (Map<?, ?>) events(PLAYER, "ready").get(0);
        assertEquals(360, ready.get("height"));
        assertEquals(640, ready.get("width"));
        assertEquals("video/avc", ready.get("mimeType"));
        assertEquals("avc1.42C01E", ready.get("codec"));
        // Both buffering and ready are reported; containsAll does not check their order.
        assertTrue(events(PLAYER, "state").containsAll(List.of("buffering", "ready")));
        assertTrue(events(PLAYER, "isPlaying").contains(true));

        events.clear();
        // The progressive MP4 reports its own height, 180.
        playing(2, map("videoUrl", server.url("clip.mp4")));
        assertEquals(180, ((Map<?, ?>) events(PLAYER, "ready").get(0)).get("height"));
        // Creation without videoUrl throws IllegalArgumentException, whatever other params are
        // given.
        assertThrows(IllegalArgumentException.class, () -> view(3, "custom-video-player", map("autoPlay", true)));
    }

    @Test
    public void secondViewTakesOverPositionAndPlayState() throws Exception {
        // startPosition 500 makes playback begin at or after 500 ms.
        Player first = playerOf(playing(1, map("videoUrl", server.url("master.m3u8"), "startPosition", 500)));
        assertTrue(first.getCurrentPosition() >= 500);
        call(PLAYER, "seekTo", map("position", 1500));
        call(PLAYER, "pause", null);
        waitFor("first paused", () -> first.getPlaybackState() == Player.STATE_READY && !first.isPlaying());

        // The same URL with no startPosition comes up at the first view's position and paused; the
        // bound below 2000 shows it did not start from 0 and play on.
        Player second = playerOf(view(2, "custom-video-player", map("videoUrl", server.url("master.m3u8"))));
        waitFor("second restored", () -> second.getPlaybackState() == Player.STATE_READY
                && second.getCurrentPosition() >= 1500 && !second.getPlayWhenReady());
        assertTrue(second.getCurrentPosition() < 2000);
    }

    @Test
    public void controlsActOnTheNewestView() throws Exception {
        Player older = playerOf(playing(1, map("videoUrl", server.url("master.m3u8"))));
        Player newest = playerOf(playing(2, map("videoUrl", server.url("240p.m3u8"))));
        // pause replies true and stops only the newest view, while the older one still has
        // playWhenReady set.
        assertEquals(true, call(PLAYER, "pause", null).value);
        waitFor("paused", () -> !newest.isPlaying());
        assertEquals(false, value(PLAYER, "isPlaying", null));
        assertTrue(older.getPlayWhenReady());
        call(PLAYER, "play", null);
        waitFor("playing", newest::isPlaying);

        // A Long position is accepted too; the range from 2000 to 2600 allows a little playback
        // between the seek and the read.
        call(PLAYER, "seekTo", map("position", 2000L));
        waitReady(newest);
        long position = (Long) value(PLAYER, "getPosition", null);
        assertTrue(position >= 2000 && position < 2600);
        assertEquals(3000L, value(PLAYER, "getDuration", null));
        call(PLAYER, "setVolume", map("volume", 0.25));
        assertEquals(0.25f, newest.getVolume(), 0.001f);
        // The buffered percentage is a fraction from 0 to 1, not from 0 to 100.
        assertTrue((Long) value(PLAYER, "getBufferedPosition", null) >= 2000);
        float buffered = (Float) value(PLAYER, "getBufferedPercentage", null);
        assertTrue(buffered > 0f && buffered <= 1f);
        // Only the type is checked, because the estimate depends on the transfer.
        assertTrue(value(PLAYER, "getEstimatedBandwidth", null) instanceof Long);

        // Speed is clamped to the range 0.5 to 2.0, so 3 gives 2.0, 0.1 gives 0.5 and 1.25 is
        // kept. getPlaybackSpeed answers a Double, and playbackSpeedChanged reports the clamped
        // values as floats.
        call(PLAYER, "setPlaybackSpeed", map("speed", 3));
        assertEquals(2.0, value(PLAYER, "getPlaybackSpeed", null));
        call(PLAYER, "setPlaybackSpeed", map("speed", 0.1));
        assertEquals(0.5, value(PLAYER, "getPlaybackSpeed", null));
        call(PLAYER, "setPlaybackSpeed", map("speed", 1.25));
        assertEquals(1.25f, newest.getPlaybackParameters().speed, 0.001f);
        assertEquals(List.of(2.0f, 0.5f, 1.25f), events(PLAYER, "playbackSpeedChanged"));
    }

    @Test
    public void repliesNoPlayerInvalidArgumentAndNotImplemented() throws Exception {
        // Without a view, methods that read the player answer NO_PLAYER, but setVideoTitle,
        // setNavigationButtons and resetDecoderState answer true.
        assertEquals("NO_PLAYER", call(PLAYER, "getPosition", null).error);
        assertEquals(true, value(PLAYER, "setVideoTitle", map("title", "Episode 1")));
        assertEquals(true, value(PLAYER, "setNavigationButtons", null));
        assertEquals(true, value(PLAYER, "resetDecoderState", null));

        view(1, "custom-video-player", map("videoUrl", server.url("master.m3u8")));
        // Each of these methods with an empty map gives INVALID_ARGUMENT; the method name serves
        // as the assert message.
        for (String method : List.of("seekTo", "setVolume", "setPlaybackSpeed", "setQuality", "changeVideo",
                "prepareVideo", "setVideoTitle", "setFullscreen")) {
            assertEquals(method, "INVALID_ARGUMENT", call(PLAYER, method, map()).error);
        }
        assertEquals("INVALID_ARGUMENT", call(PLAYER, "isVideoPreloaded", map()).error);
        assertTrue(call(PLAYER, "noSuchMethod", null).notImplemented);
    }

    @Test
    public void qualitiesListOneEntryPerHeightAndSetQualityConstrainsTheSelector() throws Exception {
        Player player = playerOf(playing(1, map("videoUrl", server.url("master.m3u8"))));
        List<?> qualities = (List<?>) value(PLAYER, "getAvailableQualities", null);
        // One entry per height, from highest to lowest, with Auto last; the same list was sent in
        // the first qualitiesAvailable event.
        assertEquals(List.of("360p", "240p", "Auto"), qualities.stream().map(q -> ((Map<?, ?>) q).get("label")).toList());
        assertEquals(qualities, events(PLAYER, "qualitiesAvailable").get(0));
        assertEquals("360p", value(PLAYER, "getCurrentQuality", null));

        // Choosing 240p sets a height window of 10 either side, from 230 to 250.
        call(PLAYER, "setQuality", map("quality", "240p"));
        assertEquals(250, player.getTrackSelectionParameters().maxVideoHeight);
        assertEquals(230, player.getTrackSelectionParameters().minVideoHeight);
        waitFor("240p playing", () -> "240p".equals(value(PLAYER, "getCurrentQuality", null)));

        // Auto lifts the maximum height back to Integer.MAX_VALUE, and qualityChanged reports the
        // labels 240p and then Auto.
        call(PLAYER, "setQuality", map("quality", "auto"));
        assertEquals(Integer.MAX_VALUE, player.getTrackSelectionParameters().maxVideoHeight);
        assertEquals(List.of("240p", "Auto"), events(PLAYER, "qualityChanged"));

        // An unknown label sends an error event of type QualityError and leaves the constraints as
        // auto set them.
        call(PLAYER, "setQuality", map("quality", "HD"));
        assertEquals("QualityError", ((Map<?, ?>) events(PLAYER, "error").get(0)).get("type"));
        assertEquals(Integer.MAX_VALUE, player.getTrackSelectionParameters().maxVideoHeight);
    }

    /**
     * Returns the format of the first track in the first text group, or null while no text track
     * is loaded.
     */
    private static Format textFormat(Player player) {
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                return group.getTrackFormat(0);
            }
        }
        return null;
    }

    @Test
    public void subtitlesAreSideLoadedWithTheirMimeTypeAndSurviveAReload() throws Exception {
        // Language en gives the track label English, and the MIME type shows in the codecs string;
        // loading at start sends no subtitleStateChanged.
        Player player = playerOf(playing(1, map("videoUrl", server.url("master.m3u8"),
                "subtitleUrl", server.url("sub.vtt"), "subtitleLanguage", "en")));
        waitFor("vtt track", () -> textFormat(player) != null);
        assertEquals("English", textFormat(player).label);
        assertTrue(String.valueOf(textFormat(player).codecs).contains("vtt"));
        assertTrue(events(PLAYER, "subtitleStateChanged").isEmpty());

        call(PLAYER, "seekTo", map("position", 1500));
        call(PLAYER, "pause", null);
        waitFor("paused", () -> player.getPlaybackState() == Player.STATE_READY && !player.isPlaying());
        // Changing the subtitle reloads the media, so the test waits for the 1500 ms position and
        // the paused state to come back; language id gives the label Indonesia.
        assertEquals(true, value(PLAYER, "setSubtitle", map("url", server.url("sub.srt"), "language", "id")));
        waitFor("srt track", () -> textFormat(player) != null && "Indonesia".equals(textFormat(player).label));
        assertTrue(String.valueOf(textFormat(player).codecs).contains("subrip"));
        waitFor("restored", () -> player.getPlaybackState() == Player.STATE_READY
                && player.getCurrentPosition() >= 1500 && !player.getPlayWhenReady());
        assertEquals(map("url", server.url("sub.srt"), "language", "id"), events(PLAYER, "subtitleChanged").get(0));

        // Disabling adds the text type to disabledTrackTypes, and the last subtitleStateChanged
        // reports false.
        call(PLAYER, "setSubtitleTrack", map("enabled", false));
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertEquals(false, events(PLAYER, "subtitleStateChanged").get(events(PLAYER, "subtitleStateChanged").size() - 1));

        // missing.vtt is answered with 404; the test waits only until it was requested, then
        // changes the video.
        call(PLAYER, "setSubtitle", map("url", server.url("missing.vtt"), "language", "en"));
        waitFor("subtitle refused", () -> server.requestsFor("missing.vtt") > 0);
        call(PLAYER, "changeVideo", map("videoUrl", server.url("240p.m3u8")));
        waitFor("next episode playing", player::isPlaying);
        // The next episode starts near 0, not at the position of the last reload.
        assertTrue(player.getCurrentPosition() < 1000);
    }

    @Test
    public void preparedNextEpisodeIsUsedOnceAndOnlyForItsUrl() throws Exception {
        Player player = playerOf(playing(1, map("videoUrl", server.url("master.m3u8"))));
        String next = server.url("240p.m3u8");
        // prepareVideo builds the next URL ahead of time; changeVideo with autoPlay false makes it
        // ready but paused, and videoChanged carries the URL and autoPlay.
        call(PLAYER, "prepareVideo", map("videoUrl", next));
        assertEquals(true, value(PLAYER, "changeVideo", map("videoUrl", next, "autoPlay", false)));
        assertEquals(map("url", next, "autoPlay", false), events(PLAYER, "videoChanged").get(0));
        waitReady(player);
        assertFalse(player.getPlayWhenReady());
        assertEquals(next, player.getCurrentMediaItem().localConfiguration.uri.toString());

        // Changing to the same URL again, and to master.m3u8 while 360p.m3u8 is prepared, must not
        // use a prepared player, so the Using pre-prepared log appears exactly once.
        call(PLAYER, "changeVideo", map("videoUrl", next));
        call(PLAYER, "prepareVideo", map("videoUrl", server.url("360p.m3u8")));
        call(PLAYER, "changeVideo", map("videoUrl", server.url("master.m3u8")));
        waitFor("playing again", player::isPlaying);
        assertEquals(1, ShadowLog.getLogsForTag("CustomVideoPlayer").stream()
                .filter(log -> log.msg.startsWith("Using pre-prepared")).count());
    }

    @Test
    public void fullscreenRestoresPositionAndPlayStateAfterTheTransition() throws Exception {
        // After setFullscreen(true) the test seeks to 2500 and pauses; the app brings back the
        // position of about 1000 and resumes, so the position is below 1500 and the player is
        // playing.
        Player player = playerOf(playing(1, map("videoUrl", server.url("master.m3u8"))));
        call(PLAYER, "seekTo", map("position", 1000));
        waitFor("playing at 1000", () -> player.isPlaying() && player.getCurrentPosition() >= 1000);
        assertEquals(true, value(PLAYER, "setFullscreen", map("isFullscreen", true)));
        player.seekTo(2500);
        player.pause();
        waitFor("restored", () -> player.getCurrentPosition() < 1500 && player.isPlaying());

        // After toggleFullscreen, a manual seek to 1300 holds through 150 ms of idling, so the
        // position saved at the first transition is not applied again.
        assertEquals(true, value(PLAYER, "toggleFullscreen", null));
        player.seekTo(1300);
        Start.idle(150);
        assertTrue(player.getCurrentPosition() >= 1300);
        // The same holds after setFullscreen(false): the seek to 2500 is not undone.
        assertEquals(true, value(PLAYER, "setFullscreen", map("isFullscreen", false)));
        player.seekTo(2500);
        Start.idle(150);
        assertTrue(player.getCurrentPosition() >= 2500);
        assertEquals(true, value(PLAYER, "setVideoTitle", map("title", "Episode 2")));
        assertEquals(true, value(PLAYER, "setNavigationButtons", map("hasPrevious", true, "hasNext", false)));
        // Without a title the reply is the INVALID_ARGUMENT error, so value stays null.
        assertNull(call(PLAYER, "setVideoTitle", map()).value);
    }
}
