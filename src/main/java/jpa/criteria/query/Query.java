package jpa.criteria.query;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

/**
 * Holds the state of one criteria query: the builder, the query, its root and every registered
 * From (the root, then each join in the order it was added), the subquery, paging and whether the
 * EntityManager closes after the next terminal call. Paging values stay null until set.
 */
public class Query<T> {

    private EntityManager entityManager;
    private Class<T> entityClass;
    private CriteriaBuilder criteriaBuilder;
    private CriteriaQuery<T> criteriaQuery;
    private Root<T> from;
    private final List<From> froms = new ArrayList<>();
    private Subquery subquery;
    private boolean closeEntity;
    private Integer firstResult;
    private Integer maxResults;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setEntityClass(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    public CriteriaBuilder getCriteriaBuilder() {
        return criteriaBuilder;
    }

    public void setCriteriaBuilder(CriteriaBuilder criteriaBuilder) {
        this.criteriaBuilder = criteriaBuilder;
    }

    public CriteriaQuery<T> getCriteriaQuery() {
        return criteriaQuery;
    }

    public void setCriteriaQuery(CriteriaQuery<T> criteriaQuery) {
        this.criteriaQuery = criteriaQuery;
    }

    public Root<T> getFrom() {
        return from;
    }

    public void setFrom(Root<T> from) {
        this.from = from;
    }

    public List<From> getFroms() {
        return froms;
    }

    public Subquery getSubquery() {
        return subquery;
    }

    public void setSubquery(Subquery subquery) {
        this.subquery = subquery;
    }

    public boolean isCloseEntity() {
        return closeEntity;
    }

    public void setCloseEntity(boolean closeEntity) {
        this.closeEntity = closeEntity;
    }

    public Integer getFirstResult() {
        return firstResult;
    }

    public void setFirstResult(Integer firstResult) {
        this.firstResult = firstResult;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(Integer maxResults) {
        this.maxResults = maxResults;
    }

}
