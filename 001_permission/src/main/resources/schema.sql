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
