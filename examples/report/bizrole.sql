INSERT INTO t_perm_bizrole (fid, fnumber, fname) VALUES ('7001', 'BR_SALES', 'Sales desk');
INSERT INTO t_perm_bizrolecomrole (fid, fbizroleid, froleid) VALUES ('7001', '7001', 'R2');
INSERT INTO t_perm_bizroleorg (fid, forgid, fisincludesuborg, fdimtype) VALUES ('7001', 301, '1', 'bos_costcenter');
INSERT INTO t_perm_bizroleperm (fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('7001', 'APP_AR', 'ar_bill', 'PI_NEW');
INSERT INTO t_perm_bizroledisperm (fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('7001', 'APP_GL', 'gl_voucher', 'PI_NEW');
INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('E1', 'gl_voucher', 'CtrlType', 7, 'DIM_COSTCENTER'),
 ('E2', 'ar_bill', 'CtrlType', 7, 'DIM_NULL');
