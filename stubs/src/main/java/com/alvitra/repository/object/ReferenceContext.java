package com.alvitra.repository.object;

/** Stand-in for the AlviTra fabric: a namespace of the repository, as a path below its parent's. */
public class ReferenceContext {
    public static final ReferenceContext ROOT = new ReferenceContext(null, "");

    private final String path;

    public ReferenceContext(ReferenceContext parent, String namespace) {
        this.path = (parent != null ? parent.path : "") + namespace;
    }

    public String getPath() { return path; }
}
