INSERT INTO t_sch_schedule VALUES ('4ALYTNFDUIHP', '1');
INSERT INTO t_perm_log_diff_user VALUES (1, '1', 'added'), (2, '2', '2');
