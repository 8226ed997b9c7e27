// Stand-in for the RTMP library's AudioDecoderInterface: told when the file's audio has ended.
package com.pedro.encoder.input.decoder;

public interface AudioDecoderInterface {
    void onAudioDecoderFinished();
}
