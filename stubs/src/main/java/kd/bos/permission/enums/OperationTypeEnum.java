/* Stand-in for the permission service layer, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.enums;

/** What an import does with a row: adds a new object. */
public enum OperationTypeEnum {
    ADD
}
