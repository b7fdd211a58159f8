package com.facebook.datasource;

import com.facebook.common.internal.Supplier;

import java.util.List;

/**
 * Stand-in for the image library build's "fair" increasing-quality source, which the served Fresco lacks: of a list
 * of sources, best first, it gives the best result that has arrived so far, and each better one as it comes. It
 * hands on to the served IncreasingQualityDataSourceSupplier, which does that.
 */
public final class IncreasingQualityFairDataSourceSupplier {
    private IncreasingQualityFairDataSourceSupplier() {
    }

    public static <T> Supplier<DataSource<T>> create(List<Supplier<DataSource<T>>> dataSourceSuppliers) {
        return IncreasingQualityDataSourceSupplier.create(dataSourceSuppliers);
    }
}
