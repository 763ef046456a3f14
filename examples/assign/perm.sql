INSERT INTO t_perm_ctrltype (fbizobjectid, fsystreefilter) VALUES ('bos_org', '1');
