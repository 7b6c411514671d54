-- Test entity test_permbill: a bill with an org and a use org.
CREATE TABLE IF NOT EXISTS t_test_permbill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(80) DEFAULT '', fstatus VARCHAR(10) DEFAULT '',
  forgid BIGINT DEFAULT 0, fuseorgid BIGINT DEFAULT 0);
