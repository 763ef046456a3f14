INSERT INTO t_perm_ctrltype (fbizobjectid, fsystreefilter) VALUES ('bos_org', '1');
INSERT INTO t_perm_role (fid) VALUES ('1001');
INSERT INTO t_perm_role (fid) VALUES ('1002');
