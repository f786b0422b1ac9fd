/*
 * Spring Data repository for AuditObject rows keyed by a String id, with paging, sorting and
 * query-by-example lookups.
 */
package com.github.alsazo.audit.jpa;

import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.QueryByExampleExecutor;

public interface AuditRepository extends PagingAndSortingRepository<AuditObject, String>, QueryByExampleExecutor<AuditObject> { }
