package kd.bos.permission.formplugin.enumeration;

/**
 * The levels of a permission tree, from the root (FIRST) down through cloud, app and entity to
 * the permission item (FIFTH); a node id of the root ends with "#" and the level's name.
 */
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
