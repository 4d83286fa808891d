package app;

import nz.obverel.undertow.SseEmitter;

/** Sends one event to a new stream and closes it. */
public class ticker {
    public void _sse_connected(SseEmitter emitter) {
        emitter.Send("tick");
        // Closing ends the response, so the client reads one event and then end of stream.
        emitter.Close();
    }
}
