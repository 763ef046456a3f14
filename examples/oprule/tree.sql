INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('FI', 'FI', 1);
INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('FI', 'zh_CN', '财务云');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fdeploystatus, ftype, fseq) VALUES
  ('AP', 'ap', 'FI', '2', '0', 1), ('AR', 'ar', 'FI', '2', '0', 2);
INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('AP', 'zh_CN', '应付'), ('AR', 'zh_CN', '应收');
INSERT INTO t_meta_entitydesign (fid, fnumber, fistemplate, fmodeltype, ftype) VALUES
  ('E1', 'perm_role', '0', 'BaseFormModel', '0'), ('E2', 'bos_user', '0', 'BaseFormModel', '0');
INSERT INTO t_meta_bizunitrelform (fbizappid, fformid) VALUES ('AP', 'E1'), ('AR', 'E2');
INSERT INTO t_meta_appruntime_l (fappid, flocaleid, fname) VALUES ('ap', 'zh_CN', '应付'), ('ar', 'zh_CN', '应收');
