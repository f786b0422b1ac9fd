/*
 * Exposes the admin and audit operations over HTTP. Each request resolves an entity name against
 * the default transaction manager and then hands the work to the injected AdminHandler or
 * AuditHandler. Every endpoint that takes an entity name goes through entityInfo first, so an
 * unknown name fails before any handler runs. Any exception thrown by a mapping method reaches the
 * local exception handler, which turns it into a 400 response whose body is a Result carrying the
 * error codes and messages.
 */
package com.github.alsazo.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.alsazo.admin.AdminAction;
import com.github.alsazo.admin.AdminEntity;
import com.github.alsazo.admin.AdminHandler;
import com.github.alsazo.audit.AuditHandler;
import com.github.alsazo.audit.AuditRequest;
import com.github.alsazo.info.EntityInfo;
import com.github.alsazo.object.AdminRequest;
import com.github.alsazo.object.CodeMessage;
import com.github.alsazo.object.Grid;
import com.github.alsazo.object.Page;
import com.github.alsazo.object.Result;
import com.github.alsazo.object.WhereFilter;
import com.github.alsazo.type.ConditionType;
import com.github.alsazo.util.ErrorUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AdminController {
	
	private final AdminHandler adminHandler;
	private final AuditHandler auditHandler;
	
	public AdminController(AdminHandler adminHandler, AuditHandler auditHandler) {
		this.adminHandler = adminHandler;
		this.auditHandler = auditHandler;
	}
	
	/**
	 * Looks the name up only among the entities of the default transaction manager, so an entity
	 * registered under another manager is reported as not found here.
	 */
	private EntityInfo entityInfo(String entity) {
		EntityInfo entityInfo = adminHandler.getEntityInfo(adminHandler.getDefaultTrxManagerInfo(), entity);
		if (entityInfo == null) {
			throw new IllegalArgumentException("Entity is not found: " + entity);
		}
		return entityInfo;
	}
	
	// unique, single, list, create, update, delete or map, with an AdminRequest as body
	@PostMapping("/admin/{entity}/{action}")
	public Object execute(@PathVariable String entity, @PathVariable String action, @RequestBody(required = false) AdminRequest request) throws Exception {
		// The action segment must match an AdminAction constant name exactly, case included, or
		// valueOf throws IllegalArgumentException, which ends as a 400. A missing body is replaced
		// by an empty AdminRequest, so the handler never receives null.
		return adminHandler.execute(AdminAction.valueOf(action), entityInfo(entity), request != null ? request : new AdminRequest());
	}
	
	@GetMapping("/admin/info")
	public Map<String, List<AdminEntity>> info(@RequestParam(required = false) String manager, @RequestParam(required = false) String entity) {
		return adminHandler.info(manager, entity);
	}
	
	@GetMapping("/admin/grid/{name}")
	public Grid grid(@PathVariable String name) {
		return adminHandler.getGrid(name);
	}
	
	// The audit trail of an entity, of one row when an id is given
	@GetMapping("/audit/{entity}")
	public Page<JsonNode> audit(@PathVariable String entity, @RequestParam(required = false) String id) {
		EntityInfo entityInfo = entityInfo(entity);
		AuditRequest request = AuditRequest.of(entityInfo.getEntityClass());
		if (id != null) {
			// The id is searched as a quoted string anywhere in the stored JSON content, not only
			// in an id field. For id 42 the pattern is %"42"%, so any row whose content holds the
			// quoted text "42" matches.
			request.setFilter(Collections.singletonList(WhereFilter.AND("content", ConditionType.LIKE, "%\"" + id + "\"%")));
		}
		// The audit rows are read through the transaction manager the entity belongs to, not
		// through the default one.
		return auditHandler.getAuditList(entityInfo.getTrxManagerInfo(), request);
	}
	
	@ExceptionHandler(Exception.class)
	public ResponseEntity<Result> error(Exception e) {
		// Every exception, including the lookups above and a bad action name, answers with 400 Bad
		// Request. ErrorUtil.getErrors decides the codes and messages.
		return ResponseEntity.badRequest().body(Result.ERROR(ErrorUtil.getErrors(e).toArray(new CodeMessage[0])));
	}
	
}
