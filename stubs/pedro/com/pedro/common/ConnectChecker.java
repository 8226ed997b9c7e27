// Stand-in for the RTMP library's ConnectChecker (not served by the registries this project
// reaches): the connection callbacks that RtmpEngine implements.
package com.pedro.common;

public interface ConnectChecker {
    void onConnectionStarted(String url);
    void onConnectionSuccess();
    void onConnectionFailed(String reason);
    void onNewBitrate(long bitrate);
    void onDisconnect();
    void onAuthError();
    void onAuthSuccess();
}
