INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('CLD_FI', 'FI', 1);
INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('CLD_FI', 'zh_CN', '财务云');
INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus) VALUES ('APP_GL', 'gl', 'CLD_FI', 'APP_GL', '2');
