package com.tt.memorymonitorlib;

/**
 * Depending on the task, calls arrive on the Timer thread, the UI thread, or the start() caller's
 * thread.
 */
public interface MessageHandlerInterface {
    /** Receives a measured value together with the name of the measurement type. */
   void messageHandler(Object object,String type);
}
