/*
 * Leaves audio and non-emulator devices on Media3's default decoder list. For video on an
 * emulator-like device, it returns only the software decoders.
 */
package com.quanotec.flix;

import android.os.Build;
import android.util.Log;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Prefers software video decoders on x86 ABIs and on emulator hardware. */
public final class EmulatorCodecs {
    public static MediaCodecSelector selector() {
        return (mime, secure, tunnel) -> {
            List<MediaCodecInfo> infos = MediaCodecSelector.DEFAULT.getDecoderInfos(
                mime, secure, tunnel);
            if (!isCpuEmulator() || !mime.startsWith("video/")) return infos;
            List<MediaCodecInfo> software = new ArrayList<>();
            for (MediaCodecInfo info : infos) {
                // A decoder counts as software if Media3 marks it softwareOnly or if its name has
                // one of these two prefixes.
                if (info.softwareOnly || info.name.startsWith("c2.android.") ||
                    info.name.startsWith("OMX.google.")) software.add(info);
            }
            Log.i("PlumeDecoder", "emulator_software_candidates=" + software.size());
            // If no software decoder matches, the full list is returned, so playback still has
            // candidates.
            return software.isEmpty() ? infos : software;
        };
    }

    private static boolean isCpuEmulator() {
        return Build.CPU_ABI.startsWith("x86") || Arrays.asList("ranchu", "goldfish").contains(Build.HARDWARE);
    }
}
