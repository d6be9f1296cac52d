/*
 * Tests for com.kt.db against an in-memory H2 database and a temporary log file. AppDB registers
 * one pool from a comma-separated string of tag, URL, user, password, driver and validation query,
 * and makes itself the instance that DButil.getInstance returns. AppLog sets the static log path
 * and application name used by ErrorLog.writeErr. The tests cover pooled and unpooled connections,
 * a short connection string, the error line format and the takeover of an old lock file.
 */
package com.kt.db;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.dbcp.PoolableConnection;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// H2 インメモリ DB による com.kt.db の確認
public class DBTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after its last connection closes,
	 * so all connections see the same database.
	 */
	private static final String URL = "jdbc:h2:mem:kt;DB_CLOSE_DELAY=-1";

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	// 利用側のプログラムと同じくサブクラスでプールを登録する
	static class AppDB extends DButil {
		AppDB() {
			// The password field is empty, hence the two adjacent commas.
			mConnectonCollection.addElement(createConnectionPool("main," + URL + ",sa,,org.h2.Driver,select 1"));
			mInstance = this;
		}
	}

	static class AppLog extends ErrorLog {
		static void setUp(String logFile) {
			mLogFile = logFile;
			mAppName = "testapp";
		}
	}

	private static int selectOne(Connection con) throws Exception {
		ResultSet rs = con.createStatement().executeQuery("select 1");
		rs.next();
		int result = rs.getInt(1);
		con.close();
		return result;
	}

	@Test
	public void pooledConnectionByTag() throws Exception {
		new AppDB();
		// The pool was registered as "main" but is looked up as "MAIN", so the test expects tag
		// matching to ignore case; an unknown tag gives null.
		Connection con = DButil.getInstance().getConnection("MAIN");
		assertTrue(con instanceof PoolableConnection);
		assertEquals(1, selectOne(con));
		assertNull(DButil.getInstance().getConnection("other"));
	}

	@Test
	public void connectionStringWithTooFewFieldsGivesNoPool() {
		// Only three of the six fields are given, so no pool is expected.
		assertNull(new AppDB().createConnectionPool("main," + URL + ",sa"));
	}

	@Test
	public void unpooledConnection() throws Exception {
		ConnectionObject obj = new ConnectionObject("plain", URL, "sa", "", "org.h2.Driver", "select 1", false);
		Connection con = obj.getConnection();
		assertFalse(con instanceof PoolableConnection);
		assertEquals(1, selectOne(con));
	}

	private String log() throws Exception {
		File file = new File(mTmp.getRoot(), "err.log");
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset()) : "";
	}

	@Test
	public void writeErrLinesByKind() throws Exception {
		// With no log file set, writeErr must write nothing, and no err.log may appear afterwards.
		AppLog.setUp(null);
		ErrorLog.writeErr(new SQLException("down"));
		AppLog.setUp(new File(mTmp.getRoot(), "err.log").getPath());
		assertEquals("", log());

		ErrorLog.writeErr(new SQLException("down"));
		ErrorLog.writeErr(new IllegalStateException("bad"), "detail", "E01");
		// Lines end in CR LF. An SQLException is expected as 【接続障害】 with DB_ACCESS_ERROR; other
		// exceptions are expected as 【その他障害】 with the given code and detail.
		String[] lines = log().split("\r\n");
		assertEquals(2, lines.length);
		// Each line begins with a 年月日時分秒 timestamp followed directly by the category.
		assertTrue(lines[0].matches("\\d{4}年\\d\\d月\\d\\d日\\d\\d時\\d\\d分\\d\\d秒【接続障害】 / .*"));
		assertTrue(lines[0].contains(" DB_ACCESS_ERROR (testapp) / java.sql.SQLException: down / com.kt.db.DBTest."));
		assertTrue(lines[1].endsWith("【その他障害】 /  E01 (testapp) / java.lang.IllegalStateException: bad / detail"));
	}

	@Test(timeout = 10000)
	public void staleLockIsTakenOver() throws Exception {
		String logFile = new File(mTmp.getRoot(), "err.log").getPath();
		AppLog.setUp(logFile);
		File lock = new File(logFile + ".lock");
		lock.createNewFile();
		// A lock two minutes old must count as stale: writeErr removes it and writes anyway, and
		// the timeout fails the test rather than letting it wait forever.
		lock.setLastModified(System.currentTimeMillis() - 120000);
		ErrorLog.writeErr(new Exception("x"));
		assertFalse(lock.exists());
		assertTrue(log().contains("【その他障害】"));
	}
}
