-- Stand-in for the host platform's own tables.
CREATE TABLE IF NOT EXISTS t_org_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', fname VARCHAR(255) DEFAULT '', fenable CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_sec_usertype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', fname VARCHAR(255) DEFAULT '', fcategory VARCHAR(10) DEFAULT '');
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', fname VARCHAR(255) DEFAULT '',
  fallusersapp CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_log_security (fid BIGINT PRIMARY KEY, ftype VARCHAR(30), fuserid BIGINT, fbizappid VARCHAR(36),
  fbizobjid VARCHAR(80), forgid BIGINT, foptime TIMESTAMP, fclienttype VARCHAR(30), fclientip VARCHAR(50), fopname VARCHAR(100),
  fopdesc VARCHAR(500));
-- System parameters and the parameter console (upgrade services).
CREATE TABLE IF NOT EXISTS t_bas_sysparaconsole (fid BIGINT PRIMARY KEY, fformid VARCHAR(80) DEFAULT '');
CREATE TABLE IF NOT EXISTS t_bas_sysparameter (fid BIGINT PRIMARY KEY, fsubsystem VARCHAR(255) DEFAULT '', forgid BIGINT DEFAULT 0,
  fparamid BIGINT DEFAULT 0, fdata VARCHAR);
-- Org structure, user history and users' licence groups (user operations).
CREATE TABLE IF NOT EXISTS t_org_structure (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_sec_userhistory (fid BIGINT PRIMARY KEY, fuserid BIGINT, fchangetype VARCHAR(10), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_lic_usergroup (fuserid BIGINT, fgroup VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_lic_userdif (fuserid BIGINT, fcreatetime TIMESTAMP);
-- Business-log settings, one row per log type (log archive tasks and settings form).
CREATE TABLE IF NOT EXISTS t_bd_logsetting (fid BIGINT PRIMARY KEY, flogtype VARCHAR(30), fenable CHAR(1) DEFAULT '1',
  farchivea_period INT, farchivea_retaindays INT);
