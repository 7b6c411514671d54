-- User change records, Yzj sync logs, password strategies (with the default one).
CREATE TABLE IF NOT EXISTS t_sec_userchange (fid BIGINT PRIMARY KEY, fuserid BIGINT, fchangetype VARCHAR(10), fnumber VARCHAR(80),
  fname VARCHAR(255), fcreatorid BIGINT, fcreatetime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_sec_yzjsynlog (fid BIGINT PRIMARY KEY, fuserid BIGINT, fopenid VARCHAR(100), fsyntime TIMESTAMP,
  fresult VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_perm_pswstrategy (fid BIGINT PRIMARY KEY, fnumber VARCHAR(80) DEFAULT '', fname VARCHAR(255) DEFAULT '');
MERGE INTO t_perm_pswstrategy KEY (fid) VALUES (338333884850648064, 'default', '默认密码策略');
