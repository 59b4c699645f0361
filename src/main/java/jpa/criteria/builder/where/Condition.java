/*
 * Tags each where entry: QueryImp ANDs AND entries and ORs the rest.
 */
package jpa.criteria.builder.where;

public enum Condition {
    AND, OR
}
