/*
 * Checks that DBSetting records written by toByte come back equal through read2Objs, both from a
 * byte array at an offset and from a file. The records cover a non-ASCII user name, a null
 * password and custom suspend and resume statements.
 */
package QuadeFen;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

/** The .dbset record format: what toByte writes, read2Objs reads back. */
public class DBSettingTest {

	@Test
	public void recordsReadBackAsWritten() throws Exception {
		DBSetting mysql = new DBSetting(DBSetting.DB_MYSQL, "127.0.0.1", 0, "test", "scott", "tiger",
				0x1122334455667788L, null, null);
		DBSetting pg = new DBSetting(DBSetting.DB_POSTGRESQL, "db", 5432, "sales", "\u00fc", null, 7,
				"SELECT pg_advisory_lock(1)", "SELECT pg_advisory_unlock(1)");
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		// Three junk bytes before and four after the two records, so reading from offset 3 must
		// yield exactly two records and ignore the trailer.
		all.write(new byte[] { 9, 9, 9 });
		all.write(mysql.toByte());
		all.write(pg.toByte());
		all.write(new byte[] { 0x34, 0x12, 0, 0 });
		byte[] bytes = all.toByteArray();
		File file = File.createTempFile("dbset", null);
		Files.write(file.toPath(), mysql.toByte());

		ArrayList fromOffset = DBSetting.read2Objs(bytes, 3);
		assertEquals(2, fromOffset.size());
		DBSetting back = (DBSetting) fromOffset.get(1);
		assertEquals(pg, back);
		assertEquals(DBSetting.DB_POSTGRESQL, back.dbType);
		assertEquals("\u00fc", back.userName);
		assertNull(back.password);
		assertEquals(pg.suspend, back.suspend);
		assertEquals(pg.resume, back.resume);
		DBSetting first = (DBSetting) fromOffset.get(0);
		assertEquals(mysql, first);
		// The record was built with port 0 and comes back as 3306.
		assertEquals(3306, first.port);
		assertEquals("tiger", first.password);
		assertEquals(mysql, DBSetting.read2Objs(file.getPath()).get(0));
		// Read from offset 0, the junk bytes yield no records at all.
		assertEquals(0, DBSetting.read2Objs(bytes).size());
		file.delete();
	}
}
