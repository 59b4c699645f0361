/*
 * Collects sort keys in call order: each orderByAsc or orderByDesc appends a child entry holding
 * the field and direction, then returns the same builder for chaining.
 */
package jpa.criteria.builder;

import java.util.ArrayList;
import java.util.List;

public class OrderBy {

    /**
     * These are set only on child entries; the outer builder keeps null and false.
     */
    public Object field;
    public boolean ascendent;

    private final List<OrderBy> orderBys = new ArrayList<>();

    public OrderBy() {}

    private OrderBy(Object field, boolean ascendent) {
        this.field = field;
        this.ascendent = ascendent;
    }


    public List<OrderBy> getOrderBys() {
        return orderBys;
    }

    public OrderBy orderByAsc(Object field) {
        return add(field, true);
    }

    public OrderBy orderByDesc(Object field) {
        return add(field, false);
    }

    private OrderBy add(Object field, Boolean asc) {
        orderBys.add(new OrderBy(field, asc));
        return this;
    }

}
