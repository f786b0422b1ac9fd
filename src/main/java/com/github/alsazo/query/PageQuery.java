/*
 * Builds and runs a paged HQL query for an admin listing request. Callers supply the query body
 * after the select clause, plus optional ordering, grouping, replacements, selected fields and a
 * row mapper through fluent setters. execute then appends the request filters with positional
 * parameters, resolves GROUP BY and ORDER BY paths against the root alias, and runs everything in
 * one transaction. An optional count query fills the record total. The data query is paged, or
 * left unpaged when all rows are requested, and its rows are either mapped through PopulateSelect
 * or returned as entities with requested lazy fields loaded.
 */
package com.github.alsazo.query;

import com.github.alsazo.entity.EntityHelper;
import com.github.alsazo.entity.EntitySessionCallable;
import com.github.alsazo.info.EntityInfo;
import com.github.alsazo.info.TrxManagerInfo;
import com.github.alsazo.object.AdminRequest;
import com.github.alsazo.object.Page;
import com.github.alsazo.object.WhereFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class PageQuery<T> {

    // for translate entity field
    private class FieldReplace {
        private String field;
        private String alias;
        private EntityInfo entityInfo;
        private FieldReplace(String field, Class<?> clazz, String alias) {
            this.field = field;
            this.entityInfo = trxManagerInfo.getEntityInfo(clazz);
            this.alias = alias;
        }
    }
    
    /**
     * Turns one result row of a custom select, plus the names of fields to load, into a page item;
     * a null result is dropped only when ignorePopulateNull is TRUE.
     */
    public static interface PopulateSelect<T> {
        public T onItems(Object[] item, String[] fieldsToLoad);
    }
    
    private final TrxManagerInfo       trxManagerInfo;
    private final AdminRequest         adminRequest;
    /**
     * Field names handed to lazy loading or to PopulateSelect; being a set, a name given both in
     * the request and through addLoadField counts once.
     */
    private final Set<String>          loadFields    = new HashSet<String>();
    private final String               alias;        
    /**
     * Query text after the select clause; execute appends the filter block to it with AND, so the
     * text given to setQuery must already contain a WHERE clause.
     */
    private StringBuilder              query         = new StringBuilder();
    /**
     * Values bound at position index plus one; prepareFilter passes EntityHelper.condition the
     * next free position so the query text and this list stay aligned.
     */
    private List<Object>               parameters    = new ArrayList<Object>();
    /**
     * Plain substring replacements applied to filter, group and order paths after they are
     * prefixed, in the sorted key order of the TreeMap.
     */
    private Map<String, String>        replace       = new TreeMap<String, String>();
    private List<String>               defaultOrders = new ArrayList<String>();
    private List<String>               groups        = new ArrayList<String>();
    private Map<String,FieldReplace>   replaceFields = new HashMap<String, FieldReplace>();
    private List<String>               selectFields;
    private Boolean                    ignorePopulateNull = Boolean.FALSE;
    private PopulateSelect<T>          populateSelect;
    
    public PageQuery(TrxManagerInfo trxManagerInfo, AdminRequest adminRequest, String alias) {
        this.trxManagerInfo = trxManagerInfo;
        this.adminRequest   = adminRequest;
        if (adminRequest.getLoads() != null) {
            loadFields.addAll(adminRequest.getLoads());
        }
        this.alias        = alias;
    }
    
    public List<Object> getParameters() {
        return parameters;
    }
    
    public PageQuery<T> setQuery(String query) {
        // Appends rather than replaces, so repeated calls concatenate fragments.
        this.query.append(query);
        return this;
    }
    
    public PageQuery<T> setDefaultOrder(String... defaultOrders) {
        // Used only when the request carries no order of its own.
        this.defaultOrders = Arrays.asList(defaultOrders);
        return this;
    }
    
    public PageQuery<T> setGroup(String... groups) {
        this.groups = Arrays.asList(groups);
        return this;
    }
    
    // Field replacement
    public PageQuery<T> addReplace(String field, String alias) {
        this.replace.put(field, alias);
        return this;
    }
    
    // Select field
    public PageQuery<T> addSelect(String... alias) {
        // Replaces any earlier selection; when empty or never set, the root alias is selected and
        // rows are entities.
        this.selectFields = Arrays.asList(alias);
        return this;
    }
    
    public PageQuery<T> addFieldReplace(String field, Class<?> clazz, String alias) {
        this.replaceFields.put(field, new FieldReplace(field, clazz, alias));
        return this;
    }
    
    public PageQuery<T> addLoadField(String field) {
        this.loadFields.add(field);
        return this;
    }
    
    public PageQuery<T> setIgnorePopulateNull(Boolean ignorePopulateNull) {
        this.ignorePopulateNull = ignorePopulateNull;
        return this;
    }
    
    public PageQuery<T> setPopulateSelect(PopulateSelect<T> populateSelect) {
        this.populateSelect = populateSelect;
        return this;
    }
    
    /**
     * Appends to query and parameters, so every setter must be called before this.
     */
    public Page<T> execute() {
        // Parsing filter
        if (adminRequest.getFilter() != null && !adminRequest.getFilter().isEmpty()) {
            EntityInfo entityInfo = trxManagerInfo.getEntityInfo(adminRequest.getType());
            // Filters go into one parenthesised block seeded with 1=1, the same shape
            // prepareFilter uses for nested groups.
            query.append(" AND ").append("(1=1 ");
            for (WhereFilter filter : adminRequest.getFilter()) {
                prepareFilter(filter, entityInfo);
            }
            query.append(")");
        }
        // Grouping field
        String groupBy = "";
        if (!groups.isEmpty()) {
            for (String group : groups) {
                int dotidx = group.indexOf(".");
                if (dotidx != -1) {
                    // A path whose first segment has a FieldReplace is rewritten onto that alias,
                    // otherwise the root alias is prefixed; with alias e and dept mapped to d,
                    // groups dept.name and status give d.name,e.status.
                    FieldReplace fieldReplace = replaceFields.get(group.substring(0, dotidx));
                    if (fieldReplace != null) {
                        groupBy += group.replace(fieldReplace.field + ".", fieldReplace.alias + ".") + ",";
                        continue;
                    }
                }
                groupBy += (alias + "." + group + ",");
            }
            if (!groupBy.isEmpty()) {
                groupBy = groupBy.substring(0, groupBy.length() - 1);
                // Replacements run on the whole joined clause, so with e.owner mapped to o,
                // e.owner.name becomes o.name.
                for (String key : replace.keySet()) {
                    groupBy = groupBy.replace(key, replace.get(key));
                }
                groupBy = " GROUP BY " + groupBy;
            }
        }
        // Sorting field
        List<String> orders = adminRequest.getOrder();
        if (orders == null || orders.isEmpty()) {
            orders = defaultOrders;
        }
        String orderBy = "";
        if (!orders.isEmpty()) {
            for (String order : orders) {
                boolean asc = true;
                // A leading minus means descending: -dept.name with dept mapped to d becomes
                // d.name DESC.
                if (order.startsWith("-")) {
                    asc   = false;
                    order = order.substring(1);
                }
                EntityHelper.fieldPath(order);
                int dotidx = order.indexOf(".");
                if (dotidx != -1) {
                    FieldReplace fieldReplace = replaceFields.get(order.substring(0, dotidx));
                    if (fieldReplace != null) {
                        orderBy += order.replace(fieldReplace.field + ".", fieldReplace.alias + ".") + (asc ? " ASC" : " DESC") + ",";
                        continue;
                    }
                }
                orderBy += (alias + "." + order + (asc ? " ASC" : " DESC") + ",");
            }
            if (!orderBy.isEmpty()) {
                orderBy = orderBy.substring(0, orderBy.length() - 1);
                for (String key : replace.keySet()) {
                    orderBy = orderBy.replace(key, replace.get(key));
                }
                orderBy = " ORDER BY " + orderBy;
            }
        }
        final String fGroupBy = groupBy;
        final String fOrderBy = orderBy;
        return trxManagerInfo.transaction(new EntitySessionCallable<Page<T>>() {
            @Override
            public Page<T> call(Session session) throws Exception {
                boolean isAll = false;
                Page<T> page;
                if (adminRequest.getPage() != null) {
                    isAll = Boolean.TRUE.equals(adminRequest.getPage().getAll());
                    page = Page.of(adminRequest.getPage().getIndex(), adminRequest.getPage().getSize());
                    page.setCount(adminRequest.getPage().getCount());
                }
                else {
                    page = Page.empty();
                }
                String hql = query.toString();
                // count
                if (!isAll && Boolean.TRUE.equals(page.getCount())) {
                    Query query = session.createQuery("select count(" + alias + ") " + hql + fGroupBy);
                    for (int i = 0; i < parameters.size(); i++) {
                        query.setParameter(i+1, parameters.get(i));
                    }
                    // With GROUP BY the count query yields one row per group, so the row count is
                    // the number of groups; without it a single count value comes back.
                    Long records = fGroupBy.isEmpty() ? (Long)query.getSingleResult() : Long.valueOf(query.getResultList().size());
                    page.setRecords(records);
                    // No matching records: the data query is skipped and the page returns without
                    // data.
                    if (records == 0) {
                        return page;
                    }
                }
                String fields = "";
                if (selectFields == null || selectFields.isEmpty()) {
                    fields = alias;
                }
                else {
                    for (String subalias : selectFields) {
                        fields += (subalias + ",");
                    }
                    fields = fields.substring(0, fields.length() - 1);
                }
                Query query = session.createQuery("select " + fields + " " + hql + fGroupBy + fOrderBy);
                for (int i = 0; i < parameters.size(); i++) {
                    query.setParameter(i+1, parameters.get(i));
                }
                if (!isAll) {
                    // Page index is 1-based: index 3 with size 20 starts at row 40 and reads at
                    // most 20 rows.
                    query.setFirstResult((page.getIndex() - 1) * page.getSize());
                    query.setMaxResults(page.getSize());
                }
                else {
                    // Unpaged results clear all paging metadata and mark the page as all.
                    page.setIndex(null);
                    page.setSize(null);
                    page.setRecords(null);
                    page.setTotal(null);
                    page.setCount(null);
                    page.setAll(isAll);
                }
                if (populateSelect != null) {
                    List<T> data = new ArrayList<T>();
                    List<Object[]> items = query.getResultList();
                    if (items != null) {
                        String[] fieldsTobeLoad = loadFields.toArray(new String[0]);
                        // Rows are taken from the front of the result list one by one, which
                        // empties that list as data is built.
                        while (!items.isEmpty()) {
                            Object[] item = items.remove(0);
                            T t = populateSelect.onItems(item, fieldsTobeLoad);
                            if (t == null && Boolean.TRUE.equals(ignorePopulateNull)) {
                                continue;
                            }
                            data.add(t);
                        }
                    }
                    page.setData(data);
                }
                else {
                    // Entity results: fields in loadFields are loaded through the request type's
                    // entity metadata while the session of this transaction is still open.
                    List<T> data = query.getResultList();
                    page.setData(data);
                    // Load lazy field
                    trxManagerInfo.getEntityInfo(adminRequest.getType()).loadLazy(page, new ArrayList<String>(loadFields));
                }
                return page;
            }
        });
    }
    
    /**
     * Appends one filter to query, recursing into nested groups: a group emits its logical
     * operator, a 1=1 seed and its children, then a closing bracket. A leaf is rendered by
     * EntityHelper.condition, which returns clause text and up to two values; the second is kept
     * only when the first exists, so positions stay contiguous.
     */
    private void prepareFilter(WhereFilter filter, EntityInfo entityInfo) {
        if (filter.getFilter() != null && !filter.getFilter().isEmpty()) {
            query.append(" ").append(filter.getLogical()).append("(1=1");
            for (WhereFilter child : filter.getFilter()) {
                prepareFilter(child, entityInfo);
            }
            query.append(")");
            return;
        }
        FieldReplace fieldReplace;
        String qlField, field;
        int dotidx = EntityHelper.fieldPath(filter.getField()).indexOf(".");
        if (dotidx != -1) {
            fieldReplace = replaceFields.get(filter.getField().substring(0, dotidx));
            // Path on a mapped join: the clause targets the join alias and the field is resolved
            // against that alias's entity, e.g. dept.name with dept mapped to d gives clause field
            // d.name and entity field name.
            if (fieldReplace != null) {
                qlField = fieldReplace.alias + filter.getField().substring(dotidx);
                field   = filter.getField().substring(dotidx + 1);
                Object[] conditions = EntityHelper.condition(parameters.size() + 1, 
                        fieldReplace.entityInfo, qlField, filter.getCondition(), filter.getLogical(), field, filter.getValue());
                query.append(conditions[0]);
                if (conditions[1] != null) {
                    parameters.add(conditions[1]);
                    if (conditions[2] != null) {
                        parameters.add(conditions[2]);
                    }
                }
                return;
            }
        }
        // Otherwise the root alias is prefixed, the replacement map applies, and the field is
        // resolved against the request's entity type.
        qlField = alias + "." + filter.getField();
        for (String key : replace.keySet()) {
            qlField = qlField.replace(key, replace.get(key));
        }
        field = filter.getField();
        Object[] conditions = EntityHelper.condition(parameters.size() + 1, entityInfo, qlField, filter.getCondition(), filter.getLogical(), field, filter.getValue());
        query.append(conditions[0]);
        if (conditions[1] != null) {
            parameters.add(conditions[1]);
            if (conditions[2] != null) {
                parameters.add(conditions[2]);
            }
        }
    }
    
}
