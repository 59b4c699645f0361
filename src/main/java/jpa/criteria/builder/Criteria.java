/*
 * Wraps two parallel JPA criteria queries over one entity class behind a single fluent builder:
 * one query selects the entity itself and the other selects tuples. Each shaping call is forwarded
 * to both queries in the same order, so whichever result method is used later sees the same setup.
 * Shaping calls include joins, fetches, distinct, subquery, paging, filters, ordering and
 * closeEntity. Entity lists, single results and counts are read from the regular query, while
 * getTupleList reads from the tuple query. Filters and orders are built separately with where()
 * and orderBy() and take effect only once passed to addWheres or addOrders.
 */
package jpa.criteria.builder;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.criteria.Subquery;
import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;

import jpa.criteria.query.Query;
import jpa.criteria.query.QueryEvent;
import jpa.criteria.query.RegularQuery;
import jpa.criteria.query.TupleQuery;

public class Criteria<T> implements QueryEvent<T> {

    private EntityManager entityManager;
    /**
     * Each builder method below updates both of these, so entity and tuple results are built on
     * the same joins, filters and paging.
     */
    private RegularQuery<T> regularQuery;
    private TupleQuery<T> tupleQuery;

    /**
     * The fields are set only here; a Criteria made with the implicit constructor has null queries
     * and fails on first use. Each call builds two fresh query roots for entityClass from the same
     * EntityManager.
     */
    public static Criteria createCriteriaQuery(EntityManager em, Class entityClass) {
        Criteria criteria = new Criteria();
        criteria.entityManager = em;
        criteria.regularQuery = CriteriaFactory.createCriteria(em, entityClass);
        criteria.tupleQuery = CriteriaFactory.createTupleCriteria(em, entityClass);
        return criteria;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * Returns a new, detached builder on each call; conditions added to it are ignored until it is
     * passed to addWheres.
     */
    public Where where() {
        return new Where();
    }

    public OrderBy orderBy() {
        return new OrderBy();
    }

    /**
     * Reads only the regular query's subquery, even though subQuery also registers one on the
     * tuple query.
     */
    public Subquery getSubQuery() {
        return regularQuery.getSubquery();
    }

    public Query<T> getQuery() {
        return regularQuery.getQuery();
    }

    public Criteria<T> distinct() {
        regularQuery.distinct();
        tupleQuery.distinct();
        return this;
    }

    public Criteria<T> closeEntity() {
        regularQuery.closeEntity();
        tupleQuery.closeEntity();
        return this;
    }

    /**
     * The same paging value goes to both queries, so entity pages and tuple pages line up.
     */
    public Criteria<T> setFirstResult(Integer firstResult) {
        regularQuery.setFirstResult(firstResult);
        tupleQuery.setFirstResult(firstResult);
        return this;
    }

    public Criteria<T> setMaxResults(Integer maxResults) {
        regularQuery.setMaxResults(maxResults);
        tupleQuery.setMaxResults(maxResults);
        return this;
    }

    @Override
    public T getSingleResult() {
        return regularQuery.getSingleResult();
    }

    @Override
    public List<T> getResultList() {
        return regularQuery.getResultList();
    }

    @Override
    public List<T> getResultList(SingularAttribute... attributes) {
        return regularQuery.getResultList(attributes);
    }

    /**
     * The only method that reads from the tuple query; the attributes are passed on as given.
     */
    public List<Tuple> getTupleList(SingularAttribute... attributes) {
        return tupleQuery.getTupleList(attributes);
    }

    /**
     * Counting in all three overloads runs on the regular query only.
     */
    @Override
    public Long count() {
        return regularQuery.count();
    }

    @Override
    public Long count(SingularAttribute attribute) {
        return regularQuery.count(attribute);
    }

    @Override
    public Long count(ListAttribute attribute) {
        return regularQuery.count(attribute);
    }

    /**
     * The subquery is registered on both queries, but getSubQuery exposes only the regular one's.
     */
    @Override
    public Criteria<T> subQuery(Class subQueryClass, SingularAttribute subQueryAttribute) {
        regularQuery.subQuery(subQueryClass, subQueryAttribute);
        tupleQuery.subQuery(subQueryClass, subQueryAttribute);
        return this;
    }

    /**
     * Each join and fetch method below applies the same join to both queries, in call order.
     */
    @Override
    public Criteria<T> innerJoin(ListAttribute attribute) {
        regularQuery.innerJoin(attribute);
        tupleQuery.innerJoin(attribute);
        return this;
    }

    @Override
    public Criteria<T> innerJoin(SingularAttribute attribute) {
        regularQuery.innerJoin(attribute);
        tupleQuery.innerJoin(attribute);
        return this;
    }

    @Override
    public Criteria<T> leftJoin(ListAttribute attribute) {
        regularQuery.leftJoin(attribute);
        tupleQuery.leftJoin(attribute);
        return this;
    }

    @Override
    public Criteria<T> leftJoin(SingularAttribute attribute) {
        regularQuery.leftJoin(attribute);
        tupleQuery.leftJoin(attribute);
        return this;
    }

    @Override
    public Criteria<T> rightJoin(ListAttribute attribute) {
        regularQuery.rightJoin(attribute);
        tupleQuery.rightJoin(attribute);
        return this;
    }

    @Override
    public Criteria<T> rightJoin(SingularAttribute attribute) {
        regularQuery.rightJoin(attribute);
        tupleQuery.rightJoin(attribute);
        return this;
    }

    @Override
    public Criteria<T> innerJoinFetch(ListAttribute attribute) {
        regularQuery.innerJoinFetch(attribute);
        tupleQuery.innerJoinFetch(attribute);
        return this;
    }

    @Override
    public Criteria<T> innerJoinFetch(SingularAttribute attribute) {
        regularQuery.innerJoinFetch(attribute);
        tupleQuery.innerJoinFetch(attribute);
        return this;
    }

    @Override
    public Criteria<T> leftJoinFetch(ListAttribute attribute) {
        regularQuery.leftJoinFetch(attribute);
        tupleQuery.leftJoinFetch(attribute);
        return this;
    }

    @Override
    public Criteria<T> leftJoinFetch(SingularAttribute attribute) {
        regularQuery.leftJoinFetch(attribute);
        tupleQuery.leftJoinFetch(attribute);
        return this;
    }

    @Override
    public Criteria<T> rightJoinFetch(ListAttribute attribute) {
        regularQuery.rightJoinFetch(attribute);
        tupleQuery.rightJoinFetch(attribute);
        return this;
    }

    @Override
    public Criteria<T> rightJoinFetch(SingularAttribute attribute) {
        regularQuery.rightJoinFetch(attribute);
        tupleQuery.rightJoinFetch(attribute);
        return this;
    }

    /**
     * The same Where instance is handed to both queries, so its conditions apply to entity and
     * tuple results alike.
     */
    public Criteria<T> addWheres(Where wheres) {
        regularQuery.addWheres(wheres);
        tupleQuery.addWheres(wheres);
        return this;
    }

    public Criteria<T> addOrders(OrderBy orders) {
        regularQuery.addOrders(orders);
        tupleQuery.addOrders(orders);
        return this;
    }

}
