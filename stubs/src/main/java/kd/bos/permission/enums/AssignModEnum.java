/* Stand-in for the permission service, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.enums;

/** How an assignment changes what is there: add to it or take away from it. */
public enum AssignModEnum {
    ASSIGNMODE_INCREMENT, ASSIGNMODE_CANCEL
}
