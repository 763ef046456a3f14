INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('CLD_FI', 'FI', 1);
INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('CLD_FI', 'zh_CN', '财务云');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus) VALUES ('APP_GL', 'gl', 'CLD_FI', 'APP_GL', '2'), ('APP_AP', 'ap', 'CLD_FI', 'APP_AP', '2');
INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('APP_GL', 'zh_CN', '总账'), ('APP_AP', 'zh_CN', '应付');
INSERT INTO t_meta_appruntime (fid, fdeploystatus) VALUES ('APP_GL', '2'), ('APP_AP', '2');
INSERT INTO t_meta_mainentityinfo (fid, fdentityid, fbizappid, fmodeltype, fistemplate, fname) VALUES
  ('gl_voucher', 'ENT_VOUCHER', 'APP_GL', 'BillFormModel', '0', '凭证'),
  ('gl_account', 'ENT_ACCOUNT', 'APP_GL', 'BaseFormModel', '0', '科目'),
  ('ap_payable', 'ENT_PAYABLE', 'APP_AP', 'BillFormModel', '0', '应付单'),
  ('bos_user', 'ENT_USER', 'APP_GL', 'BaseFormModel', '0', '人员');
INSERT INTO t_perm_permitem (fid, fnumber) VALUES ('PI_VIEW', 'view'), ('PI_NEW', 'new'), ('PI_AUDIT', 'audit');
INSERT INTO t_perm_permitem_l (fid, flocaleid, fname) VALUES ('PI_VIEW', 'zh_CN', '查看'), ('PI_NEW', 'zh_CN', '新增'), ('PI_AUDIT', 'zh_CN', '审核');
INSERT INTO t_perm_functionperm (fid, fdentitytypeid, fentitytypeid, fpermitemid, fseq) VALUES
  ('FP1', 'ENT_VOUCHER', 'gl_voucher', 'PI_VIEW', 1), ('FP2', 'ENT_VOUCHER', 'gl_voucher', 'PI_NEW', 2),
  ('FP3', 'ENT_VOUCHER', 'gl_voucher', 'PI_AUDIT', 3), ('FP4', 'ENT_ACCOUNT', 'gl_account', 'PI_VIEW', 1),
  ('FP5', 'ENT_PAYABLE', 'ap_payable', 'PI_VIEW', 1), ('FP6', 'ENT_USER', 'bos_user', 'PI_VIEW', 1);
