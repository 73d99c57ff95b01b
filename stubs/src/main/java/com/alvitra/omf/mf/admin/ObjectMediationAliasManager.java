package com.alvitra.omf.mf.admin;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the AlviTra fabric: the classes of the semantic types, by alias. */
public class ObjectMediationAliasManager {
    private final Map<String, Class<?>> classes = new TreeMap<>();

    public void addAlias(String alias, Class<?> type) {
        classes.put(alias, type);
    }

    public Class<?> getAliasClass(String alias) {
        return classes.get(alias);
    }

    public Map<String, Class<?>> getAliases() { return classes; }
}
