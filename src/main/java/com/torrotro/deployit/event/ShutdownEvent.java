package com.torrotro.deployit.event;

/**
 * Posted on the event bus when the server is stopping.
 */
public class ShutdownEvent {
}
