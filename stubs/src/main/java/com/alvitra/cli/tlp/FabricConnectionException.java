package com.alvitra.cli.tlp;

/** Stand-in for the AlviTra fabric: a fabric connection used while it is closed. */
public class FabricConnectionException extends Exception {
    public FabricConnectionException(String message) { super(message); }
}
