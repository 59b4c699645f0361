/*
 * Adds nothing to QueryImp; entity queries run through the inherited builder and terminal methods.
 */
package jpa.criteria.query;

import javax.persistence.EntityManager;

public class RegularQuery<T> extends QueryImp<T> implements QueryEvent<T> {

    public RegularQuery(EntityManager entityManager, Query query) {
        super(entityManager, query);
    }

}
