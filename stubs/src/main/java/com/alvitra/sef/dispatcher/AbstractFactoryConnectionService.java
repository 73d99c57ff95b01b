package com.alvitra.sef.dispatcher;

import com.alvitra.sef.factory.connection.FactoryConnectionComponent;
import com.alvitra.sef.factory.connection.FactoryConnectionService;

/** Stand-in for the AlviTra fabric: init runs onInit; destroy does nothing by default. */
public abstract class AbstractFactoryConnectionService implements FactoryConnectionService {
    public void init() throws Exception {
        onInit();
    }

    protected abstract void onInit() throws Exception;

    public void destroy() {
    }

    protected <T extends FactoryConnectionService> FactoryConnectionComponent<T> getDSLComponent(T service) {
        return new FactoryConnectionComponent<>(service);
    }
}
