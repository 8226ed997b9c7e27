// Stand-in for the RTMP library's VideoDecoderInterface: told when the file's video has ended.
package com.pedro.encoder.input.decoder;

public interface VideoDecoderInterface {
    void onVideoDecoderFinished();
}
