/*
 * Reuses the QueryImp builder for queries that return Tuple rows instead of entities. The three
 * entity-returning terminal methods throw, so getTupleList reads the results, and the count
 * methods are inherited unchanged. getTupleList swaps the shared criteria query's selection for
 * the given attributes, then applies pagination and runs it.
 */
package jpa.criteria.query;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.Selection;
import javax.persistence.metamodel.SingularAttribute;

public class TupleQuery<T> extends QueryImp<T> implements QueryEvent<T> {

    public TupleQuery(EntityManager entityManager, Query query) {
        super(entityManager, query);
    }

    @Override
    public T getSingleResult() {
        // Read rows through getTupleList instead.
        throw new UnsupportedOperationException("Not supported for Tuple Query.");
    }

    @Override
    public List<T> getResultList() {
        throw new UnsupportedOperationException("Not supported for Tuple Query.");
    }

    @Override
    public List<T> getResultList(SingularAttribute... attributes) {
        throw new UnsupportedOperationException("Not supported for Tuple Query.");
    }

    /**
     * ...
     * SELECT field1, field2, ... FROM Entity
     * WHERE <...>
     * @param attributes SingularAttribute
     * @return List
     */
    public List<Tuple> getTupleList(SingularAttribute... attributes) {
        List<Tuple> list = new ArrayList<>();
        try {
            List<Selection<?>> selections = new ArrayList<>();
            // Each attribute resolves through getFrom; one that no registered From declares gives
            // a null selection.
            for (SingularAttribute attribute : attributes)
                selections.add(getExpression(attribute));
            // Replaces the shared selection and is not restored, so later calls on this instance
            // see it.
            getQuery().getCriteriaQuery().multiselect(selections);

            // Built after multiselect so the new selection is part of the query.
            TypedQuery typedQuery = getTypedQuery();
            addPagination(typedQuery);
            list = typedQuery.getResultList();
        } catch (Exception e) {
            // The stack trace goes to stderr and the message to stdout, then the caller gets the
            // exception.
            e.printStackTrace(System.err);
            System.out.println(e.getMessage());
            throw e;
        } finally {
            // Runs on success and failure alike; after closing, later terminal calls fail.
            if (getQuery().isCloseEntity()) getEntityManager().close();
        }
        return list;
    }

}
