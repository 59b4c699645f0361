package jpa.criteria.query;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.ListJoin;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;
import javax.persistence.criteria.Subquery;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;

import jpa.criteria.builder.OrderBy;
import jpa.criteria.builder.Where;
import jpa.criteria.builder.where.Condition;

/**
 * Works on one shared Query holder, so every builder call changes the same criteria query. When
 * closeEntity was set, every terminal method closes the EntityManager in its finally block, even
 * on failure. Any later terminal call on this instance then fails.
 */
public class QueryImp<T> implements QueryEvent<T> {

    private final EntityManager entityManager;
    private final Query<T> query;

    public QueryImp(EntityManager entityManager, Query query) {
        this.entityManager = entityManager;
        this.query         = query;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public Query<T> getQuery() {
        return query;
    }

    public Subquery getSubquery() {
        return query.getSubquery();
    }

    /**
     * SELECT DISTINCT * FROM Enity
     * WHERE <...>
     * @return Query
     */
    public Query<T> distinct() {
        // Changes the shared criteria query, so it affects every later terminal call. It returns
        // the holder, not this.
        this.query.getCriteriaQuery().distinct(true);
        return getQuery();
    }

    /**
     * Setting if the entity should be closed 
     * after returning the results.
     * @return Query
     */
    public Query<T> closeEntity() {
        // Takes effect in the finally block of the next terminal method, so only one query can run
        // afterwards.
        query.setCloseEntity(true);
        return getQuery();
    }

    /**
     * SELECT * FROM Enity
     * WHERE <...>
     * (First result position)
     * @param firstResult
     * @return Query
     */
    public Query<T> setFirstResult(Integer firstResult) {
        // Stored only. addPagination applies it to result queries; the count methods never page.
        query.setFirstResult(firstResult);
        return getQuery();
    }

    /**
     * SELECT * FROM Enity
     * WHERE <...>
     * (Max results)
     * @param maxResults
     * @return Query
     */
    public Query<T> setMaxResults(Integer maxResults) {
        query.setMaxResults(maxResults);
        return getQuery();
    }
    
    /**
     * Returns the criteria query typed for counting.
     * @return CriteriaQuery
     */
    public CriteriaQuery<Long> getCriteriaCount() {
        // This is the same criteria query with an unchecked cast. The count methods call select on
        // it and clear its ordering, then put both back for any later query on this instance.
        return (CriteriaQuery<Long>) query.getCriteriaQuery();
    }

    /**
     * Returns Typed query
     * @return TypedQuery
     */
    public TypedQuery<T> getTypedQuery() {
        // Builds a new TypedQuery on every call, without paging. Callers apply addPagination
        // themselves.
        return entityManager.createQuery(query.getCriteriaQuery());
    }
    
    /**
     * SELECT * FROM Enity
     * WHERE <...>
     * @return Object
     */
    @Override
    public T getSingleResult() {
        T t = null;
        try {
            TypedQuery<T> typedQuery = getTypedQuery();
            addPagination(typedQuery);
            // No row is caught below, so the method returns null. More than one row, or any other
            // failure, reaches the caller.
            t = typedQuery.getSingleResult();
        } catch (NoResultException e) {
            System.out.println(e.getMessage());
        } finally {
            if (query.isCloseEntity()) entityManager.close();
        }
        return t;
    }
    
    /**
     * SELECT * FROM Enity
     * WHERE <...>
     * @return List<Object>
     */
    @Override
    public List<T> getResultList() {
        // A failure is printed and then thrown on to the caller.
        List<T> list = new ArrayList<>();
        try {
            TypedQuery<T> typedQuery = getTypedQuery();
            addPagination(typedQuery);
            list = typedQuery.getResultList();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            throw e;
        } finally {
            if (query.isCloseEntity()) entityManager.close();
        }
        return list;
    }
    
    /**
     * Returns a list of entities with specific fields in the select statement of the query.
     * @param attributes SingularAttribute
     * @return List
     */
    @Override
    public List<T> getResultList(SingularAttribute... attributes) {
        List<T> list = new ArrayList<>();
        try {
            List<Selection<?>> selections = new ArrayList<>();
            // Each attribute must be declared by the class of a registered From (the root or a
            // join) or by a superclass of it, or getExpression gives null.
            for (SingularAttribute attribute : attributes)
                selections.add(getExpression(attribute));
            // Replaces the selection on the shared criteria query, so the change stays for later
            // calls.
            query.getCriteriaQuery().multiselect(selections);
            
            TypedQuery<T> typedQuery = getTypedQuery();
            addPagination(typedQuery);
            list = typedQuery.getResultList();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            throw e;
        } finally {
            if (query.isCloseEntity()) entityManager.close();
        }
        return list;
    }

    /**
     * SELECT COUNT(T) FROM Enity
     * WHERE <...>
     * @return Long
     */
    @Override
    public Long count() {
        long count = 0L;
        Selection selection = query.getCriteriaQuery().getSelection();
        // Some providers give null here, not an empty list, when no ordering was ever set.
        List<Order> orders = query.getCriteriaQuery().getOrderList();
        try {
            CriteriaQuery<Long> criteriaCount = getCriteriaCount();
            criteriaCount.orderBy(new ArrayList<>());
            // countDistinct of the root counts each entity once even when joins repeat its row.
            // For example, one entity joined to 3 list children gives 3 rows but a count of 1.
            criteriaCount.select(query.getCriteriaBuilder().countDistinct(query.getFrom()));
            count = entityManager.createQuery(criteriaCount).getSingleResult();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            throw e;
        } finally {
            if (orders != null) query.getCriteriaQuery().orderBy(orders);
            query.getCriteriaQuery().select(selection);
            if (query.isCloseEntity()) entityManager.close();
        }
        return count;
    }

    /**
     * SELECT COUNT(DISTINCT Column) FROM Entity
     * WHERE <...>
     * @param attribute SingularAttribute
     * @return Long
     */
    @Override
    public Long count(SingularAttribute attribute) {
        long count = 0L;
        Selection selection = query.getCriteriaQuery().getSelection();
        List<Order> orders = query.getCriteriaQuery().getOrderList();
        try {
            CriteriaQuery<Long> criteriaCount = getCriteriaCount();
            criteriaCount.orderBy(new ArrayList<>());
            // Resolved against the root only, so the attribute must belong to the root entity, not
            // to a join.
            criteriaCount.select(query.getCriteriaBuilder().countDistinct(query.getFrom().get(attribute)));
            count = entityManager.createQuery(criteriaCount).getSingleResult();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            throw e;
        } finally {
            if (orders != null) query.getCriteriaQuery().orderBy(orders);
            query.getCriteriaQuery().select(selection);
            if (query.isCloseEntity()) entityManager.close();
        }
        return count;
    }

    /**
     * SELECT COUNT(DISTINCT Field) FROM Entity
     * WHERE <...>
     * @param attribute ListAttribute
     * @return Long
     */
    @Override
    public Long count(ListAttribute attribute) {
        long count = 0L;
        Selection selection = query.getCriteriaQuery().getSelection();
        List<Order> orders = query.getCriteriaQuery().getOrderList();
        try {
            CriteriaQuery<Long> criteriaCount = getCriteriaCount();
            criteriaCount.orderBy(new ArrayList<>());
            // Counts the distinct values of the collection path, resolved against the root only.
            criteriaCount.select(query.getCriteriaBuilder().countDistinct(query.getFrom().get(attribute)));
            count = entityManager.createQuery(criteriaCount).getSingleResult();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            throw e;
        } finally {
            if (orders != null) query.getCriteriaQuery().orderBy(orders);
            query.getCriteriaQuery().select(selection);
            if (query.isCloseEntity()) entityManager.close();
        }
        return count;
    }

    /**
     * SELECT * FROM Enity
     * WHERE ...
     *  IN (SELECT subquery FROM OtherEntity WHERE <...>)
     * @param subQueryClass Other entity class.
     * @param subQueryAttribute The subquery attribute (get subquery).
     * @return This Query class
     */
    @Override
    public QueryEvent<T> subQuery(Class subQueryClass, SingularAttribute subQueryAttribute){
        // Only builds the subquery, selecting one attribute from a new root of subQueryClass, and
        // stores it on the holder. Nothing here adds it to the outer where.
        Subquery subquery = query.getCriteriaQuery().subquery(subQueryClass);
        Root root = subquery.from(subQueryClass);
        subquery.select(root.get(subQueryAttribute));
        query.setSubquery(subquery);
        return this;
    }

    /**
     * SELECT * FROM Enity INNER JOIN Enity.field AS field
     * ON Enity.idOtherEntity = field.Enity...
     * WHERE <...>
     * @param field
     * @return This Query class
     */
    @Override
    public QueryImp<T> innerJoin(ListAttribute field) {
        try {
            // The parent is the first registered From whose type is the attribute's declaring
            // class. If none matches, the join is skipped without any error.
            From parent = getFrom(field);
            if (parent == null) return this;
            ListJoin join = parent.join(field);
            // Registering the join lets later attributes of the joined entity resolve, and lets
            // further joins chain from it in order.
            query.getFroms().add(join);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return this;
    }

    /**
     * SELECT * FROM Enity INNER JOIN Enity.field AS field
     * WHERE <...>
     * @param field
     * @return This Query class
     */
    @Override
    public QueryImp<T> innerJoin(SingularAttribute field) {
        try {
            From parent = getFrom(field);
            if (parent == null) return this;
            Join join = parent.join(field);
            query.getFroms().add(join);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return this;
    }

    /**
     * SELECT * FROM Enity LEFT JOIN Enity.field AS field
     * WHERE <...>
     * @param field
     * @return This Query class
     */
    @Override
    public QueryImp<T> leftJoin(ListAttribute field) {
        try {
            From parent = getFrom(field);
            if (parent == null) return this;
            ListJoin join = parent.join(field, JoinType.LEFT);
            query.getFroms().add(join);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return this;
    }

    /**
     * SELECT * FROM Enity LEFT JOIN Enity.field AS field
     * WHERE <...>
     * @param field
     * @return This Query class
     */
    @Override
    public QueryImp<T> leftJoin(SingularAttribute field) {
        try {
            From parent = getFrom(field);
            if (parent == null) return this;
            Join join = parent.join(field, JoinType.LEFT);
            query.getFroms().add(join);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return this;
    }

    /**
     * SELECT * FROM Enity RIGHT JOIN Enity.field AS field
     * WHERE <...>
     * @param field
     * @return This Query class
     */
    @Override
    public QueryImp<T> rightJoin(ListAttribute field) {
        try {
            From parent = getFrom(field);
            if (parent == null) return this;
            // JPA does not require providers to support right outer joins. A provider that rejects
            // one fails here, and the error is printed and thrown on to the caller.
            ListJoin join = parent.join(field, JoinType.RIGHT);
            query.getFroms().add(join);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            throw e;
        }
        return this;
    }

    /**
     * SELECT * FROM Enity RIGHT JOIN Enity.field AS field
     * WHERE <...>
     * @param field
     * @return This Query class
     */
    @Override
    public QueryImp<T> rightJoin(SingularAttribute field) {
        try {
            From parent = getFrom(field);
            if (parent == null) return this;
            Join join = parent.join(field, JoinType.RIGHT);
            query.getFroms().add(join);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            throw e;
        }
        return this;
    }

    /**
     * SELECT * FROM Enity INNER JOIN FETCH Enity.field AS field
     * ON Enity.idOtherEntity = field.Enity...
     * WHERE <...>
     * @param field
     * @return This Query class
     */
    @Override
    public QueryImp<T> innerJoinFetch(ListAttribute field) {
        try {
            From parent = getFrom(field);
            if (parent == null) return this;
            // fetch runs before the cast. If the returned Fetch is not also a From, the fetch
            // stays in the query but is not registered for later attributes.
            From joinFrom = (From)parent.fetch(field);
            query.getFroms().add(joinFrom);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return this;
    }

    /**
     * SELECT * FROM Enity INNER JOIN FETCH Enity.field AS field
     * WHERE <...>
     * @param field
     * @return This Query class
     */
    @Override
    public QueryImp<T> innerJoinFetch(SingularAttribute field) {
        try {
            From parent = getFrom(field);
            if (parent == null) return this;
            From joinFrom = (From)parent.fetch(field);
            query.getFroms().add(joinFrom);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return this;
    }

    /**
     * SELECT * FROM Enity LEFT JOIN FETCH Enity.field AS field
     * WHERE <...>
     * @param field
     * @return This Query class
     */
    @Override
    public QueryImp<T> leftJoinFetch(ListAttribute field) {
        try {
            From parent = getFrom(field);
            if (parent == null) return this;
            From joinFrom = (From)parent.fetch(field, JoinType.LEFT);
            query.getFroms().add(joinFrom);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return this;
    }

    /**
     * SELECT * FROM Enity LEFT JOIN FETCH Enity.field AS field
     * WHERE <...>
     * @param field
     * @return This Query class
     */
    @Override
    public QueryImp<T> leftJoinFetch(SingularAttribute field) {
        try {
            From parent = getFrom(field);
            if (parent == null) return this;
            From joinFrom = (From)parent.fetch(field, JoinType.LEFT);
            query.getFroms().add(joinFrom);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return this;
    }

    /**
     * SELECT * FROM Enity RIGHT JOIN FETCH Enity.field AS field
     * WHERE <...>
     * @param field
     * @return This Query class
     */
    @Override
    public QueryImp<T> rightJoinFetch(ListAttribute field) {
        try {
            From parent = getFrom(field);
            if (parent == null) return this;
            From joinFrom = (From)parent.fetch(field, JoinType.RIGHT);
            query.getFroms().add(joinFrom);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            throw e;
        }
        return this;
    }

    /**
     * SELECT * FROM Enity RIGHT JOIN FETCH Enity.field AS field
     * WHERE <...>
     * @param field
     * @return This Query class
     */
    @Override
    public QueryImp<T> rightJoinFetch(SingularAttribute field) {
        try {
            From parent = getFrom(field);
            if (parent == null) return this;
            From joinFrom = (From)parent.fetch(field, JoinType.RIGHT);
            query.getFroms().add(joinFrom);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            throw e;
        }
        return this;
    }

    /**
     * ...
     * WHERE (and1 AND and2 ...)
     *          AND (or1 OR or2 ...)
     * @param wheres
     * @return This Query class
     */
    @SuppressWarnings("unchecked")
    public QueryImp<T> addWheres(Where wheres) {
        // A null argument leaves any existing where untouched.
        if (wheres == null) {
            return this;
        }

        List<Predicate> and = new ArrayList<>();
        List<Predicate> or  = new ArrayList<>();

        // Entries come in the order they were added, which sets the order of predicates within
        // each group.
        for (Map.Entry<Attribute, Where> entry : wheres.getWheres()) {
            Expression field = getExpression(entry.getKey());
            // Skips only this entry; the later ones still apply.
            if (field == null) {
                continue;
            }

            Where where = entry.getValue();
            Predicate predicate = null;

            switch (where.operation) {
                case EQUAL:
                    if (where.toLowerCase) {
                        // Only the column is lowered, so the value must already be lower case. For
                        // example, a value of "Test" never matches.
                        predicate = query.getCriteriaBuilder().equal(query.getCriteriaBuilder().lower(field), where.value);
                    } else {
                        predicate = query.getCriteriaBuilder().equal(field, where.value);
                    }
                    break;
                case NOT_EQUAL:
                    if (where.toLowerCase) {
                        predicate = query.getCriteriaBuilder().equal(query.getCriteriaBuilder().lower(field), where.value).not();
                    } else {
                        predicate = query.getCriteriaBuilder().equal(field, where.value).not();
                    }
                    break;
                case LIKE:
                    // Non-String fields are cast to String so LIKE can run on them. For example, a
                    // value of 12 gives the pattern "%12%", which matches 3120.
                    if (!field.getJavaType().equals(String.class)) {
                        if (where.toLowerCase) {
                            // The value is wrapped in % on both sides, which makes this a contains
                            // match. Any % or _ in the value also act as wildcards, and a null
                            // value becomes the pattern "%null%".
                            predicate = query.getCriteriaBuilder().like(query.getCriteriaBuilder().lower(field.as(String.class)), "%" + where.value + "%");
                        } else {
                            predicate = query.getCriteriaBuilder().like(field.as(String.class), "%" + where.value + "%");
                        }
                    } else {
                        if (where.toLowerCase) {
                            predicate = query.getCriteriaBuilder().like(query.getCriteriaBuilder().lower(field), "%" + where.value + "%");
                        } else {
                            predicate = query.getCriteriaBuilder().like(field, "%" + where.value + "%");
                        }
                    }
                    break;
                case NOT_LIKE:
                    if (!field.getJavaType().equals(String.class)) {
                        if (where.toLowerCase) {
                            predicate = query.getCriteriaBuilder().like(query.getCriteriaBuilder().lower(field.as(String.class)), "%" + where.value + "%").not();
                        } else {
                            predicate = query.getCriteriaBuilder().like(field.as(String.class), "%" + where.value + "%").not();
                        }
                    } else {
                        if (where.toLowerCase) {
                            predicate = query.getCriteriaBuilder().like(query.getCriteriaBuilder().lower(field), "%" + where.value + "%").not();
                        } else {
                            predicate = query.getCriteriaBuilder().like(field, "%" + where.value + "%").not();
                        }
                    }
                    break;
                case IN:
                    // The value must be a List. There is no try here, so a ClassCastException
                    // leaves addWheres.
                    predicate = field.in((List)where.value);
                    break;
                case NOT_IN:
                    predicate = field.in((List)where.value).not();
                    break;
                case BETWEEN:
                    // Both bounds are cast to Date, with value as the lower bound and target as
                    // the upper. BETWEEN includes both ends.
                    predicate = query.getCriteriaBuilder().between(field, (Date)where.value, (Date)where.target);
                    break;
                case NOT_BETWEEN:
                    predicate = query.getCriteriaBuilder().between(field, (Date)where.value, (Date)where.target).not();
                    break;
            }
            if (predicate == null) {
                break;
            }

            if (where.condition == Condition.AND) {
                and.add(predicate);
            } else {
                or.add(predicate);
            }
        }

        // With no predicates the where is not touched. Otherwise where() replaces any earlier
        // restriction, so a second addWheres call discards the first.
        if (!and.isEmpty() || !or.isEmpty()) {
            if ( !and.isEmpty() &&  or.isEmpty()) {
                query.getCriteriaQuery().where(query.getCriteriaBuilder().and(and.toArray(new Predicate[and.size()])));
            } else if ( and.isEmpty() && !or.isEmpty()) {
                query.getCriteriaQuery().where(query.getCriteriaBuilder().or(or.toArray(new Predicate[or.size()])));
            } else {
                // The two groups are combined with AND. For example, and1, and2, or1 and or2 give
                // (and1 AND and2) AND (or1 OR or2).
                query.getCriteriaQuery().where(
                    query.getCriteriaBuilder().and(and.toArray(new Predicate[and.size()])),
                    query.getCriteriaBuilder().or(or.toArray(new Predicate[or.size()]))
                );
            }
        }

        return this;
    }

    /**
     * ...
     * [ ORDER BY column ASC ]
     * @param orders
     * @return This Query class
     */
    public QueryImp<T> addOrders(OrderBy orders) {
        if (orders == null) return this;
        List<Order> ordersList = new ArrayList<>();
        orders.getOrderBys().forEach(o -> {
            Expression field = null;
            // A String name is resolved against the root only, and an Attribute against the
            // registered froms. Other types, or attributes that do not resolve, are skipped.
            if (o.field instanceof String) {
                field = getExpression((String)o.field);
            } else if (o.field instanceof Attribute) {
                field = getExpression((Attribute)o.field);
            }
            if (field != null) {
                if (o.ascendent) {
                    ordersList.add(query.getCriteriaBuilder().asc(field));
                } else {
                    ordersList.add(query.getCriteriaBuilder().desc(field));
                }
            }
        });
        // Replaces any earlier ordering. A list left empty clears the ordering, but a null
        // argument returns above and keeps it.
        query.getCriteriaQuery().orderBy(ordersList);
        return this;
    }

    /**
     * Add pagination
     * @param typedQuery 
     */
    public void addPagination(TypedQuery typedQuery) {
        // A null value keeps the provider default. Only the values that were set are applied.
        if (query.getFirstResult() != null) typedQuery.setFirstResult(query.getFirstResult());
        if (query.getMaxResults()  != null) typedQuery.setMaxResults(query.getMaxResults());
    }

    /**
     * Searches for the Entity from which the attribute is requested.
     * @param attribute
     * @return From
     */
    public From getFrom(Attribute attribute) {
        // The From's class must be the declaring class or a subclass of it, so an attribute declared
        // on a superclass also matches. When an entity appears more than once, the first registered
        // From wins.
        for (From f : query.getFroms()) {
            if (attribute.getJavaMember().getDeclaringClass().isAssignableFrom(f.getJavaType())) {
                return f;
            }
        }
        return null;
    }

    /**
     * Use to return criteria field.
     * @param attribute
     * @return Expression
     */
    public Expression getExpression(Attribute attribute) {
        From f = getFrom(attribute);
        if (f == null) return null;
        Expression field = null;
        if (attribute.getJavaMember().getDeclaringClass().isAssignableFrom(f.getJavaType())) {
            // Attributes that are neither singular nor list, such as sets or maps, give null.
            if (attribute instanceof SingularAttribute) {
                field = f.get((SingularAttribute)attribute);
            } else if (attribute instanceof ListAttribute) {
                field = f.get((ListAttribute)attribute);
            }
        }
        return field;
    }

    /**
     * Use to return criteria field.
     * @param attribute
     * @return Expression
     */
    public Expression getExpression(String attribute) {
        // Resolves the name against the root only. JPA throws IllegalArgumentException for an
        // unknown name.
        return query.getFrom().get(attribute);
    }

}
