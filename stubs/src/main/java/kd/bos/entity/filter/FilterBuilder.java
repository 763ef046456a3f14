/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.filter;

/** Builds the filter of a condition on an entity. */
public class FilterBuilder {
    private final FilterBuilderParameter parameter;
    private FilterObject filterObject;
    private Object timeService;
    private Object userService;

    public FilterBuilder(FilterBuilderParameter parameter) {
        this.parameter = parameter;
    }

    public void setTimeService(Object timeService) {
        this.timeService = timeService;
    }

    public void setUserService(Object userService) {
        this.userService = userService;
    }

    public void buildFilter() {
        filterObject = new FilterObject(parameter.getEntityType(), parameter.getCondition());
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
