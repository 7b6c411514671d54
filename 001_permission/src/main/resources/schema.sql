-- Users (bos_user): the user, its split username and localized name, its types and positions.
CREATE TABLE IF NOT EXISTS t_sec_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', ftruename VARCHAR(255) DEFAULT '',
  ffullpinyin VARCHAR(255) DEFAULT '', fphone VARCHAR(50) DEFAULT '', femail VARCHAR(100) DEFAULT '', fidcard VARCHAR(50) DEFAULT '',
  fusertype VARCHAR(10) DEFAULT '', fpassword VARCHAR(255) DEFAULT '', fpsweffectivedate TIMESTAMP, fpswstrategyid BIGINT DEFAULT 0,
  fisforbidden CHAR(1) DEFAULT '0', fuserdisablerid BIGINT DEFAULT 0, fuserdisabletime TIMESTAMP, fdisablerid BIGINT DEFAULT 0,
  fdisabledate TIMESTAMP, fuid BIGINT DEFAULT 0, fuseropenid VARCHAR(100) DEFAULT '', fenable CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_sec_user_u (fid BIGINT PRIMARY KEY, fusername VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_sec_user_l (fid BIGINT, flocaleid VARCHAR(10), ftruename VARCHAR(255), PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_sec_usertypes (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT);
CREATE TABLE IF NOT EXISTS t_sec_userposition (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0, fdptid BIGINT DEFAULT 0,
  forgstructureid BIGINT DEFAULT 0);
-- Permission data: roles, items, grants, user groups, business roles, admin groups, rules.
CREATE TABLE IF NOT EXISTS t_perm_role (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', fname VARCHAR(255) DEFAULT '',
  fenable CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_perm_permitem (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', fname VARCHAR(255) DEFAULT '');
CREATE TABLE IF NOT EXISTS t_perm_rolepermitem (froleid VARCHAR(36), fbizappid VARCHAR(36) DEFAULT '', fentitytypeid VARCHAR(80),
  fpermitemid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_perm_userrole (fid BIGINT PRIMARY KEY, fuserid BIGINT, froleid VARCHAR(36), forgid BIGINT DEFAULT 0,
  fdimtype VARCHAR(36) DEFAULT 'DIM_ORG', fisincludesuborg CHAR(1) DEFAULT '0', fstarttime TIMESTAMP, fendtime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_sec_usergroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', fname VARCHAR(255) DEFAULT '');
CREATE TABLE IF NOT EXISTS t_perm_usrgrpuser (fusrgrpid BIGINT, fuserid BIGINT, ffromtype VARCHAR(10) DEFAULT '');
CREATE TABLE IF NOT EXISTS t_perm_usrgrprole (fusrgrpid BIGINT, froleid VARCHAR(36), fdimid BIGINT DEFAULT 0,
  fdimtype VARCHAR(36) DEFAULT 'DIM_ORG', fincludesub CHAR(1) DEFAULT '0', fstarttime TIMESTAMP, fendtime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_perm_bizrole (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', fname VARCHAR(255) DEFAULT '');
CREATE TABLE IF NOT EXISTS T_PERM_BizRoleComRole (fid BIGINT, froleid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_perm_admingroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', fname VARCHAR(255) DEFAULT '',
  flevel INT DEFAULT 1);
CREATE TABLE IF NOT EXISTS t_perm_admingroupuser (fadmingroupid BIGINT, fuserid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_admingrouprole (fadmingroupid BIGINT, froleid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_perm_ctrltype (fnumber VARCHAR(36) PRIMARY KEY, fname VARCHAR(255) DEFAULT '', fentitynum VARCHAR(80) DEFAULT '');
MERGE INTO t_perm_ctrltype KEY (fnumber) VALUES ('DIM_ORG', '组织', 'bos_org');
CREATE TABLE IF NOT EXISTS t_perm_roledatarule (froleid VARCHAR(36), fentitytypeid VARCHAR(80), frule CLOB);
CREATE TABLE IF NOT EXISTS t_perm_oprule (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', fname VARCHAR(255) DEFAULT '',
  fentitytypeid VARCHAR(80), foperationkey VARCHAR(80), frule CLOB, fenable CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_perm_opruleexuser (fruleid BIGINT, fuserid BIGINT);
-- Upgrades: old-style administrators; admin schemes with their old and new function-permission rows.
CREATE TABLE IF NOT EXISTS t_perm_oldadmin (fuserid BIGINT, fadmintype INT DEFAULT 1);
CREATE TABLE IF NOT EXISTS t_perm_adminscheme (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', fname VARCHAR(255) DEFAULT '');
CREATE TABLE IF NOT EXISTS t_perm_adminschemefunc (fschemeid BIGINT, fentitytypeid VARCHAR(80), fpermitemid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_perm_adminschemedetail (fschemeid BIGINT, fentitytypeid VARCHAR(80), fpermitemid VARCHAR(36));
-- Whether the old data rules are on (perm_olddataruleenable, row 1).
CREATE TABLE IF NOT EXISTS t_perm_olddataruleenable (fid BIGINT PRIMARY KEY, fenable_olddatarule CHAR(1) DEFAULT '1');
-- Encryption schemes (perm_encryptionscheme); the scheme key is the work key id as MC encrypted it.
CREATE TABLE IF NOT EXISTS T_PERM_ENCRYPTIONSCHEME (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(80) DEFAULT '', FNAME VARCHAR(255) DEFAULT '',
  FALGORITHM VARCHAR(50) DEFAULT '', FLENGTH VARCHAR(10) DEFAULT '', FSCHEMEKEY VARCHAR(1000) DEFAULT '', FENABLE CHAR(1) DEFAULT '1',
  FCREATORID BIGINT DEFAULT 0, FCREATETIME TIMESTAMP, FISSYSTEM CHAR(1) DEFAULT '0');
