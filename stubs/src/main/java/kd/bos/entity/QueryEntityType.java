/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity;

/** The type of a query entity, joining other entities. */
public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name) {
        super(name);
    }

    private final java.util.List<MainEntityType> joinEntityTypes = new java.util.ArrayList<>();

    /** The entities the query joins. */
    public java.util.List<MainEntityType> getAllJoinEntityType() {
        return joinEntityTypes;
    }
}
