// Stand-in for LitePal's ClusterQuery (library not served): a query built by DataSupport.order.
package org.litepal.crud;

import java.util.List;

public class ClusterQuery {
    private final String orderBy;

    ClusterQuery(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Every row of the class's table, in the given order. */
    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.findAll(modelClass, orderBy);
    }
}
