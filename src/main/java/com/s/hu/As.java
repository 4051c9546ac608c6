package com.s.hu;

import android.media.AudioFormat;
import android.media.AudioTrack;

public final class As {
    public static final int Billing(AudioFormat format) {
        return frameSizeInBytes(format);
    }

    public static final void Connect(AudioTrack release) {
        stopAndRelease(release);
    }

    private static final void stopAndRelease(AudioTrack $this$stopAndRelease) {

        // Playback is stopped before the track's resources are freed, and the track cannot be used
        // afterwards.
        $this$stopAndRelease.stop();
        $this$stopAndRelease.release();
    }

    private static final int frameSizeInBytes(AudioFormat $this$frameSizeInBytes) {
        return $this$frameSizeInBytes.getFrameSizeInBytes();
    }

    private static final int bytesPerSample(AudioFormat $this$bytesPerSample) {
        int bytes;
        // Encodings 2, 3 and 4 are AudioFormat's PCM 16-bit, 8-bit and float, and any other
        // encoding gives 0.
        switch($this$bytesPerSample.getEncoding()) {
            case 2:
                bytes = 2;
                break;
            case 3:
                bytes = 1;
                break;
            case 4:
                bytes = 4;
                break;
            default:
                bytes = 0;
        }

        return bytes;
    }
}
