package kd.bos.permission.formplugin.enumeration;

/**
 * What becomes of an edited row when its form is saved: NONE unchanged, INSERT added, UPDATE
 * changed, DELETE removed.
 */
public enum DataStatus {
    NONE, INSERT, UPDATE, DELETE
}
