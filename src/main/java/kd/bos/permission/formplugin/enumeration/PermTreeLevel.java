package kd.bos.permission.formplugin.enumeration;

/** The levels of the permission trees, from the root's children down. */
public enum PermTreeLevel {
    FIRST(1),
    FIFTH(5);

    private final int intLevel;

    PermTreeLevel(int intLevel) {
        this.intLevel = intLevel;
    }

    public int getIntLevel() {
        return intLevel;
    }
}
