CREATE TABLE t_perm_sodreport (fid BIGINT PRIMARY KEY, ftaskid VARCHAR(64), fplanid BIGINT, ftotal INT);
CREATE TABLE t_perm_userrole (fid VARCHAR(36), fuserid BIGINT, froleid VARCHAR(36), fdimtype VARCHAR(50), forgid BIGINT);
CREATE TABLE t_perm_permitem (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50));
CREATE TABLE t_perm_userpermdetail (fid BIGINT, fuserid BIGINT, fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), fpermitemid VARCHAR(36));
CREATE TABLE t_perm_rolepermdetial (fid VARCHAR(36), froleid VARCHAR(36), fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), fpermitemid VARCHAR(36));
CREATE TABLE t_perm_useradmingroup (fid BIGINT, fuserid BIGINT, fadmingroupid BIGINT);
CREATE TABLE t_perm_admingrouporg (fid BIGINT, fusergroupid BIGINT, forgid BIGINT);
CREATE TABLE t_perm_admingroup (fid BIGINT, fnumber VARCHAR(50), fadmintype VARCHAR(10));
CREATE TABLE t_perm_admingroupapp (fid BIGINT, fusergroupid BIGINT, fappid VARCHAR(36));
