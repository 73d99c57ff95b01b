package com.alvitra.runtime;

import com.alvitra.cli.tlp.Fabric;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.repository.RepositoryAccessor;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.clients.ExceptionEventListener;
import com.alvitra.service.osf.clients.StateNotificationEventListener;
import com.alvitra.slex.LexiconManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the AlviTra fabric's runtime: its aliases, client factories, services, repository
 * and fabric. Its own listeners print advisories and exceptions on stdout.
 */
public class RuntimeContext {
    private static volatile RuntimeContext instance = new RuntimeContext();

    private final ObjectMediationAliasManager aliasManager = new ObjectMediationAliasManager();
    private final Map<String, ClientFactory> clientFactories = new LinkedHashMap<>();
    private final Map<String, AbstractService> services = new LinkedHashMap<>();
    private final RepositoryAccessor repositoryAccessor = new RepositoryAccessor();
    private final Fabric fabric = new Fabric();
    private final XSerializerFactory xSerializerFactory = new XSerializerFactory();
    private final LexiconManager lexiconManager = new LexiconManager();
    private final StateNotificationEventListener stateNotificationEventListener = advisory -> System.out.println(advisory);
    private final ExceptionEventListener exceptionEventListener = exception -> System.out.println("exception: " + exception.getMessage());

    public static RuntimeContext getInstance() {
        return instance;
    }

    /** Replaces the runtime with an empty one, for a deployment to be loaded into. */
    public static RuntimeContext reset() {
        instance = new RuntimeContext();
        return instance;
    }

    public ObjectMediationAliasManager getSemanticAliasManager() { return aliasManager; }

    public Map<String, ClientFactory> getClientFactories() { return clientFactories; }

    public Map<String, AbstractService> getServices() { return services; }

    public RepositoryAccessor getRepositoryAccessor() { return repositoryAccessor; }

    public Fabric getFabric() { return fabric; }

    public JSONSerializerFactory getJSONSerializerFactory() { return JSONSerializerFactory.getInstance(); }

    public XSerializerFactory getXSerializerFactory() { return xSerializerFactory; }

    public LexiconManager getLexiconManager() { return lexiconManager; }

    public StateNotificationEventListener getStateNotificationEventListener() { return stateNotificationEventListener; }

    public ExceptionEventListener getExceptionEventListener() { return exceptionEventListener; }
}
