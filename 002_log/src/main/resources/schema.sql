-- Permission log: the log rows, their affected users and the diff detail tables.
CREATE TABLE IF NOT EXISTS t_perm_log (fid BIGINT PRIMARY KEY, fnumber VARCHAR DEFAULT '', fbusi_from VARCHAR DEFAULT '',
  fbusi_type VARCHAR DEFAULT '', fcloud_id VARCHAR DEFAULT '', fcloud_name VARCHAR DEFAULT '', fapp_id VARCHAR DEFAULT '',
  fapp_name VARCHAR DEFAULT '', fform_identity VARCHAR DEFAULT '', fform_name VARCHAR DEFAULT '', fperm_item_id VARCHAR DEFAULT '',
  fperm_item_name VARCHAR DEFAULT '', fop VARCHAR DEFAULT '', fopbtn VARCHAR DEFAULT '', finterface_method VARCHAR DEFAULT '',
  fop_item_id VARCHAR DEFAULT '', fop_item_number VARCHAR DEFAULT '', fop_item_name VARCHAR DEFAULT '', fpre_data CLOB,
  fafter_data CLOB, fdiff_content CLOB, foper_id BIGINT DEFAULT 0, foper_name VARCHAR DEFAULT '', foper_number VARCHAR DEFAULT '',
  foper_username VARCHAR DEFAULT '', foper_org_id BIGINT DEFAULT 0, foper_org_name VARCHAR DEFAULT '', foper_time TIMESTAMP,
  fop_desc VARCHAR DEFAULT '', fclient_type VARCHAR DEFAULT '', fclient_ip VARCHAR DEFAULT '', fclient_name VARCHAR DEFAULT '',
  fcreate_time TIMESTAMP, fmodify_time TIMESTAMP, fhas_gendiff CHAR(1) DEFAULT '0', ffiling_time TIMESTAMP,
  fgendiff_result VARCHAR(300) DEFAULT '');
CREATE TABLE IF NOT EXISTS t_perm_log_user (fid BIGINT PRIMARY KEY, fperm_logid BIGINT, fuser_id BIGINT, fuser_number VARCHAR,
  fuser_name VARCHAR, fuser_username VARCHAR, fphone VARCHAR, femail VARCHAR, fcreate_time TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimdis (fid BIGINT PRIMARY KEY, fperm_logid BIGINT, fcloud_id VARCHAR, fcloud_name VARCHAR,
  fapp_id VARCHAR, fapp_name VARCHAR, fentity_id VARCHAR, fentity_name VARCHAR, fperm_item_id VARCHAR, fperm_item_name VARCHAR,
  fdim_id BIGINT, fdim_number VARCHAR, fdim_name VARCHAR, finclude_suborg VARCHAR, finclude_suborg_desc VARCHAR, fdimtype VARCHAR,
  fdimtypedesc VARCHAR, fop_desc VARCHAR, fcreate_time TIMESTAMP, fdatachange_type VARCHAR, fdatachange_type_desc VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimfunc AS SELECT * FROM t_perm_log_diff_dimdis WITH NO DATA;
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimnewdr AS SELECT d.*, CAST(NULL AS VARCHAR) fdr_id, CAST(NULL AS VARCHAR) fdr_name FROM t_perm_log_diff_dimdis d WITH NO DATA;
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimnewdrp AS SELECT d.*, CAST(NULL AS VARCHAR) fprop_key, CAST(NULL AS VARCHAR) fprop_name FROM t_perm_log_diff_dimnewdr d WITH NO DATA;
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimfield (fid BIGINT PRIMARY KEY, fperm_logid BIGINT, fcloud_id VARCHAR, fcloud_name VARCHAR,
  fapp_id VARCHAR, fapp_name VARCHAR, fentity_id VARCHAR, fentity_name VARCHAR, ffield_name VARCHAR, ffield_comment VARCHAR,
  fcontrol_mode VARCHAR, fcontrol_modedesc VARCHAR, fdim_id BIGINT, fdim_number VARCHAR, fdim_name VARCHAR, finclude_suborg VARCHAR,
  finclude_suborg_desc VARCHAR, fdimtype VARCHAR, fdimtypedesc VARCHAR, fop_desc VARCHAR, fcreate_time TIMESTAMP,
  fdatachange_type VARCHAR, fdatachange_type_desc VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimrole (fid BIGINT PRIMARY KEY, fperm_logid BIGINT, frole_id VARCHAR, frole_number VARCHAR,
  frole_name VARCHAR, fdim_id BIGINT, fdim_number VARCHAR, fdim_name VARCHAR, finclude_suborg VARCHAR, finclude_suborg_desc VARCHAR,
  fdimtype VARCHAR, fdimtypedesc VARCHAR, fstarttime TIMESTAMP, fendtime TIMESTAMP, fop_desc VARCHAR, fcreate_time TIMESTAMP,
  fdatachange_type VARCHAR, fdatachange_type_desc VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimuser (fid BIGINT PRIMARY KEY, fperm_logid BIGINT, fuser_id BIGINT, fuser_name VARCHAR,
  fuser_number VARCHAR, fuser_username VARCHAR, fphone VARCHAR, femail VARCHAR, fdim_id BIGINT, fdim_number VARCHAR, fdim_name VARCHAR,
  finclude_suborg VARCHAR, finclude_suborg_desc VARCHAR, fdimtype VARCHAR, fdimtypedesc VARCHAR, fstarttime TIMESTAMP,
  fendtime TIMESTAMP, fop_desc VARCHAR, fcreate_time TIMESTAMP, fdatachange_type VARCHAR, fdatachange_type_desc VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_ugroledim (fid BIGINT PRIMARY KEY, fperm_logid BIGINT, fusrgrp_id BIGINT,
  fusrgrp_name VARCHAR, fusrgrp_number VARCHAR, frole_id VARCHAR, frole_number VARCHAR, frole_name VARCHAR, fdim_id BIGINT,
  fdim_number VARCHAR, fdim_name VARCHAR, finclude_sub VARCHAR, finclude_sub_desc VARCHAR, fdimtype VARCHAR, fdimtypedesc VARCHAR,
  fstarttime TIMESTAMP, fendtime TIMESTAMP, fop_desc VARCHAR, fcreate_time TIMESTAMP, fdatachange_type VARCHAR,
  fdatachange_type_desc VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_usrgrpu (fid BIGINT PRIMARY KEY, fperm_logid BIGINT, fusrgrp_id BIGINT, fusrgrp_name VARCHAR,
  fusrgrp_number VARCHAR, fuser_id BIGINT, fuser_name VARCHAR, fuser_number VARCHAR, fuser_username VARCHAR, fphone VARCHAR,
  femail VARCHAR, ffrom_type VARCHAR, ffrom_type_desc VARCHAR, fop_desc VARCHAR, fcreate_time TIMESTAMP, fdatachange_type VARCHAR,
  fdatachange_type_desc VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_funcperm (fid BIGINT PRIMARY KEY, fperm_logid BIGINT, fcloud_id VARCHAR, fcloud_name VARCHAR,
  fapp_id VARCHAR, fapp_name VARCHAR, fentity_id VARCHAR, fentity_name VARCHAR, fperm_item_id VARCHAR, fperm_item_name VARCHAR,
  fop_desc VARCHAR, fcreate_time TIMESTAMP, fdatachange_type VARCHAR, fdatachange_type_desc VARCHAR);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_busirole (fid BIGINT PRIMARY KEY, fperm_logid BIGINT, frole_number VARCHAR, frole_name VARCHAR,
  fop_desc VARCHAR, fcreate_time TIMESTAMP, fdatachange_type VARCHAR, fdatachange_type_desc VARCHAR);
-- The data rule and operation rule infos the log views read.
CREATE TABLE IF NOT EXISTS t_perm_log_diff_drinfo (fid BIGINT PRIMARY KEY, fperm_logid BIGINT, fdr_number VARCHAR, fdr_name VARCHAR,
  fentity_id VARCHAR, fentity_name VARCHAR, fapp_name VARCHAR, frule CLOB, frule_after CLOB);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_oprinfo (fid BIGINT PRIMARY KEY, fperm_logid BIGINT, fentity_id VARCHAR, fentity_name VARCHAR,
  fapp_name VARCHAR, fname VARCHAR, fname_after VARCHAR, foperation VARCHAR, foperation_after VARCHAR, foperation_key VARCHAR,
  foperation_key_after VARCHAR, fispublic VARCHAR, fispublic_after VARCHAR, fispreset VARCHAR, fispreset_after VARCHAR,
  fobjenabled VARCHAR, fobjenabled_after VARCHAR, frule CLOB, frule_after CLOB);
-- The other child tables of a log, written by handlers outside this code.
CREATE TABLE IF NOT EXISTS t_perm_log_diff_fieldperm (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_newdr (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_newdrprop (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_commrole (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_bcperm (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_disperm (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_dimrange (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_user (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_copytaruser (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_busiunit (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_admorg (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_admorgusr (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_app (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_oprdirect (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_oprexusr (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_oprexusgr (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_log_diff_oprexrole (fid BIGINT PRIMARY KEY, fperm_logid BIGINT);
-- Archived logs: the columns of t_perm_log, with the filing time.
CREATE TABLE IF NOT EXISTS t_perm_log_archive AS SELECT * FROM t_perm_log WITH NO DATA;
