/*
 * Indexes every PlatformTransactionManager bean of a Spring context twice, by bean name and by
 * instance, and records which one is the context's default. initialize must run first; each getter
 * throws until it has. Lookups of unknown keys return null.
 */
package com.github.alsazo.entity;

import com.github.alsazo.info.TrxManagerInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;

public class EntityTrxManagerImpl implements EntityTrxManager {

	private Map<String, TrxManagerInfo> trxManagerInfoNames   	  		= new HashMap<String, TrxManagerInfo>();
	private Map<PlatformTransactionManager, TrxManagerInfo> trxManagerInfoManagers 	= new HashMap<PlatformTransactionManager, TrxManagerInfo>();
	private TrxManagerInfo defaultTrxManagerInfo;
	private boolean initialized = false;
	
	public void initialize(ApplicationContext applicationContext) throws Exception {
		// Clearing first makes a repeated call a full rebuild rather than a merge.
		this.trxManagerInfoNames.clear();
		this.trxManagerInfoManagers.clear();
		Map<String, PlatformTransactionManager> mapContextTrxManager = applicationContext.getBeansOfType(PlatformTransactionManager.class);
		for (String name : mapContextTrxManager.keySet()) {
			PlatformTransactionManager transactionManager = mapContextTrxManager.get(name);
			TrxManagerInfo trxManagerInfo = new TrxManagerInfo(name, transactionManager);
			trxManagerInfoNames.put(name, trxManagerInfo);
			trxManagerInfoManagers.put(transactionManager, trxManagerInfo);
		}
		// Spring's single-bean lookup, so with several managers one must be primary or this call
		// throws.
		PlatformTransactionManager defaultTransactionManager = applicationContext.getBean(PlatformTransactionManager.class);
		this.defaultTrxManagerInfo = trxManagerInfoManagers.get(defaultTransactionManager);
		this.initialized = true;
	}
	
	private void initialized() {
		if (!this.initialized) {
			throw new RuntimeException(EntityTrxManagerImpl.class.getName() + " not initialized, call initialize() before using it");
		}
	}
	
	@Override
	public TrxManagerInfo getTrxManagerInfo(String name) {
		initialized();
		return trxManagerInfoNames.get(name);
	}

	@Override
	public TrxManagerInfo getTrxManagerInfo(PlatformTransactionManager transactionManager) {
		initialized();
		return trxManagerInfoManagers.get(transactionManager);
	}
	
	@Override
	public TrxManagerInfo getDefaultTrxManagerInfo() {
		initialized();
		return defaultTrxManagerInfo;
	}
	
	@Override
	public Collection<TrxManagerInfo> getTrxManagerInfos() {
		initialized();
		// A live view of the map, so a later initialize changes what a holder of it sees.
		return this.trxManagerInfoManagers.values();
	}

}
