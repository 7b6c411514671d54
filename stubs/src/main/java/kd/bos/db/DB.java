// Stand-in for the host's database access: one embedded H2 database (MSSQLServer mode) for every
// route, its URL from the setting db.url; every schema.sql on the classpath runs at first use.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.util.SystemProperties;
import kd.bos.xdb.QueryTimeout;

public class DB {
    public static final String DEFAULT_URL = "jdbc:h2:mem:kd;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

    private static final ThreadLocal<Deque<Connection>> TX_CONNECTIONS = ThreadLocal.withInitial(ArrayDeque::new);
    private static volatile boolean initialized;

    private static final Pattern DROP_INDEX = Pattern.compile(
            "(?is)^\\s*EXEC\\s+p_DropIdx\\s+'([^']+)'\\s*,\\s*'([^']+)'\\s*;?\\s*$");
    private static final Pattern CREATE_INDEX_IF_MISSING = Pattern.compile(
            "(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_INDEXES\\s+WHERE\\s+KSQL_INDNAME\\s*=\\s*'([^']+)'\\s*\\)"
                    + "\\s*CREATE\\s+(UNIQUE\\s+)?INDEX\\s+\\S+\\s+(ON\\s+.*?);?\\s*$");
    private static final Pattern TS_LITERAL = Pattern.compile("\\{ts\\s*'([^']*)'\\}");

    public static String url() {
        return SystemProperties.getWithEnv("db.url", DEFAULT_URL);
    }

    /** A connection of this thread's transaction, or a new auto-commit connection. */
    static Connection open() throws SQLException {
        init();
        Connection tx = TX_CONNECTIONS.get().peek();
        return tx != null ? tx : DriverManager.getConnection(url(), "sa", "");
    }

    private static void release(Connection conn) throws SQLException {
        if (conn != TX_CONNECTIONS.get().peek()) {
            conn.close();
        }
    }

    /** Starts a new transaction of this thread; used by {@link kd.bos.db.tx.TX}. */
    public static Connection beginTransaction() {
        try {
            init();
            Connection conn = DriverManager.getConnection(url(), "sa", "");
            conn.setAutoCommit(false);
            TX_CONNECTIONS.get().push(conn);
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends this thread's innermost transaction, committing it unless rollback is asked. */
    public static void endTransaction(Connection conn, boolean rollback) {
        TX_CONNECTIONS.get().remove(conn);
        try {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
            conn.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void init() throws SQLException {
        if (initialized) {
            return;
        }
        try (Connection conn = DriverManager.getConnection(url(), "sa", "");
             Statement st = conn.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS kd_id_seq START WITH 1000000000");
            Enumeration<URL> schemas = DB.class.getClassLoader().getResources("schema.sql");
            while (schemas.hasMoreElements()) {
                URL schema = schemas.nextElement();
                String text;
                try (InputStream in = schema.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                for (String sql : text.split(";\\s*(\\r?\\n|$)")) {
                    String stripped = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
                    if (!stripped.isEmpty()) {
                        st.execute(stripped);
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLException(e);
        }
        initialized = true;
    }

    /** Rewrites the host-only statements into SQL that H2 takes, as the host's SQL layer does. */
    static String rewrite(String sql) {
        Matcher m = DROP_INDEX.matcher(sql);
        if (m.matches()) {
            return "DROP INDEX IF EXISTS " + m.group(1);
        }
        m = CREATE_INDEX_IF_MISSING.matcher(sql);
        if (m.matches()) {
            String unique = m.group(2) == null ? "" : "UNIQUE ";
            return "CREATE " + unique + "INDEX IF NOT EXISTS " + m.group(1) + " " + m.group(3);
        }
        String text = TS_LITERAL.matcher(sql).replaceAll("TIMESTAMP '$1'").trim();
        return text.endsWith(";") ? text.substring(0, text.length() - 1) : text;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(rewrite(sql));
        int timeout = QueryTimeout.current();
        if (timeout > 0) {
            ps.setQueryTimeout(timeout);
        }
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toDbValue(params[i]));
        }
    }

    /** A parameter as the database takes it: dates as timestamps, booleans as '1' or '0'. */
    public static Object toDbValue(Object value) {
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            Connection conn = open();
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            } finally {
                release(conn);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static void execute(DBRoute route, String sql) {
        execute(route, sql, (Object[]) null);
    }

    public static void execute(DBRoute route, String sql, Object... params) {
        update(route, sql, params);
    }

    /** Runs an update and returns the count of rows it changed. */
    public static int update(DBRoute route, String sql, Object... params) {
        try {
            Connection conn = open();
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                ps.execute();
                return Math.max(ps.getUpdateCount(), 0);
            } finally {
                release(conn);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
        try {
            Connection conn = open();
            try (PreparedStatement ps = prepare(conn, sql, null)) {
                for (Object[] params : paramRows) {
                    bind(ps, params);
                    ps.addBatch();
                }
                ps.executeBatch();
            } finally {
                release(conn);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * The algoKey argument is not used in this stub. All rows are read into memory before the
     * connection is released, so the returned DataSet does not depend on the connection.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                    // A large text is read out while the connection is open; the rows outlive it.
                    if (row[i] instanceof java.sql.Clob) {
                        row[i] = rs.getString(i + 1);
                    }
                }
                rows.add(row);
            }
            return new ListDataSet(columns, rows);
        });
    }

    /**
     * The table argument is not used in this stub. Ids for every table come from the one sequence
     * kd_id_seq, which starts at 1000000000.
     */
    public static long genLongId(String table) {
        return query(DBRoute.base, "SELECT NEXT VALUE FOR kd_id_seq", rs -> {
            rs.next();
            return rs.getLong(1);
        });
    }

    public static QueryTimeout timeout(int seconds) {
        return new QueryTimeout(seconds);
    }
}
