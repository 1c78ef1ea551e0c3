/*
 * Writes database settings into the .dbset file, then suspends and resumes those databases, either
 * by volume lock and unlock through agent operation 4 or by calling DBSettingImpl directly. The
 * effect is checked by an insert into the MariaDB table t from a separate session: a suspended
 * database refuses it within a one-second lock wait, and a resumed one accepts it. Every test that
 * locks or suspends first rewrites .dbset, so no test depends on what another left behind.
 */
package newagent;

import static QuadeFen.DBSettingInterface.*;
import static newagent.AgentClient.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import QuadeFen.DBSetting;
import QuadeFen.DBSettingImpl;
import tool.Tool;

/** Volume lock with database suspend, against the local MariaDB and PostgreSQL of .ci/run. */
public class SnapshotTest {
	/**
	 * Volume id of the MySQL setting, so a lock or unlock of this id reaches the database named
	 * test.
	 */
	static final long VOLUME = 0x1122334455667788L;

	@BeforeClass
	public static void start() throws Exception {
		startAgent();
		// Table t must exist before any insert; IF NOT EXISTS lets reruns keep it.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1/test?useSSL=false", "scott", "scott")) {
			c.createStatement().execute("CREATE TABLE IF NOT EXISTS t (v INT)");
		}
	}

	static DBSetting db(int type, int port, String name, String suspend, String resume) {
		return new DBSetting(type, "127.0.0.1", port, name, "scott", "scott", VOLUME, suspend, resume);
	}

	/**
	 * Settings are written one toByte record after another, in the order given, and replace the
	 * whole file.
	 */
	static void configure(DBSetting... dbs) throws Exception {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (DBSetting db : dbs)
			all.write(db.toByte());
		Files.write(new File(".dbset").toPath(), all.toByteArray());
	}

	/** An insert from another session that waits at most a second for the database. */
	static boolean inserted() throws SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1/test?useSSL=false", "scott", "scott")) {
			Statement s = c.createStatement();
			// The one-second wait makes a locked table throw quickly instead of blocking the test,
			// and any SQLException counts as not inserted.
			s.execute("SET SESSION lock_wait_timeout = 1");
			s.executeUpdate("INSERT INTO t VALUES (1)");
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	@Test
	public void volumeLockSuspendsTheDatabase() throws Exception {
		configure(db(DBSetting.DB_MYSQL, 0, "test", null, null));
		try (AgentClient c = new AgentClient()) {
			c.login(1);
			// An 88-byte body: 0xFDFA0000 as four bytes at 48, command 0x10 as two bytes at 54,
			// and the volume id as eight bytes at 110.
			byte[] lock = c.call(4, data(8 + 80, 48, 0xFDFA0000L, 4, 54, 0x10, 2, 48 + 62, VOLUME, 8));
			// Offset 48 of the reply carries the command status, and offset 50 carries the DBF_
			// result of the suspend.
			assertEquals(0, Tool.getInt(lock, 48, 2));
			assertEquals(DBF_SUCCESS, Tool.getInt(lock, 50, 2));
			assertFalse(inserted());
			// Unlock uses command 0x11 and puts the volume id at 112, two bytes further on than
			// the lock.
			byte[] unlock = c.call(4, data(8 + 80, 48, 0xFDFA0000L, 4, 54, 0x11, 2, 48 + 64, VOLUME, 8));
			assertEquals(0, Tool.getInt(unlock, 48, 2));
			assertEquals(DBF_SUCCESS, Tool.getInt(unlock, 50, 2));
			assertTrue(inserted());
		}
	}

	/** A lock (0x10) or unlock (0x11) of the volume id, with the volume's name. */
	static byte[] volume(int command, long id, String name) {
		// Same layout as the lock and unlock above, plus the volume name written from offset 56.
		int at = command == 0x10 ? 62 : 64;
		return put(data(8 + 80, 48, 0xFDFA0000L, 4, 54, command, 2, 48 + at, id, 8), 48 + 8, name.getBytes());
	}

	@Test
	public void failedVolumeLockResumesTheDatabase() throws Exception {
		configure(db(DBSetting.DB_MYSQL, 0, "test", null, null));
		try (AgentClient c = new AgentClient()) {
			c.login(1);
			// No setting has volume 0x99, so the lock replies 0xFFFF and the insert must still
			// succeed afterwards.
			assertEquals(0xFFFF, Tool.getInt(c.call(4, volume(0x10, 0x99, "test")), 48, 2));
			assertTrue(inserted());
		}
	}

	@Test
	public void unlockingTwoVolumesResumesBothDatabases() throws Exception {
		writeHost(HOST + "volume 4 0 0x99 postgres\n");
		// The PostgreSQL setting suspends by taking advisory lock 8 and resumes by releasing it.
		configure(db(DBSetting.DB_MYSQL, 0, "test", null, null),
				db(DBSetting.DB_POSTGRESQL, 0, "postgres", "SELECT pg_advisory_lock(8)", "SELECT pg_advisory_unlock(8)"));
		try (AgentClient c = new AgentClient()) {
			c.login(1);
			assertEquals(0, Tool.getInt(c.call(4, volume(0x10, VOLUME, "")), 48, 2));
			assertEquals(0, Tool.getInt(c.call(4, volume(0x10, 0x99, "postgres")), 48, 2));
			// Both volumes are locked, so MariaDB must refuse the insert until both unlocks have
			// run.
			assertFalse(inserted());
			assertEquals(0, Tool.getInt(c.call(4, volume(0x11, VOLUME, "")), 48, 2));
			assertEquals(0, Tool.getInt(c.call(4, volume(0x11, 0x99, "postgres")), 48, 2));
			assertTrue(inserted());
		}
	}

	@Test
	public void suspendResults() throws Exception {
		DBSettingImpl impl = new DBSettingImpl();
		new File(".dbset").delete();
		// With no .dbset the read fails; after that, an unknown name gives DBF_ERROR_UNKNOWN, the
		// port-1 setting gives a connect error, PostgreSQL without statements gives
		// DBF_ERROR_FROZEN, and a second suspend or resume of test gives DBF_ERROR_DB_MODE.
		assertEquals(DBF_ERROR_CFG_READ, impl.suspendDb("test"));
		configure(db(DBSetting.DB_MYSQL, 1, "gone", null, null), db(DBSetting.DB_POSTGRESQL, 0, "postgres", null, null),
				db(DBSetting.DB_POSTGRESQL, 0, "test", "SET application_name = 'suspended'", "RESET application_name"));
		assertEquals(DBF_ERROR_UNKNOWN, impl.suspendDb("nosuch"));
		assertEquals(DBF_ERROR_DB_CONNECT, impl.suspendDb("gone"));
		assertEquals(DBF_ERROR_FROZEN, impl.suspendDb("postgres"));
		assertEquals(DBF_SUCCESS, impl.suspendDb("test"));
		assertEquals(DBF_ERROR_DB_MODE, impl.suspendDb("test"));
		assertEquals(DBF_SUCCESS, impl.resumeDb("test"));
		assertEquals(DBF_ERROR_DB_MODE, impl.resumeDb("test"));
	}

	@Test
	public void suspendWithTimeoutResumesByItself() throws Exception {
		configure(db(DBSetting.DB_MYSQL, 0, "test", null, null));
		DBSettingImpl impl = new DBSettingImpl();
		// With 2 the suspension ends by itself within the 2.5 s sleep, so the later resumeDb(0)
		// finds nothing suspended and gives DBF_ERROR_DB_MODE.
		assertEquals(DBF_SUCCESS, impl.suspendDb(2));
		assertFalse(inserted());
		Thread.sleep(2500);
		assertTrue(inserted());
		assertEquals(DBF_ERROR_DB_MODE, impl.resumeDb(0));
	}

	@Test
	public void dbSettingProgramSuspendsForTwoSeconds() throws Exception {
		// The program runs on its own thread while this one polls with inserts.
		Thread program = new Thread(() -> DBSetting.main(new String[] { "127.0.0.1" }));
		program.start();
		boolean waited = false;
		// The loop stops at the first refused insert or when the program ends, so waited records
		// whether a refusal was seen while it ran.
		while (program.isAlive() && !waited)
			waited = !inserted();
		program.join();
		assertTrue(waited);
		assertTrue(inserted());
	}
}
