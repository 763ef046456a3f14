/*
 * What a cached row needs done when the page saves: nothing, insert, update or delete.
 */
package kd.bos.permission.formplugin.enumeration;

public enum DataStatus {
    NONE, INSERT, UPDATE, DELETE
}
