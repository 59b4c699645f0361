/*
 * Builds the two Query holders that Criteria pairs. One holder's criteria query selects the entity
 * root, and the other is a tuple query over the same entity with no selection set here. Both
 * record their root as the main from and add it to the froms list before being wrapped.
 */
package jpa.criteria.builder;

import javax.persistence.EntityManager;
import javax.persistence.criteria.Root;

import jpa.criteria.query.Query;
import jpa.criteria.query.RegularQuery;
import jpa.criteria.query.TupleQuery;

public class CriteriaFactory<T> {

    public static <T> RegularQuery<T> createCriteria(EntityManager em, Class<T> entityClass) {
        Query<T> query = new Query<>();

        query.setEntityManager(em);
        query.setEntityClass(entityClass);
        // The builder must be stored before the next line, which reads it back through the getter
        // to create the query.
        query.setCriteriaBuilder(em.getCriteriaBuilder());
        query.setCriteriaQuery(query.getCriteriaBuilder().createQuery(entityClass));

        Root<T> from = query.getCriteriaQuery().from(entityClass);
        query.setFrom(from);
        query.getFroms().add(from);
        query.getCriteriaQuery().select(from);

        return new RegularQuery<>(em, query);
    }

    public static <T> TupleQuery<T> createTupleCriteria(EntityManager em, Class<T> entityClass) {
        // raw type: the criteria query here selects tuples, not the entity type
        Query query = new Query<>();

        query.setEntityManager(em);
        query.setEntityClass(entityClass);
        query.setCriteriaBuilder(em.getCriteriaBuilder());
        // Unlike createCriteria, no select is applied, so the tuple query's selection is left for
        // later.
        query.setCriteriaQuery(query.getCriteriaBuilder().createTupleQuery());

        Root<T> from = query.getCriteriaQuery().from(entityClass);
        query.setFrom(from);
        query.getFroms().add(from);

        return new TupleQuery<>(em, query);
    }

}
