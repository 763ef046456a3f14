/* Stand-in for the permission service, which cannot be had here: the one implementation the factory hands out. */
package kd.bos.permission.service;

public class PermissionServiceImpl extends AbstractPermissionServiceImpl {
}
