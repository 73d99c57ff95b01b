package com.alvitra.sdo.enums;

/** Stand-in for the AlviTra fabric: the states of a client connection. */
public enum ConnectionState {
    CONNECTING, CONNECTED, RECONNECTING, CLOSING, CLOSED
}
