/*
 * Contract for the admin layer: it looks up transaction managers and the entities each exposes
 * under an admin name, runs an AdminAction against one entity for a request, serves named grids,
 * and describes entities for clients. Entity lookups take a manager first, so admin names are
 * resolved within one manager.
 */
package com.github.alsazo.admin;

import com.github.alsazo.info.EntityInfo;
import com.github.alsazo.info.TrxManagerInfo;
import com.github.alsazo.mapper.DataMapper;
import com.github.alsazo.object.AdminRequest;
import com.github.alsazo.object.Grid;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AdminHandler {
	
	DataMapper getDataMapper();
	
	TrxManagerInfo getDefaultTrxManagerInfo();
	
	TrxManagerInfo getTrxManagerInfo(String name);
	
	Set<String> trxManagerInfoNames();
	
	EntityInfo getEntityInfo(TrxManagerInfo trxManagerInfo, String adminName);
	
	Set<String> entityInfoAdminNames(TrxManagerInfo trxManagerInfo);
	
	<T> T execute(AdminAction action, final EntityInfo entityInfo, final AdminRequest adminRequest) throws Exception;
	
	Grid getGrid(String name);
	
	Set<String> gridNames();
	
	Map<String, List<AdminEntity>> info(String manager, String entity);
	
}
