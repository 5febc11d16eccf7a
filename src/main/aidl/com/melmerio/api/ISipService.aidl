package com.melmerio.api;

interface ISipService {
    void askThreadedRestart();
    void ignoreNextOutgoingCallFor(String number);
    void makeCall(String callee, boolean video);
}
