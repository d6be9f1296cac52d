/*
 * Unit tests for the parts the library service uses: FileSystem selection and caching,
 * CompressData round trips and its class filter, and XMLManager tree building. trans builds a
 * FileSystem on the temporary folder, packs it, unzips the result into a name-sorted map of entry
 * text and releases the list. FileSystem's static cache outlives each trans call, and the caching
 * test relies on this.
 */
package com.kt.io;

import static org.junit.Assert.*;

import com.kt.util.CompressData;
import com.kt.util.tree.ObjectFolder;
import com.kt.util.xml.XMLManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// ライブラリサービスが使う FileSystem・CompressData・XMLManager の規則
public class FileSystemTest {

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File file = new File(mTmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	private Map<String, String> trans(String transDir, boolean cacheFlag, String[] filters) throws Exception {
		FileSystem fs = new FileSystem(mTmp.getRoot().getPath());
		fs.addFileSystem(transDir, cacheFlag, filters);
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(fs.getTransData()));
		Map<String, String> files = new TreeMap<String, String>();
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = zip.read(b)) > 0;) {
				buf.write(b, 0, n);
			}
			files.put(e.getName(), buf.toString("UTF-8"));
		}
		fs.releaseFileSystem();
		return files;
	}

	@Test
	public void selectsBySubDirectoryAndFilter() throws Exception {
		write("sub/a.png", "A");
		write("sub/deep/b.txt", "B");
		// subx shares the prefix "sub" but is a sibling folder, so it must not be picked up.
		write("subx/c.png", "C");
		assertEquals("[sub/a.png, sub/deep/b.txt]", trans("sub", false, null).keySet().toString());
		// The filters match name endings, which leaves only b.txt under sub/deep.
		assertEquals("[sub/deep/b.txt]", trans("sub/deep", false, new String[] { ".txt", ".jpg" }).keySet().toString());
		// A missing subdirectory gives an empty archive, not null.
		assertTrue(trans("none", false, null).isEmpty());
	}

	@Test
	public void cachedFileIsReadAgainOnlyWhenChanged() throws Exception {
		File file = write("sub/a.txt", "old");
		long time = file.lastModified();
		assertEquals("old", trans("sub", true, null).get("sub/a.txt"));

		// 同じサイズ・更新日時ならキャッシュの内容が返る
		write("sub/a.txt", "new");
		// The same 3-byte length and the restored timestamp keep the cache entry valid, so a
		// cached read returns "old" while an uncached read sees "new".
		file.setLastModified(time);
		assertEquals("old", trans("sub", true, null).get("sub/a.txt"));
		assertEquals("new", trans("sub", false, null).get("sub/a.txt"));

		// "newer" changes the length, which forces a reload.
		write("sub/a.txt", "newer");
		assertEquals("newer", trans("sub", true, null).get("sub/a.txt"));
	}

	@Test
	public void compressRoundTripAndNull() {
		Object packed = CompressData.compress("テスト");
		assertTrue(packed instanceof byte[]);
		assertEquals("テスト", CompressData.decompress(packed));
		assertNull(CompressData.compress(null));
		// Bytes that are not GZIP make decompress return null.
		assertNull(CompressData.decompress(new byte[] { 1, 2, 3 }));
		// 受信データは byte[] と文字列のみ
		assertNull(CompressData.decompress(CompressData.compress(new java.util.ArrayList<String>())));
	}

	@Test
	public void xmlTreeAndUnreadableXml() {
		AbstFile file = new AbstFile();
		// dir has a child element and becomes a folder, while the name elements become leaves with
		// trimmed text; of the duplicate name siblings, lookup returns the first, "b".
		file.setData("<req><dir><name> a </name></dir><name>b</name><name>c</name></req>".getBytes());
		XMLManager xml = new XMLManager();
		xml.load(file);
		ObjectFolder tree = xml.getTree();
		assertEquals("a", ((ObjectFolder) tree.getNode("dir")).getNode("name").getObject());
		assertEquals("b", tree.getNode("name").getObject());
		assertNull(tree.getNode("none"));

		// An unterminated document fails to parse, and load leaves an empty tree.
		file.setData("<req>".getBytes());
		xml.load(file);
		assertNull(xml.getTree().getNode("name"));
	}
}
