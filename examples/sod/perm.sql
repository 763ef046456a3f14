INSERT INTO t_perm_permitem (fid, fnumber) VALUES ('pi_new', 'new'), ('pi_view', 'view'), ('55QPEC3/FKPB', 'scan');
INSERT INTO t_perm_userpermdetail (fid, fuserid, fbizappid, fentitytypeid, fpermitemid) VALUES
  (1, 1, 'secm', 'perm_sod_plan', 'pi_new'), (2, 1, 'secm', 'perm_sod_plan', 'pi_view'),
  (3, 1, 'secm', 'perm_sod_report', 'pi_view'), (4, 1, 'secm', 'perm_sod_plan', '55QPEC3/FKPB');
INSERT INTO t_perm_userrole (fid, fuserid, froleid) VALUES ('ur1', 101, '1001'), ('ur2', 101, '1002'), ('ur3', 102, '1001');
