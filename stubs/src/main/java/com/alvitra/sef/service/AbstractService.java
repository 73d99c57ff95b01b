package com.alvitra.sef.service;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.excp.ServiceFrameworkException;

/** Stand-in for the AlviTra fabric: a service; init hands it its context and calls doInit. */
public abstract class AbstractService {
    protected ServiceContext ctx;
    protected RuntimeContext context;

    public void init(ServiceContext ctx) throws ServiceFrameworkException {
        this.ctx = ctx;
        this.context = RuntimeContext.getInstance();
        doInit();
    }

    protected void doInit() throws ServiceFrameworkException {
    }

    public void start() throws ServiceFrameworkException {
    }

    public void destroy() throws ServiceFrameworkException {
    }

    public abstract String getVersion();
}
