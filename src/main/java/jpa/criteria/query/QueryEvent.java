package jpa.criteria.query;

import java.util.List;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;

/**
 * Fluent contract over one entity type T. The join and subQuery methods return a QueryEvent so
 * calls can chain, and the terminal methods run the query built so far. A join registers its
 * target, so where and order attributes declared on the joined entity can be resolved later; add
 * the join before using those attributes. In QueryImp, a failing terminal method prints the error
 * and throws it on; only getSingleResult returns null, when no row matches. TupleQuery throws for
 * the entity-returning methods instead.
 */
public interface QueryEvent<T> {
    /**
     * SELECT * FROM Enity WHERE <...>
     */
    /**
     * Returns single entity.
     * @return 
     */
    T getSingleResult();
    /**
     * Returns a list of entities.
     * @return 
     */
    List<T> getResultList();
    /**
     * Returns a list of entities with specific fields in the select statement of the query.
     * @param attributes
     * @return 
     */
    List<T> getResultList(SingularAttribute... attributes);
    /**
     * SELECT COUNT(T) FROM Entity WHERE <...>
     * Returns count records.
     * @return 
     */
    Long count();
    /**
     * SELECT COUNT(DISTINCT Column) FROM Entity WHERE <...>
     * Returns count records.
     * @param attribute
     * @return 
     */
    Long count(SingularAttribute attribute);
    /**
     * SELECT COUNT(DISTINCT Field) FROM Entity WHERE <...>
     * Returns count records.
     * @param attribute
     * @return 
     */
    Long count(ListAttribute attribute);
    
    /**
     * SELECT * FROM Enity
     * WHERE ...
     *  IN (SELECT subquery FROM OtherEntity WHERE <...>)
     * @param subQueryClass Other entity class.
     * @param subQueryAttribute The subquery attribute (get subquery).
     * @return 
     */
    QueryEvent<T> subQuery(Class subQueryClass, SingularAttribute subQueryAttribute);

    /**
     * SELECT * FROM Enity INNER JOIN Enity.field AS field
     * ON Enity.idOtherEntity = field.Enity...
     * WHERE <...>
     * @param field
     * @return QueryEvent
     */
    QueryEvent<T> innerJoin(ListAttribute field);
    /**
     * SELECT * FROM Enity INNER JOIN Enity.field AS field
     * WHERE <...>
     * @param field
     * @return QueryEvent
     */
    QueryEvent<T> innerJoin(SingularAttribute field);
    /**
     * SELECT * FROM Enity LEFT JOIN Enity.field AS field
     * WHERE <...>
     * @param field
     * @return QueryEvent
     */
    QueryEvent<T> leftJoin(ListAttribute field);
    /**
     * SELECT * FROM Enity LEFT JOIN Enity.field AS field
     * WHERE <...>
     * @param field
     * @return QueryEvent
     */
    QueryEvent<T> leftJoin(SingularAttribute field);
    /**
     * SELECT * FROM Enity RIGHT JOIN Enity.field AS field
     * WHERE <...>
     * @param field
     * @return QueryEvent
     */
    QueryEvent<T> rightJoin(ListAttribute field);
    /**
     * SELECT * FROM Enity RIGHT JOIN Enity.field AS field
     * WHERE <...>
     * @param field
     * @return QueryEvent
     */
    QueryEvent<T> rightJoin(SingularAttribute field);
    
    /**
     * SELECT * FROM Enity INNER JOIN FETCH Enity.field AS field
     * ON Enity.idOtherEntity = field.Enity...
     * WHERE <...>
     * @param field
     * @return QueryEvent
     */
    QueryEvent<T> innerJoinFetch(ListAttribute field);
    /**
     * SELECT * FROM Enity INNER JOIN FETCH Enity.field AS field
     * WHERE <...>
     * @param field
     * @return QueryEvent
     */
    QueryEvent<T> innerJoinFetch(SingularAttribute field);
    /**
     * SELECT * FROM Enity LEFT JOIN FETCH Enity.field AS field
     * WHERE <...>
     * @param field
     * @return QueryEvent
     */
    QueryEvent<T> leftJoinFetch(ListAttribute field);
    /**
     * SELECT * FROM Enity LEFT JOIN FETCH Enity.field AS field
     * WHERE <...>
     * @param field
     * @return QueryEvent
     */
    QueryEvent<T> leftJoinFetch(SingularAttribute field);
    /**
     * SELECT * FROM Enity RIGHT JOIN FETCH Enity.field AS field
     * WHERE <...>
     * @param field
     * @return QueryEvent
     */
    QueryEvent<T> rightJoinFetch(ListAttribute field);
    /**
     * SELECT * FROM Enity RIGHT JOIN FETCH Enity.field AS field
     * WHERE <...>
     * @param field
     * @return QueryEvent
     */
    QueryEvent<T> rightJoinFetch(SingularAttribute field);
}
