INSERT INTO t_sch_schedule VALUES ('4ALYTNFDUIHP', '1');
INSERT INTO t_perm_log_diff_user (fid, fdatachange_type, fdatachange_type_desc) VALUES (1, '1', 'added'), (2, '2', '2');
INSERT INTO t_perm_log (fid, fop_item_id) VALUES (10, 101), (11, 999);
INSERT INTO t_perm_log_diff_dimfunc (fid, fperm_logid, fuser_id) VALUES (1, 10, 0), (2, 11, 0);
INSERT INTO t_perm_log_diff_funcperm (fid, fperm_logid, fentity_id) VALUES (1, 10, 'bos_user');
INSERT INTO t_perm_log_diff_commrole (fid, frole_id, frole_number) VALUES (1, ' ', 'R_PAY');
