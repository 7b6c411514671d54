-- The example's own bill, with an org that function permission is checked on.
CREATE TABLE IF NOT EXISTS t_example_bill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(80) DEFAULT '', forgid BIGINT DEFAULT 0);
