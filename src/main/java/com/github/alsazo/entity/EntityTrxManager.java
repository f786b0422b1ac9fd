/*
 * Lookup of transaction manager info by bean name or by manager instance, plus the default and the
 * full set.
 */
package com.github.alsazo.entity;

import com.github.alsazo.info.TrxManagerInfo;

import java.util.Collection;

import org.springframework.transaction.PlatformTransactionManager;

public interface EntityTrxManager {

	TrxManagerInfo getTrxManagerInfo(String name);
	TrxManagerInfo getTrxManagerInfo(PlatformTransactionManager transactionManager);
	TrxManagerInfo getDefaultTrxManagerInfo();
	Collection<TrxManagerInfo> getTrxManagerInfos();
	
}
