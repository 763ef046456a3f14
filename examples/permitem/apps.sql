INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('CLD_FI', 'FI', 1), ('CLD_HR', 'HR', 2);
INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('CLD_FI', 'zh_CN', 'Finance'), ('CLD_HR', 'zh_CN', 'People');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fdeploystatus) VALUES ('gl', 'gl', 'CLD_FI', '2'), ('ar', 'ar', 'CLD_FI', '2'), ('hr', 'hr', 'CLD_HR', '2');
INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('gl', 'zh_CN', 'Ledger'), ('ar', 'zh_CN', 'Receivables'), ('hr', 'zh_CN', 'Staff');
