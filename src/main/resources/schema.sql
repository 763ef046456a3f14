CREATE TABLE t_perm_sodreport (fid BIGINT PRIMARY KEY, ftaskid VARCHAR(64), fplanid BIGINT, ftotal INT);
CREATE TABLE t_perm_userrole (fid VARCHAR(36), fuserid BIGINT, froleid VARCHAR(36), fdimtype VARCHAR(50), forgid BIGINT);
CREATE TABLE t_perm_permitem (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(50));
CREATE TABLE t_perm_userpermdetail (fid BIGINT, fuserid BIGINT, fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), fpermitemid VARCHAR(36));
CREATE TABLE t_perm_rolepermdetial (fid VARCHAR(36), froleid VARCHAR(36), fbizappid VARCHAR(36), fentitytypeid VARCHAR(100), fpermitemid VARCHAR(36));
CREATE TABLE t_perm_encryptionscheme (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), falgorithm VARCHAR(20), flength VARCHAR(10), fsource VARCHAR(1), fenable VARCHAR(1) DEFAULT '1', frotatecount INT DEFAULT 0, fversion VARCHAR(20), fschemekey VARCHAR(4000), fnextrotationdate TIMESTAMP);
CREATE TABLE t_perm_encryptionscheme_l (fpkid VARCHAR(36), fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE t_perm_scheme_versions (fid BIGINT, fentryid BIGINT, fseq INT, fversion VARCHAR(20), ftime TIMESTAMP, fschemekey VARCHAR(4000));
CREATE TABLE t_perm_adminscheme (fid BIGINT PRIMARY KEY, fenable VARCHAR(1));
