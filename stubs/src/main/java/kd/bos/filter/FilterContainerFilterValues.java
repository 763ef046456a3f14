/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.filter;

import kd.bos.entity.filter.FilterKeyValueCollections;

/** The values a filter container last searched with. */
public class FilterContainerFilterValues {
    private final FilterKeyValueCollections fastFilterValues;

    public FilterContainerFilterValues(FilterKeyValueCollections fastFilterValues) {
        this.fastFilterValues = fastFilterValues;
    }

    public FilterKeyValueCollections getFastFilterValues() {
        return fastFilterValues;
    }
}
