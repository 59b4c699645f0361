/*
 * Records filter conditions as an ordered list of attribute and condition pairs, applied later
 * through Criteria.addWheres. Each public method appends one child Where and returns the same
 * builder, so calls chain. The child holds the value, an optional second bound, a lowercase flag,
 * an AND or OR joiner and the operation. The outer builder's own public fields stay unset; only
 * the children carry data.
 */
package jpa.criteria.builder;

import static java.lang.Boolean.FALSE;
import static jpa.criteria.builder.where.Condition.AND;
import static jpa.criteria.builder.where.Condition.OR;
import static jpa.criteria.builder.where.Operation.BETWEEN;
import static jpa.criteria.builder.where.Operation.EQUAL;
import static jpa.criteria.builder.where.Operation.IN;
import static jpa.criteria.builder.where.Operation.LIKE;
import static jpa.criteria.builder.where.Operation.NOT_BETWEEN;
import static jpa.criteria.builder.where.Operation.NOT_EQUAL;
import static jpa.criteria.builder.where.Operation.NOT_IN;
import static jpa.criteria.builder.where.Operation.NOT_LIKE;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.metamodel.Attribute;

import jpa.criteria.builder.where.Condition;
import jpa.criteria.builder.where.Operation;

public class Where {

    /**
     * These fields are filled only on child entries made by add; target holds the upper bound for
     * between operations and is null for every other operation.
     */
    public Object value;
    public Object target;
    public boolean toLowerCase;
    public Condition condition;
    public Operation operation;

    /**
     * Pairs of attribute and condition, read back in the order they were added. An attribute may
     * carry several conditions, for example an OR of two values for one field.
     */
    private final List<Map.Entry<Attribute, Where>> wheres = new ArrayList<>();

    public Where() {}

    private Where(Object value, Object target, boolean toLowerCase, Condition condition, Operation operation) {
        this.value = value;
        this.target = target;
        this.toLowerCase = toLowerCase;
        this.condition = condition;
        this.operation = operation;
    }

    public List<Map.Entry<Attribute, Where>> getWheres() {
        return wheres;
    }

    public Where andEqual(Attribute field, Object value) {
        // Equal and not-equal default the lowercase flag to false.
        return andEqual(field, value, FALSE);
    }

    public Where andEqual(Attribute field, Object value, Boolean toLowerCase) {
        return add(field, value, null, toLowerCase, AND, EQUAL);
    }


    public Where andNotEqual(Attribute field, Object value) {
        return andNotEqual(field, value, false);
    }

    public Where andNotEqual(Attribute field, Object value, Boolean toLowerCase) {
        return add(field, value, null, toLowerCase, AND, NOT_EQUAL);
    }

    public Where orEqual(Attribute field, Object value) {
        return orEqual(field, value, false);
    }

    public Where orEqual(Attribute field, Object value, Boolean toLowerCase) {
        return add(field, value, null, toLowerCase, OR, EQUAL);
    }

    public Where orNotEqual(Attribute field, Object value) {
        return orNotEqual(field, value, false);
    }

    public Where orNotEqual(Attribute field, Object value, Boolean toLowerCase) {
        return add(field, value, null, toLowerCase, OR, NOT_EQUAL);
    }

    /**
     * Between stores source as value and target as the second bound. For example, andBetween(age,
     * 18, 65) appends (age, value 18, target 65, flag false, AND, BETWEEN). The lowercase flag is
     * always false for between.
     */
    public Where andBetween(Attribute field, Object source, Object target) {
        return add(field, source, target, false, AND, BETWEEN);
    }

    public Where andNotBetween(Attribute field, Object source, Object target) {
        return add(field, source, target, false, AND, NOT_BETWEEN);
    }

    public Where orBetween(Attribute field, Object source, Object target) {
        return add(field, source, target, false, OR, BETWEEN);
    }

    public Where orNotBetween(Attribute field, Object source, Object target) {
        return add(field, source, target, false, OR, NOT_BETWEEN);
    }

    public Where andStringLike(Attribute field, Object value) {
        // The like variants default the lowercase flag to true, unlike equal and not-equal.
        return andStringLike(field, value, true);
    }

    public Where andStringLike(Attribute field, Object value, Boolean toLowerCase) {
        return add(field, value, null, toLowerCase, AND, LIKE);
    }

    public Where andNotStringLike(Attribute field, Object value) {
        return andNotStringLike(field, value, true);
    }

    public Where andNotStringLike(Attribute field, Object value, Boolean toLowerCase) {
        return add(field, value, null, toLowerCase, AND, NOT_LIKE);
    }

    public Where orStringLike(Attribute field, Object value) {
        return orStringLike(field, value, true);
    }

    public Where orStringLike(Attribute field, Object value, Boolean toLowerCase) {
        return add(field, value, null, toLowerCase, OR, LIKE);
    }

    public Where orNotStringLike(Attribute field, Object value) {
        return orNotStringLike(field, value, true);
    }

    public Where orNotStringLike(Attribute field, Object value, Boolean toLowerCase) {
        return add(field, value, null, toLowerCase, OR, NOT_LIKE);
    }

    /**
     * In and not-in pass the value through as a single Object, with the lowercase flag fixed at
     * false.
     */
    public Where andAttributeIn(Attribute field, Object value) {
        return add(field, value, null, false, AND, IN);
    }

    public Where andAttributeNotIn(Attribute field, Object value) {
        return add(field, value, null, false, AND, NOT_IN);
    }

    public Where orAttributeIn(Attribute field, Object value) {
        return add(field, value, null, false, OR, IN);
    }

    public Where orAttributeNotIn(Attribute field, Object value) {
        return add(field, value, null, false, OR, NOT_IN);
    }

    /**
     * Entries keep insertion order and duplicates are kept, so one attribute can appear many
     * times. A null toLowerCase throws NullPointerException when it is unboxed into the
     * constructor's boolean parameter.
     */
    private Where add(Attribute field, Object value, Object target, Boolean toLowerCase, Condition condition, Operation operation) {
        wheres.add(new AbstractMap.SimpleEntry<>(field, new Where(value, target, toLowerCase, condition, operation)));
        return this;
    }

}
