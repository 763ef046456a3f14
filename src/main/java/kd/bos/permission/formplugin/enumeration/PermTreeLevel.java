package kd.bos.permission.formplugin.enumeration;

/** The levels of a permission tree, the root's first; a node id ends with "#" and its level. */
public enum PermTreeLevel {
    FIRST(1), SECOND(2), THIRD(3), FOURTH(4), FIFTH(5);

    private final int intLevel;

    PermTreeLevel(int intLevel) {
        this.intLevel = intLevel;
    }

    public int getIntLevel() {
        return intLevel;
    }
}
