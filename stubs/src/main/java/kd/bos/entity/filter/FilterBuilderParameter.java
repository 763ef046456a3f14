/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;

/** What a filter is built from: the entity and the condition. */
public class FilterBuilderParameter {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private boolean needParse = true;

    public FilterBuilderParameter(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public FilterCondition getCondition() {
        return condition;
    }

    public void setNeedParse(boolean needParse) {
        this.needParse = needParse;
    }
}
