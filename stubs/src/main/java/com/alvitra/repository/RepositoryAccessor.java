package com.alvitra.repository;

import com.alvitra.repository.object.ReferenceContext;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the AlviTra fabric's repository: objects by namespace and name. */
public class RepositoryAccessor {
    private final Map<String, Object> objects = new TreeMap<>();

    public void storeObject(String namespace, String name, Object object) {
        objects.put(namespace + "/" + name, object);
    }

    /** Answers null when the namespace holds no object of that name. */
    public Object lookupObject(ReferenceContext context, String name) {
        return objects.get(context.getPath() + "/" + name);
    }

    public Map<String, Object> getObjects() { return objects; }
}
