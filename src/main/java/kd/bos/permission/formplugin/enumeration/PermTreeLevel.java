/*
 * The levels of the permission trees, counted from the root: the root's children are the first
 * level; the trees go five levels deep.
 */
package kd.bos.permission.formplugin.enumeration;

/**
 * 权限树的层级
 */
public enum PermTreeLevel {
    FIRST(1), FIFTH(5);

    private final int intLevel;

    PermTreeLevel(int intLevel) {
        this.intLevel = intLevel;
    }

    public int getIntLevel() {
        return intLevel;
    }
}
