package com.alvitra.lib.http;

import java.io.IOException;

/** Stand-in for the AlviTra fabric's HTTP library: a URL scheme other than http or https. */
public class ProtocolNotSuppException extends IOException {
    public ProtocolNotSuppException(String message) { super(message); }
}
