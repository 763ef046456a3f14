INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('83bfebc800000bac', 'FI', 1), ('CLD_HR', 'HR', 2);
INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('83bfebc800000bac', 'zh_CN', 'Finance'), ('CLD_HR', 'zh_CN', 'People');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fdeploystatus) VALUES ('APP_GL', 'gl', '83bfebc800000bac', '2'),
 ('APP_AR', 'ar', '83bfebc800000bac', '2'), ('APP_HR', 'hr', 'CLD_HR', '2');
INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('APP_GL', 'zh_CN', 'Ledger'), ('APP_AR', 'zh_CN', 'Receivables'), ('APP_HR', 'zh_CN', 'Staff');
INSERT INTO t_meta_formdesign (fid, fnumber, fentityid, fbizappid, fname) VALUES ('F1', 'gl_voucher', 'ENT_VOUCHER', 'APP_GL', 'Voucher'),
 ('F2', 'gl_account', 'ENT_ACCOUNT', 'APP_GL', 'Account'), ('F3', 'ar_bill', 'ENT_ARBILL', 'APP_AR', 'Receivable'),
 ('F4', 'hr_person', 'ENT_PERSON', 'APP_HR', 'Person');
