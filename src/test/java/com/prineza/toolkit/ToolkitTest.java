/*
 * Checks two helpers against the MySQL test database loaded by TestSupport.prepare. The first is
 * the token from AuthFactory. The second is the pair of DBUtil classes: the toolkit one, built
 * from a properties file, a url or its parts, and the dictionary one, built by init or from a
 * catalog. The tests cover reading rows, looking up primary keys, passing the charset through, and
 * execute, which returns true when a statement runs and false when it fails. They also check that
 * failed queries and counts throw a RuntimeException instead of looking like empty results, and
 * that getConn/close can be called from many threads at once. Rows the tests insert are deleted in
 * finally blocks, so row counts stay at the shipped eleven.
 */
package com.prineza.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.prineza.dictionary.DictBuffer;
import com.prineza.dictionary.TestSupport;
import com.prineza.toolkit.jdbc.DBUtil;
import com.prineza.toolkit.token.Authorize;
import com.prineza.toolkit.token.AuthFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daily token and the plain JDBC helper, against the test database.
 */
public class ToolkitTest {

	@BeforeClass
	public static void prepare() throws Exception {
		TestSupport.prepare();
	}

	@Test
	public void signedTokenVerifiesForItsKeyOnly() {
		// sign gives 32 lowercase hex characters, and verify accepts a digest only for the key it
		// was signed for.
		Authorize auth = AuthFactory.getSimpleAuthorize();
		String digest = auth.sign("user1");
		assertTrue(digest.matches("[0-9a-f]{32}"));
		assertTrue(auth.verify("user1", digest));
		assertFalse(auth.verify("user2", digest));
		assertFalse(auth.verify("user1", auth.sign("user1x")));
	}

	@Test
	public void dbUtilConnectsEachWayAndReadsRows() throws Exception {
		DBUtil byFile = new DBUtil("jdbc.properties");
		// All three ways of building a DBUtil reach the same database, so each one sees the eleven
		// shipped regions.
		DBUtil byUrl = new DBUtil("jdbc:mysql://localhost:3306/dictionary_test", "dictionary", "dictionary");
		DBUtil byParts = new DBUtil("mysql", "localhost", "3306", "dictionary_test", "utf8", "dictionary", "dictionary");
		assertEquals(11, byFile.count("select count(*) from demo_region"));
		assertEquals(11, byUrl.count("select count(*) from demo_region"));
		assertEquals(11, byParts.count("select count(*) from demo_region"));
		// schData returns each row as an Object[] in the order of the given column names; the two
		// cities under 32 come back sorted by the sort column.
		List<Object[]> rows = byFile.schData("select id, label from demo_region where pid='32' order by sort", new String[] { "id", "label" });
		assertEquals(2, rows.size());
		assertEquals("南京市", rows.get(0)[1]);
		assertEquals("id", byUrl.getPKName("demo_region"));
		// After getPKName, a connection is unwrapped to the Connector/J type to count its open
		// statements, and the test expects none.
		Connection conn = byUrl.getConn();
		try {
			assertEquals("getPKName closes its statement", 0, conn.unwrap(com.mysql.cj.jdbc.JdbcConnection.class).getActiveStatementCount());
		} finally {
			byUrl.close(conn);
		}
		// The charset part sets the client character set, read back from @@character_set_client.
		DBUtil gbk = new DBUtil("mysql", "localhost", "3306", "dictionary_test", "gbk", "dictionary", "dictionary");
		assertEquals("gbk", gbk.schData("select @@character_set_client as cs", new String[] { "cs" }).get(0)[0]);
		assertThrows("a failed query is no empty result", RuntimeException.class,
				() -> byFile.schData("select no_such_column from demo_region", new String[] { "id" }));
		assertThrows("a failed count is no 0", RuntimeException.class, () -> byFile.count("select count(no_such_column) from demo_region"));
	}

	@Test
	public void dictDbUtilConnectsWithTheUrlAsWrittenAndReportsFailures() throws Exception {
		com.prineza.dictionary.bsd.DBUtil gbk = new com.prineza.dictionary.bsd.DBUtil();
		// The bsd DBUtil uses the url as written, so the characterEncoding parameter alone sets
		// the charset.
		gbk.init("jdbc:mysql://localhost:3306/dictionary_test?characterEncoding=gbk", "dictionary", "dictionary");
		assertEquals("gbk", gbk.schData("select @@character_set_client as cs", new String[] { "cs" }).get(0)[0]);
		assertThrows("a failed query is no empty result", RuntimeException.class,
				() -> gbk.schData("select no_such_column from demo_region", new String[] { "id" }));
		assertThrows("a failed count is no 0", RuntimeException.class, () -> gbk.count("select count(no_such_column) from demo_region"));
		com.prineza.dictionary.bsd.DBUtil down = new com.prineza.dictionary.bsd.DBUtil();
		// Nothing is expected to listen on port 1, so execute has to report the failure as false
		// instead of throwing.
		down.init("jdbc:mysql://localhost:1/dictionary_test", "dictionary", "dictionary");
		assertFalse(down.execute("select 1"));
	}

	@Test
	public void executeOfAnInsertReturnsTrueWithTheRowThere() {
		DBUtil db = new DBUtil("jdbc.properties");
		try {
			// true here means the statement ran, unlike JDBC's Statement.execute, which returns
			// false for an update count.
			assertTrue(db.execute("insert into demo_region (id, pid, label) values ('99', '0', 'x')"));
			assertEquals(1, db.count("select count(*) from demo_region where id='99'"));
			// getDBUtil builds the dictionary helper from the database settings of the DEMO_REGION
			// catalog.
			com.prineza.dictionary.bsd.DBUtil dictDb = com.prineza.dictionary.bsd.DBUtil.getDBUtil(DictBuffer.getDictCatalogById("DEMO_REGION"));
			assertTrue(dictDb.execute("update demo_region set label='y' where id='99'"));
			assertEquals(1, db.count("select count(*) from demo_region where label='y'"));
			assertFalse(db.execute("insert into no_such_table values (1)"));
		} finally {
			// The row is removed even after a failed assertion, because the other test expects
			// exactly eleven regions.
			db.execute("delete from demo_region where id='99'");
		}
	}

	@Test
	public void dictDbUtilHandsEachPooledConnectionToOneThreadAtATime() throws Exception {
		// A fresh instance keeps other tests' connections out of the count.
		final com.prineza.dictionary.bsd.DBUtil dictDb = new com.prineza.dictionary.bsd.DBUtil();
		dictDb.init("jdbc:mysql://localhost:3306/dictionary_test", "dictionary", "dictionary");
		// The eight threads add to this list concurrently, hence the synchronized wrapper.
		final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < 8; i++) {
			threads.add(new Thread() {
				public void run() {
					try {
						// Each thread runs 2000 get/close pairs back to back, so any connection
						// handed to two threads at once is likely to raise an exception.
						for (int j = 0; j < 2000; j++) {
							Connection conn = dictDb.getConn();
							dictDb.close(conn);
						}
					} catch (Throwable e) {
						errors.add(e);
					}
				}
			});
		}
		for (Thread t : threads) t.start();
		// join waits for every thread before the check, and printing the list shows each collected
		// exception in the failure message.
		for (Thread t : threads) t.join();
		assertEquals("[]", errors.toString());
	}
}
