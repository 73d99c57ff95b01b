package com.alvitra.sf.service;

import com.alvitra.Trace;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.sf.util.SFInvokeResponse;

/**
 * Service that passes create, update, upsert and delete of one sObject type, set by the objectName
 * property, on to SFSobjectAccessorUtils.
 */
public class SFSobjectAccessor extends AbstractService {
	
	private SFSobjectAccessorUtils accUtl = null;
	//service properties

	private String objectName  = "";
	
	
	
	
	/**
	 * Create - method. 
	 * 
	 * @param sObj - messege body.
	 * @return responce or error.
	 */
	public SFInvokeResponse create(Object sObj) {
		// These calls never throw. Any failure comes back as an SFInvokeResponse carrying the
		// exception message. Before doInit, accUtl is null, and the resulting exception is
		// returned the same way.
		try {
			ctx.logInfo("create sObject: "+objectName);
			return accUtl.create(sObj, objectName);
		}
		catch (Exception e) {
			e.printStackTrace();
			ctx.logError("create sObject: "+objectName+" - FAILED");
			ctx.logError(e.getMessage());
			return new SFInvokeResponse(e.getMessage());
		}
	}

	/**
	 * Update - method. 
	 * 
	 * @param sObj - messege body.
	 * @return responce or error.
	 */
	public SFInvokeResponse update(Object sObj) {
		try {
			ctx.logInfo("update sObject: "+objectName);
			return accUtl.update(sObj, objectName);
		}
		catch (Exception e) {
			e.printStackTrace();
			ctx.logError("update sObject: "+objectName+" - FAILED");
			ctx.logError(e.getMessage());
			return new SFInvokeResponse(e.getMessage());
		}
	}

	/**
	 * Upsert - method. 
	 * 
	 * @param sObj - messege body.
	 * @return responce or error.
	 */
	public SFInvokeResponse upsert(Object sObj) {
		try {
			ctx.logInfo("upsert sObject: "+objectName);
			return accUtl.upsert(sObj, objectName);
		}
		catch (Exception e) {
			e.printStackTrace();
			ctx.logError("upsert sObject: "+objectName+" - FAILED");
			ctx.logError(e.getMessage());
			return new SFInvokeResponse(e.getMessage());
		}
	}

	/**
	 * Delete - method. 
	 * 
	 * @param sObj - messege body.
	 * @return responce or error.
	 */
	public SFInvokeResponse delete(Object sObj) {
		try {
			ctx.logInfo("delete sObject: "+objectName);
			return accUtl.delete(sObj, objectName);
		}
		catch (Exception e) {
			e.printStackTrace();
			ctx.logError("delete sObject: "+objectName+" - FAILED");
			ctx.logError(e.getMessage());
			return new SFInvokeResponse(e.getMessage());
		}
	}

	/*
	 * Return major service version
	 */
	public int getMajorVersion() {
		return SFSobjectAccessorVersion.getMajorVersion();
	}

	/*
	 * Return minor service version
	 */
	public int getMinorVersion() {
		return SFSobjectAccessorVersion.getMinorVersion();
	}

	/*
	 * Return minor build version
	 */
	public int getMinorBuild() {
		return SFSobjectAccessorVersion.getBuild();
	}

	/*
	 * Return full service version
	 */
	public String getVersion() {
		return SFSobjectAccessorVersion.getVersionString();
	}

	/*
	 * (non-Javadoc)
	 * @see com.alvitra.sef.service.AbstractService#doInit()
	 */
	protected void doInit() throws ServiceFrameworkException {
		ctx.logInfo("SFSobjectAccessor initialization...");

		try {
			// objectName is required. A missing property is rethrown unlogged as a
			// RuntimeException, while other failures are traced first.
			objectName = ctx.lookupStringProperty("objectName");
			ctx.logDebug("Object name is "+objectName);
			accUtl = new SFSobjectAccessorUtils(ctx, context, null, objectName);
		} 
		catch (ServiceConfigurationException ex) {
			throw new RuntimeException(ex);
		}
		catch (Exception ex) {
			Trace.logException(this, ex, true);
			throw new RuntimeException(ex);
		}
	}

}
