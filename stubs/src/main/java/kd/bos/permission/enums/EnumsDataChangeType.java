/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.enums;

/** How a cached permission record changed. */
public enum EnumsDataChangeType {
    ADD, UPDATE, DEL, DEFAULT
}
