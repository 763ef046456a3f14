INSERT INTO t_org_org VALUES (100), (200), (300);
INSERT INTO t_org_structure VALUES (100, 1), (200, 1), (100, 15), (300, 15);
INSERT INTO t_perm_admingroup VALUES (1), (2);
INSERT INTO t_perm_admingrouporg VALUES (1, 1, 100), (5, 1, 100), (2, 1, 400), (3, 1, 300), (4, 3, 200), (6, 2, 200);
INSERT INTO t_perm_admingroupbizunit VALUES (1, 1, 100), (7, 1, 100), (2, 1, 200), (3, 2, 300), (4, 1, 400);
INSERT INTO t_perm_useradmingroup VALUES (1, 101, 1), (2, 999, 1), (3, 10, 1);
INSERT INTO t_perm_admingroupadduser VALUES (1, 1, 101), (2, 1, 999);
