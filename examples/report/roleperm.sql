INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('CLD_FI', 'FI', 1);
INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('CLD_FI', 'zh_CN', 'Finance');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fdeploystatus) VALUES ('APP_GL', 'gl', 'CLD_FI', '2'), ('APP_AR', 'ar', 'CLD_FI', '2');
INSERT INTO t_meta_appruntime_l (fappid, flocaleid, fname) VALUES ('gl', 'zh_CN', 'Ledger'), ('ar', 'zh_CN', 'Receivables');
INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('R1', 'R_CASH', 'Cashier', '1'), ('R2', 'R_GL', 'Ledger clerk', '1');
INSERT INTO t_perm_role_l (fid, flocaleid, fname) VALUES ('R1', 'zh_CN', 'Cashier'), ('R2', 'zh_CN', 'Ledger clerk');
INSERT INTO t_perm_rolepermdetial (fid, fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES
 ('RP1', 'D1', 'R1', 'APP_AR', 'ar_bill', 'PI_VIEW'), ('RP2', 'D2', 'R2', 'APP_GL', 'gl_voucher', 'PI_VIEW'), ('RP2', 'D3', 'R2', 'APP_GL', 'gl_voucher', 'PI_NEW');
INSERT INTO t_perm_datarule (fid, fnumber, fname, frule, fisdetail, fenable) VALUES ('7101', 'DR_OWN', 'Own vouchers', 'creator = me', '1', '1');
INSERT INTO t_perm_datarule_entry (fid, fpermitemid, fdataruleid) VALUES ('7102', 'PI_VIEW', '7101');
INSERT INTO t_perm_datarules_entry (fid, fbizappid, fentitynum, fdataruleid) VALUES ('7103', 'APP_GL', 'gl_voucher', '7102');
INSERT INTO t_perm_roledatarules (froleid, fdatarulesid) VALUES ('R2', '7103');
INSERT INTO t_perm_rolefieldperm (fid, froleid, ffieldpermid) VALUES ('RFP1', 'R2', 'FP1');
INSERT INTO t_perm_fieldperm (fid, fnumber) VALUES ('FP1', 'R2');
INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) VALUES ('FPD1', 'FP1', 'APP_GL', 'gl_voucher', 'amount', '1');
INSERT INTO t_perm_functionperm (fid, fentitytypeid, fpermitemid, fseq) VALUES ('FNP1', 'gl_voucher', 'PI_VIEW', 1), ('FNP2', 'gl_voucher', 'PI_NEW', 2), ('FNP3', 'ar_bill', 'PI_VIEW', 1);
