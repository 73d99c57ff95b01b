package com.alvitra.lib.http;

/** Stand-in for the AlviTra fabric's HTTP library: a failure of a client module. */
public class ModuleException extends Exception {
    public ModuleException(String message) { super(message); }
}
