/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;

/** A built filter: the entity and its conditions, with the names of the logical joints. */
public class FilterObject {
    private final MainEntityType dataType;
    private final FilterCondition condition;
    private final FilterMetaData filterMetaData = new FilterMetaData();

    public FilterObject(MainEntityType dataType, FilterCondition condition) {
        this.dataType = dataType;
        this.condition = condition;
    }

    public MainEntityType getDataType() {
        return dataType;
    }

    public FilterCondition getCondition() {
        return condition;
    }

    public FilterMetaData getFilterMetaData() {
        return filterMetaData;
    }

    /** The joints a filter's conditions may have: and, then or. */
    public static class FilterMetaData {
        public List<LogicOperate> getLogics() {
            List<LogicOperate> logics = new ArrayList<>();
            logics.add(new LogicOperate("0", ResManager.loadKDString("并且", "FilterObject_0", "bos-entity-core")));
            logics.add(new LogicOperate("1", ResManager.loadKDString("或者", "FilterObject_1", "bos-entity-core")));
            return logics;
        }
    }
}
