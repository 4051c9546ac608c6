package com.s.hu;

import android.media.AudioFormat;
import android.media.AudioTrack;

public final class As {
    public static final int Billing(AudioFormat format) {
        return frameSizeInBytes(format);
    }

    public static final void Connect(AudioTrack track) {
        stopAndRelease(track);
    }

    private static final void stopAndRelease(AudioTrack track) {

        // Playback is stopped before the track's resources are freed, and the track cannot be used
        // afterwards.
        track.stop();
        track.release();
    }

    private static final int frameSizeInBytes(AudioFormat format) {
        return format.getFrameSizeInBytes();
    }

    private static final int bytesPerSample(AudioFormat format) {
        int bytes;
        // Any other encoding gives 0.
        switch(format.getEncoding()) {
            case AudioFormat.ENCODING_PCM_16BIT:
                bytes = 2;
                break;
            case AudioFormat.ENCODING_PCM_8BIT:
                bytes = 1;
                break;
            case AudioFormat.ENCODING_PCM_FLOAT:
                bytes = 4;
                break;
            default:
                bytes = 0;
        }

        return bytes;
    }
}
