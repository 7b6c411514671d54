-- Stand-in for the host platform's own tables.
CREATE TABLE IF NOT EXISTS t_org_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', fname VARCHAR(255) DEFAULT '', fenable CHAR(1) DEFAULT '1');
CREATE TABLE IF NOT EXISTS t_sec_usertype (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', fname VARCHAR(255) DEFAULT '', fcategory VARCHAR(10) DEFAULT '');
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', fname VARCHAR(255) DEFAULT '',
  fallusersapp CHAR(1) DEFAULT '0');
-- Org structure, user history and users' licence groups (user operations).
CREATE TABLE IF NOT EXISTS t_org_structure (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_sec_userhistory (fid BIGINT PRIMARY KEY, fuserid BIGINT, fchangetype VARCHAR(10), fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_lic_usergroup (fuserid BIGINT, fgroup VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_lic_userdif (fuserid BIGINT, fcreatetime TIMESTAMP);
