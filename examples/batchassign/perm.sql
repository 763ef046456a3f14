INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('CLD_FI', 'FI', 1);
INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('CLD_FI', 'zh_CN', 'Finance');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fdeploystatus) VALUES ('APP_GL', 'gl', 'CLD_FI', '2'), ('APP_AR', 'ar', 'CLD_FI', '2');
INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('APP_GL', 'zh_CN', 'Ledger'), ('APP_AR', 'zh_CN', 'Receivables');
INSERT INTO t_meta_mainentityinfo (fid, fdentityid, fbizappid, fmodeltype, fistemplate, fname) VALUES
 ('gl_voucher', 'ENT_VOUCHER', 'APP_GL', 'BillFormModel', '0', 'Voucher'), ('ar_bill', 'ENT_ARBILL', 'APP_AR', 'BillFormModel', '0', 'Receivable');
INSERT INTO t_perm_permitem (fid, fnumber) VALUES ('PI_VIEW', 'view'), ('PI_NEW', 'new');
INSERT INTO t_perm_permitem_l (fid, flocaleid, fname) VALUES ('PI_VIEW', 'zh_CN', 'View'), ('PI_NEW', 'zh_CN', 'New');
INSERT INTO t_perm_functionperm (fid, fdentitytypeid, fentitytypeid, fpermitemid, fseq) VALUES
 ('F1', 'ENT_VOUCHER', 'gl_voucher', 'PI_VIEW', 1), ('F2', 'ENT_VOUCHER', 'gl_voucher', 'PI_NEW', 2), ('F3', 'ENT_ARBILL', 'ar_bill', 'PI_VIEW', 1);
INSERT INTO t_perm_userpermdetail (fuserid, fbizappid, fentitytypeid, fpermitemid) VALUES (1, '0XWTKVOQW+ML', 'perm_role', '4715a0df000000ac');
INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid) VALUES ('UR1', 2, 'R1', 'bos_org', 100);
