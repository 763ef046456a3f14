INSERT INTO t_perm_userpermdetail (fid, fuserid, fbizappid, fentitytypeid, fpermitemid) VALUES (1, 1, '0XWTKVOQW+ML', 'perm_busirole', '80513208000000ac');
INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('rp1', '3001', 'fi', 'cas_paybill', 'pi_view');
