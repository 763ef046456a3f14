/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.filter;

/** A logical joint of filter conditions, and its display name. */
public class LogicOperate {
    private final String value;
    private final String name;

    public LogicOperate(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
