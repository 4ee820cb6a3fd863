/*
 * Stand-in for a phone's decoders. Robolectric's codec list is empty, so ExoPlayer would find every
 * track unsupported; install() registers a hardware and a software AVC decoder and an AAC decoder
 * that pass video through and put out silent audio. Each prints when a player starts it, and after failHardware() the
 * hardware AVC decoder fails whenever a player starts it.
 */
package host;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Device {
    public static final String HARDWARE_AVC = "c2.vendor.avc.decoder";
    public static final String SOFTWARE_AVC = "c2.android.avc.decoder";
    public static final String AAC = "c2.android.aac.decoder";

    /** The decoders that players configured, in order, failed ones included. */
    public static final List<String> configured = new CopyOnWriteArrayList<>();
    private static volatile boolean hardwareFails;

    private Device() {
    }

    public static void install() {
        hardwareFails = false;
        configured.clear();
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
        CodecProfileLevel[] avcLevels = {
            level(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel41),
            level(CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel41),
            level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel41),
        };
        add(HARDWARE_AVC, false, video, avcLevels, 2 << 20);
        add(SOFTWARE_AVC, true, video, avcLevels, 2 << 20);
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
        add(AAC, true, audio, new CodecProfileLevel[] {level(CodecProfileLevel.AACObjectLC, 0)}, 64 << 10);
    }

    /** From now on the hardware AVC decoder fails when a player configures it. */
    public static void failHardware() {
        hardwareFails = true;
    }

    private static void add(String name, boolean softwareOnly, MediaFormat format, CodecProfileLevel[] levels,
            int bufferSize) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder builder = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(false)
                .setProfileLevels(levels);
        if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
            builder.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsSoftwareOnly(softwareOnly)
                .setIsHardwareAccelerated(!softwareOnly)
                .setIsVendor(!softwareOnly)
                .setCapabilities(builder.build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        // Video frames go nowhere without a surface; audio comes out as silent
                        // 16-bit PCM, 1024 stereo frames for each input buffer.
                        if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                            out.put(new byte[4096]);
                        } else {
                            out.put(in);
                        }
                    }

                    @Override
                    public void onConfigured(MediaFormat mediaFormat, android.view.Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        configured.add(name);
                        if (!softwareOnly && hardwareFails) {
                            System.out.println("decoder failed: " + name);
                            throw new IllegalStateException("hardware decoder " + name + " failed");
                        }
                        System.out.println("decoder started: " + name);
                    }
                }));
    }

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        return profileLevel;
    }
}
