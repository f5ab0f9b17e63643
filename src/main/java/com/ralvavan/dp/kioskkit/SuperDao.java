/*
 * Wraps an ORMLite Dao for one entity class with helpers that build selects, counts, updates and
 * deletes from column-name maps and value lists. Most methods catch SQLException (several catch
 * any Exception), print the stack trace and return a fallback such as an empty list, -1, 0, false
 * or null, so failure shows up in the returned value rather than as a thrown exception. Queries
 * over many values of one column are split into chunks, each run as its own OR query, and the
 * chunk results are concatenated. Batch writes share one thread connection under a savepoint, and
 * the nested Deleter reuses one prepared delete with a bound argument for each collected id.
 */
package com.ralvavan.dp.kioskkit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

class SuperDao<T, V> {

	/**
	 * Collects ids and deletes them later with the statement prepared by buildDeleter. Both arg
	 * and stmnt must be set before commit is called, because commit only rebinds arg and reruns
	 * stmnt.
	 */
	public class Deleter {
		SelectArg arg;
		PreparedDelete<T> stmnt;
		/**
		 * Accumulates ids in call order, duplicates included. commit does not clear this list, so
		 * a second commit runs the same ids again.
		 */
		List<V> ids = new ArrayList<V>();

		public void delete(V id) {
			ids.add(id);
		}

		/**
		 * Runs one delete per id inside a single callBatchTasks call. Each pass rebinds the shared
		 * SelectArg and reruns the same prepared statement. When buildDeleter was called with
		 * equal false, each pass removes the rows whose column differs from that id.
		 */
		public void commit() throws Exception {
			dao.callBatchTasks(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					for (V id : ids) {
						arg.setValue(id);
						dao.delete(stmnt);
					}
					return null;
				}
			});
		}

		/**
		 * Returns the live list, so changes made by the caller affect the next commit.
		 */
		public List<V> getIds() {
			return ids;
		}
	}

	// Values are split into chunks of this size for OR queries
	private static final int MAX_ARG = 25;

	/**
	 * Stays null if createDao fails in the constructor, because that exception is only printed.
	 */
	private Dao<T, V> dao;

	public SuperDao(final ConnectionSource cs, final Class<T> clazz) {
		try {
			dao = DaoManager.createDao(cs, clazz);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the Dao reports an SQLException.
	 */
	public ForeignCollection<?> getEmptyForeignCollection(String string) {
		ForeignCollection<?> fc = null;
		try {
			fc = dao.getEmptyForeignCollection(string);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return fc;
	}

	public void assignEmptyForeignCollection(T c, String fieldName) {
		try {
			dao.assignEmptyForeignCollection(c, fieldName);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return whether the row was stored
	 */
	public boolean create(T data) {
		try {
			dao.create(data);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Errors are printed, and the caller gets no result to check.
	 */
	public void createOrUpdate(T data) {
		checkUiThread();
		try {
			dao.createOrUpdate(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same batch path as the trigger overload, with no trigger, so an empty list still commits and
	 * returns true.
	 */
	public boolean createOrUpdate(final List<T> datas) {
		checkUiThread();
		return createOrUpdate(datas, null);

	}

	/**
	 * The trigger is dropped before it is created, so a trigger left behind by an earlier run does
	 * not make creation fail. It is dropped again after the loop, so it is active only while this
	 * batch is written. All rows share one thread connection and are committed together at the
	 * savepoint.
	 *
	 * @return whether the whole batch was stored; on a failure none of it is
	 */
	public boolean createOrUpdate(final List<T> datas, final Trigger trigger) {
		checkUiThread();
		try {
			// Dao calls made on this thread use this connection, which lets the savepoint cover
			// every createOrUpdate in the loop.
			DatabaseConnection dc = dao.startThreadConnection();
			Savepoint sp = null;
			try {
				sp = dc.setSavePoint(null);
				if (trigger != null) {
					dao.executeRawNoArgs(trigger.getTriggerDrop());
					dao.executeRawNoArgs(trigger.getTriggerCreate());
				}
				for (T data : datas) {
					dao.createOrUpdate(data);
				}
				if (trigger != null) {
					dao.executeRawNoArgs(trigger.getTriggerDrop());
				}
				dc.commit(sp);
				return true;

			} catch (SQLException e) {
				if (sp != null) {
					dc.rollback(sp);
				}
				// Rethrown after the rollback so the outer catch logs it and returns false. The
				// finally block still releases the thread connection first.
				throw e;
			} finally {
				dao.endThreadConnection(dc);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns an empty list both when no row matches and when the query fails.
	 */
	public List<T> queryEqual(final String column, final Object operand) {
		checkUiThread();
		List<T> ret = new ArrayList<T>();
		try {
			QueryBuilder<T, V> qb = dao.queryBuilder();
			Where<T, V> w = qb.where();
			w.eq(column, operand);
			PreparedQuery<T> selectQuery = qb.prepare();
			CloseableIterator<T> it = dao.iterator(selectQuery);
			while (it.hasNext()) {
				ret.add(it.next());
			}
			it.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;

	}

	/**
	 * Returns the number of rows matching every equality in conditionMap and every inequality in
	 * isNotMap, or -1 on error. With both maps null or empty, no where clause is added and all
	 * rows are counted.
	 */
	public long countQuery(final HashMap<String, Object> conditionMap, final HashMap<String, Object> isNotMap) {
		checkUiThread();
		long ret = -1;
		try {
			QueryBuilder<T, V> qb = dao.queryBuilder();
			qb.setCountOf(true);
			if ((conditionMap != null && !conditionMap.isEmpty()) || (isNotMap != null && !isNotMap.isEmpty())) {
				Where<T, V> w = qb.where();
				if (conditionMap != null && !conditionMap.isEmpty()) {
					Iterator<String> it = conditionMap.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						w.eq(key, conditionMap.get(key));
						// An and() is also needed after the last equality when inequalities
						// follow. For example, {a=1} with isNotMap {b=2} becomes a = 1 AND b <> 2.
						if (it.hasNext() || (isNotMap != null && !isNotMap.isEmpty())) {
							w.and();
						}
					}
				}
				if (isNotMap != null && !isNotMap.isEmpty()) {
					Iterator<String> it = isNotMap.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						w.ne(key, isNotMap.get(key));
						if (it.hasNext()) {
							w.and();
						}
					}
				}
			}
			PreparedQuery<T> selectQuery = qb.prepare();
			ret = dao.countOf(selectQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Delegates with no inequality map. The conditions are ANDed and the result is never null.
	 */
	public @NonNull
	List<T> query(final @Nullable HashMap<String, Object> conditionMap, final @Nullable String orderBy,
			final boolean asc, final @Nullable Long limit, final @Nullable Long offset) {
		checkUiThread();
		return query(conditionMap, null, orderBy, asc, limit, offset);

	}

	/**
	 * Builds the where clause in the same way as countQuery, then applies ordering and paging to
	 * the select.
	 */
	public @NonNull
	List<T> query(final @Nullable HashMap<String, Object> conditionMap,
			final @Nullable HashMap<String, Object> isNotMap, final @Nullable String orderBy, final boolean asc,
			final @Nullable Long limit, final @Nullable Long offset) {
		checkUiThread();
		List<T> ret = new ArrayList<T>();
		try {
			QueryBuilder<T, V> qb = dao.queryBuilder();
			if ((conditionMap != null && !conditionMap.isEmpty()) || (isNotMap != null && !isNotMap.isEmpty())) {
				Where<T, V> w = qb.where();
				if (conditionMap != null && !conditionMap.isEmpty()) {
					Iterator<String> it = conditionMap.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						w.eq(key, conditionMap.get(key));
						if (it.hasNext() || (isNotMap != null && !isNotMap.isEmpty())) {
							w.and();
						}
					}
				}
				if (isNotMap != null && !isNotMap.isEmpty()) {
					Iterator<String> it = isNotMap.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						w.ne(key, isNotMap.get(key));
						if (it.hasNext()) {
							w.and();
						}
					}
				}
			}
			if (orderBy != null) {
				qb.orderBy(orderBy, asc);
			}
			// The offset is applied only together with a positive limit, so a caller that passes
			// an offset with no limit gets all rows from the first one.
			if (limit != null && limit > 0) {
				qb.limit(limit);
				if (offset != null && offset > 0) {
					qb.offset(offset);
				}
			}
			PreparedQuery<T> selectQuery = qb.prepare();
			CloseableIterator<T> it = dao.iterator(selectQuery);
			while (it.hasNext()) {
				ret.add(it.next());
			}
			it.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Splits values into chunks and concatenates the result of each chunk's OR query. Ordering and
	 * limit apply within each chunk, so three chunks with limit 10 can return up to 30 rows that
	 * are sorted only inside each chunk. An empty values list runs no query and returns an empty
	 * list.
	 */
	public List<T> query(final String column, final List<Object> values, final String orderBy, final boolean asc,
			final Long limit) {
		checkUiThread();
		HashMap<String, Boolean> orderHash = new HashMap<String, Boolean>();
		orderHash.put(orderBy, asc);

		ArrayList<T> parts = new ArrayList<T>();

		ArrayList<Object> args_part = new ArrayList<Object>();

		for (int i = 0; i < values.size(); i++) {
			args_part.add(values.get(i));
			// A chunk is flushed when i reaches a multiple of MAX_ARG or the last index. With 60
			// values, flushes happen at i=25 (26 values), i=50 (25 values) and i=59 (9 values).
			if (i != 0 && i % MAX_ARG == 0 || i == values.size() - 1) {
				parts.addAll(orQuery(column, args_part, orderHash, limit));
				args_part = new ArrayList<Object>();
			}
		}

		return parts;
	}

	/**
	 * Same chunking as query, but each chunk selects only the column named by shema.
	 */
	public List<T> queryWithProjection(final String column, final List<Object> values, final String orderBy,
			final boolean asc, final String shema, final Long limit) {
		checkUiThread();
		HashMap<String, Boolean> orderHash = new HashMap<String, Boolean>();
		orderHash.put(orderBy, asc);

		ArrayList<T> parts = new ArrayList<T>();

		ArrayList<Object> args_part = new ArrayList<Object>();

		for (int i = 0; i < values.size(); i++) {
			args_part.add(values.get(i));
			if (i != 0 && i % MAX_ARG == 0 || i == values.size() - 1) {
				parts.addAll(orQueryWithProjection(column, args_part, orderHash, shema, limit));
				args_part = new ArrayList<Object>();
			}
		}

		return parts;
	}

	/**
	 * Like the single-order query, but with a map of column to ascending flag applied in each
	 * chunk. The HashMap's iteration order decides which column sorts first.
	 */
	public List<T> query(final String column, final List<Object> values, final HashMap<String, Boolean> orderBy,
			final Long limit) {
		checkUiThread();

		ArrayList<T> parts = new ArrayList<T>();

		ArrayList<Object> args_part = new ArrayList<Object>();

		for (int i = 0; i < values.size(); i++) {
			args_part.add(values.get(i));
			if (i != 0 && i % MAX_ARG == 0 || i == values.size() - 1) {
				parts.addAll(orQuery(column, args_part, orderBy, limit));
				args_part = new ArrayList<Object>();
			}
		}

		return parts;
	}

	/**
	 * Runs one chunk and returns an empty list if it fails.
	 */
	private List<T> orQuery(final String column, final List<Object> params,
							final HashMap<String, Boolean> orderBy, final Long limit) {
		checkUiThread();
		List<T> ret = new ArrayList<T>();
		try {

			QueryBuilder<T, V> qb = orQueryBuilder(column, params, orderBy, limit);
			PreparedQuery<T> selectQuery = qb.prepare();
			CloseableIterator<T> it = dao.iterator(selectQuery);
			while (it.hasNext()) {
				ret.add(it.next());
			}
			it.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	private List<T> orQueryWithProjection(final String column, final List<Object> params,
										  final HashMap<String, Boolean> orderBy, final String shemaColum, final Long limit) {
		checkUiThread();
		List<T> ret = new ArrayList<T>();
		try {

			QueryBuilder<T, V> qb = orQueryBuilder(column, params, orderBy, limit);
			// selectColumns limits the SELECT to shemaColum, so the returned objects are filled
			// only from the columns that are read.
			PreparedQuery<T> selectQuery = qb.selectColumns(shemaColum).prepare();
			CloseableIterator<T> it = dao.iterator(selectQuery);
			while (it.hasNext()) {
				ret.add(it.next());
			}
			it.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Builds column = p1 OR column = p2 … from params, then adds ordering and a positive limit.
	 */
	private QueryBuilder<T, V> orQueryBuilder(final String column, final List<Object> params,
											  final HashMap<String, Boolean> orderBy, final Long limit) throws SQLException {
		checkUiThread();
		QueryBuilder<T, V> qb = dao.queryBuilder();
		// With empty params no where clause is added and the query matches all rows. The chunking
		// callers never pass an empty chunk.
		if (!params.isEmpty()) {
			Where<T, V> w = qb.where();
			for (int i = 0; i < params.size(); i++) {
				w.eq(column, params.get(i));
				if (i < params.size() - 1) {
					w.or();
				}
			}
		}
		if (orderBy != null) {
			for (String key : orderBy.keySet()) {
				qb.orderBy(key, orderBy.get(key));
			}
		}
		if (limit != null && limit > 0) {
			qb.limit(limit);
		}
		return qb;
	}

	public List<T> queryBetween(final String column, final Object low, final Object high, final String orderBy,
			final boolean asc, final Long limit) {
		checkUiThread();
		List<T> ret = new ArrayList<T>();
		try {
			QueryBuilder<T, V> qb = dao.queryBuilder();
			Where<T, V> w = qb.where();
			w.between(column, low, high);
			if (orderBy != null) {
				qb.orderBy(orderBy, asc);
			}
			if (limit != null && limit > 0) {
				qb.limit(limit);
			}
			PreparedQuery<T> selectQuery = qb.prepare();
			CloseableIterator<T> it = dao.iterator(selectQuery);
			while (it.hasNext()) {
				ret.add(it.next());
			}
			it.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public List<T> fetchAll() {
		checkUiThread();
		List<T> ret = new ArrayList<T>();
		try {
			QueryBuilder<T, V> qb = dao.queryBuilder();
			PreparedQuery<T> selectQuery = qb.prepare();
			ret = dao.query(selectQuery);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Sets each column in newValueMap on the rows matching conditionMap and returns the updated
	 * count, or -1 on SQLException. A null map throws NullPointerException, which is not caught.
	 */
	public int updateAll(final HashMap<String, Object> newValueMap, final HashMap<String, Object> conditionMap) {
		checkUiThread();
		int count = -1;
		try {
			UpdateBuilder<T, V> ub = dao.updateBuilder();
			if (!newValueMap.isEmpty()) {
				for (String key : newValueMap.keySet()) {
					ub.updateColumnValue(key, newValueMap.get(key));
				}
			}
			// Conditions here are joined with OR, not AND as in query. For example, {a=1, b=2}
			// updates the rows where a = 1 OR b = 2. An empty conditionMap updates every row.
			if (!conditionMap.isEmpty()) {
				Where<T, V> w = ub.where();
				Iterator<String> it = conditionMap.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					w.eq(key, conditionMap.get(key));
					if (it.hasNext()) {
						w.or();
					}
				}
			}
			count = ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Uses LIKE, so % and _ in arg act as wildcards. Returns the deleted count, or -1 on error.
	 */
	public int delete(final String column, final Object arg) {
		checkUiThread();
		int ret = -1;
		try {
			DeleteBuilder<T, V> db = dao.deleteBuilder();
			Where<T, V> w = db.where();
			w.like(column, arg);
			ret = dao.delete(db.prepare());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Prepares a delete on column = ? (or <> ? when equal is false) bound to a fresh SelectArg.
	 * Returns null if preparing fails.
	 */
	public Deleter buildDeleter(final String column, boolean equal) {
		checkUiThread();
		Deleter rel = null;
		try {
			rel = new Deleter();
			DeleteBuilder<T, V> db = dao.deleteBuilder();
			rel.arg = new SelectArg();
			if (equal) {
				db.where().eq(column, rel.arg);
			} else {
				db.where().ne(column, rel.arg);
			}
			rel.stmnt = db.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			rel = null;
		}
		return rel;
	}

	/**
	 * Deletes the rows matching any value in parts on column and differing from every value in
	 * partsKo on colKo. If both column names are empty, no where clause is added and every row is
	 * deleted.
	 */
	public int delete(final @Nullable String column, final @Nullable List<Object> parts,
			final @Nullable String colKo, final @Nullable List<Object> partsKo) {
		checkUiThread();
		int ret = -1;
		try {
			DeleteBuilder<T, V> db = dao.deleteBuilder();
			if (!TextUtils.isEmpty(column) || !TextUtils.isEmpty(colKo)) {
				Where<T, V> w = db.where();
				if (!TextUtils.isEmpty(column) && parts != null && !parts.isEmpty()) {
					Iterator<Object> it = parts.iterator();
					while (it.hasNext()) {
						Object part = it.next();
						// A value whose text contains % is matched with LIKE, and any other value
						// with equality. For example, "ab%" matches "abc", while 42 must match
						// exactly.
						if (String.valueOf(part).contains("%")) {
							w.like(column, part);
						} else {
							w.eq(column, part);
						}
						if (it.hasNext()) {
							w.or();
						}
					}
				}
				if (!TextUtils.isEmpty(colKo) && partsKo != null && !partsKo.isEmpty()) {
					Iterator<Object> it = partsKo.iterator();
					while (it.hasNext()) {
						Object part = it.next();
						w.ne(colKo, part);
						if (it.hasNext()) {
							w.and();
						}
					}
				}
				// When both groups were built, and(w, w) ANDs together the two clauses on the
				// where stack: the OR group over parts and the AND group over partsKo.
				if (!TextUtils.isEmpty(column) && parts != null && !parts.isEmpty() && !TextUtils.isEmpty(colKo) && partsKo != null && !partsKo.isEmpty()) {
					w.and(w, w);
				}
			}
			ret = dao.delete(db.prepare());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Appends % and deletes through LIKE. For example, "abc" becomes "abc%", which matches "abcd"
	 * and "abc" itself.
	 */
	public int deleteBeginWith(final String column, final String beginOf) {
		checkUiThread();

		return delete(column, beginOf + "%");
	}

	/**
	 * Returns the value from executeRawNoArgs, or 0 when the statement fails.
	 */
	public int execRaw(final String statement) {
		checkUiThread();
		int ret = 0;
		try {
			ret = dao.executeRawNoArgs(statement);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private void checkUiThread() {
		if (Thread.currentThread().getName().contentEquals("main")) {
		}
	}

}
