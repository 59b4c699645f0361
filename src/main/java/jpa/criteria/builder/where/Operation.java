package jpa.criteria.builder.where;

/**
 * Each value maps to one criteria predicate in addWheres. Every NOT_ form is the plain form
 * negated.
 */
public enum Operation {
    // From strings (or Number Equal)
    EQUAL, NOT_EQUAL,
    // use Example: 'TEST' LIKE '%TES%'
    LIKE, NOT_LIKE,
    // use Example: 'E' IN ('A', 'B', 'C', 'D', 'E')
    IN, NOT_IN,
    // use Example: VALUE BETWEEN 1 AND 10
    BETWEEN, NOT_BETWEEN
}
