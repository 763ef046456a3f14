INSERT INTO t_meta_bizcloud (fid, fnumber, fvisible, fseq) VALUES ('C1', 'FI', '1', 1), ('C2', 'HR', '1', 2);
INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('C1', 'zh_CN', '财务云'), ('C2', 'zh_CN', '人力云');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus, fvisible) VALUES ('A1', 'gl', 'C1', NULL, '2', '1'), ('A2', 'ap', 'C1', NULL, '2', '1'), ('A3', 'hr', 'C2', NULL, '2', '1');
INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('A1', 'zh_CN', '总账'), ('A2', 'zh_CN', '应付'), ('A3', 'zh_CN', '人事');
INSERT INTO t_meta_bizunitrelform (fbizappid, fformid) VALUES ('A1', 'E1'), ('A2', 'E2'), ('A3', 'E3');
INSERT INTO t_meta_entitydesign (fid, fnumber, fmodeltype, fistemplate) VALUES ('E1', 'user_handover', 'BillFormModel', '0'), ('E2', 'perm_role', 'BaseFormModel', '0'),
  ('E3', 'perm_sod_rule', 'BillFormModel', '0');
INSERT INTO t_meta_mainentityinfo (fid, fdentityid, fbizappid, fmodeltype, fname, fistemplate) VALUES ('user_handover', 'E1', 'A1', 'BillFormModel', '用户交接', '0'),
  ('perm_role', 'E2', 'A2', 'BaseFormModel', '角色', '0'), ('perm_sod_rule', 'E3', 'A3', 'BillFormModel', '互斥规则', '0');
INSERT INTO t_meta_mainentityinfo_l (fid, flocaleid, fname) VALUES ('user_handover', 'zh_CN', '用户交接'), ('perm_role', 'zh_CN', '角色'), ('perm_sod_rule', 'zh_CN', '互斥规则');
