/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.base.common.thread;

/** The kinds of work the permission thread pool runs. */
public enum PermTaskType {
    PERM_ROLEASSIGNUSERTASK, PERM_ROLEASSIGNUSRGRPTASK, PERM_ROLEASSIGNUSRGRPMULTITASK, PERM_USERASSIGNROLETASK,
    PERM_USERASSIGNROLEMULTITASK, PERM_USERDIRECTASSIGNPERMMULTIPLUGIN, PERM_USERDIRECTASSIGNPERMTASK
}
