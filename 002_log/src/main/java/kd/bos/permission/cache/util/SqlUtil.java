package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * SQL 工具
 */
public class SqlUtil {

	/**
	 * Inserts the rows in batches of batchSize; with newTx, all of them in one new transaction.
	 */
	public static void syncInsert(List<Object[]> params, String sql, int batchSize, DBRoute route, boolean newTx) {
		if (params.isEmpty()) {
			return;
		}
		if (!newTx) {
			insert(params, sql, batchSize, route);
			return;
		}
		try (TXHandle tx = TX.requiresNew()) {
			try {
				insert(params, sql, batchSize, route);
			} catch (RuntimeException e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	private static void insert(List<Object[]> params, String sql, int batchSize, DBRoute route) {
		for (int from = 0; from < params.size(); from += batchSize) {
			DB.executeBatch(route, sql, params.subList(from, Math.min(from + batchSize, params.size())));
		}
	}
}
