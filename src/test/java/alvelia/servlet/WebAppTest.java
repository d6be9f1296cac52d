/*
 * Integration tests that start two embedded Jetty servers with the project's web.xml and exercise
 * the servlets over HTTP. One server serves the project's webapp directory. The other uses a
 * temporary folder of sample library files as its resource base, and the library tests expect
 * files from it. Helpers build a request the way the client does, as a serialized object holding
 * CompressData-compressed XML bytes, and decode the reply as a serialized object that is either
 * null or compressed ZIP bytes.
 */
package alvelia.servlet;

import static org.junit.Assert.*;

import com.kt.util.CompressData;
import com.kt.util.DebugMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// プロジェクトの web.xml で組み込み Jetty を起動し、HTTP で各ジョブを確認する
public class WebAppTest {

	@ClassRule
	public static TemporaryFolder mTmp = new TemporaryFolder();

	private static Server mWebApp;
	private static Server mLibApp;

	@BeforeClass
	public static void start() throws Exception {
		mWebApp = start("src/main/webapp");

		// ライブラリファイルを置いた一時フォルダーを Web アプリのルートにする
		File root = mTmp.getRoot();
		write(root, "lib/sub/a.png", "A");
		write(root, "lib/sub/deep/b.png", "B");
		// c.txt is there to be excluded by the filters, and other/x.png to be excluded by the
		// subdirectory.
		write(root, "lib/sub/c.txt", "C");
		write(root, "lib/other/x.png", "X");
		mLibApp = start(root.getPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		mWebApp.stop();
		mLibApp.stop();
	}

	private static Server start(String base) throws Exception {
		// Port 0 lets the server pick a free port; url() reads it back from getURI.
		Server server = new Server(0);
		WebAppContext ctx = new WebAppContext();
		ctx.setContextPath("/");
		ctx.setResourceBase(base);
		// Both servers use the project's descriptor whatever their resource base is.
		ctx.setDescriptor("src/main/webapp/WEB-INF/web.xml");
		server.setHandler(ctx);
		server.start();
		return server;
	}

	private static void write(File root, String name, String text) throws Exception {
		File file = new File(root, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static URL url(Server server, String path) throws Exception {
		return new URL(server.getURI().toURL(), path);
	}

	private static HttpURLConnection call(URL url, String method, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body);
			out.close();
		}
		// Every call must answer 200, so the library tests see a rejected request as a null reply
		// object, not as an error status.
		assertEquals(200, c.getResponseCode());
		return c;
	}

	private static String page(URL url, String method, String form) throws Exception {
		InputStream in = call(url, method, form == null ? null : form.getBytes("UTF-8")).getInputStream();
		return new String(readAll(in), "UTF-8");
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	// クライアントと同じく XML を圧縮した byte[] を送り、返った ZIP を展開する
	private static Map<String, String> library(byte[] body) throws Exception {
		HttpURLConnection c = call(url(mLibApp, "/servlet/alvelia.servlet.AlveliaLibrary"), "POST", body);
		// The response body is a single serialized object: null for the rejected or unreadable
		// requests below, otherwise compressed bytes that decompress to the ZIP.
		Object reply = new ObjectInputStream(c.getInputStream()).readObject();
		if (reply == null) {
			return null;
		}
		Map<String, String> files = new TreeMap<String, String>();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) CompressData.decompress(reply)));
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			files.put(e.getName(), new String(readAll(zip), "UTF-8"));
		}
		return files;
	}

	private static byte[] request(String xml) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(buf);
		// The body is a serialized byte[] whose content is the gzipped serialization of the UTF-8
		// XML bytes.
		out.writeObject(CompressData.compress(xml.getBytes("UTF-8")));
		out.close();
		return buf.toByteArray();
	}

	@Test
	public void debugModeSwitchesAndKeeps() throws Exception {
		URL debug = url(mWebApp, "/servlet/alvelia.servlet.AlveliaDebugMode");
		// Jetty runs in this JVM, so DEBUG=1 is visible in the static DebugMode.mEnabled; the
		// plain GET that follows shows the setting is kept.
		assertTrue(page(new URL(debug + "?DEBUG=1"), "GET", null).contains("checked name=\"DEBUG\" value=\"1\""));
		assertTrue(DebugMode.mEnabled);
		assertTrue(page(debug, "GET", null).contains("checked name=\"DEBUG\" value=\"1\""));
		assertTrue(page(new URL(debug + "?DEBUG=0"), "GET", null).contains("checked name=\"DEBUG\" value=\"0\""));
		assertFalse(DebugMode.mEnabled);
	}

	@Test
	public void serverInfoWithAndWithoutGc() throws Exception {
		URL info = url(mWebApp, "/servlet/alvelia.servlet.AlveliaServerInfo");
		String plain = page(info, "GET", null);
		// Without the GC field the garbage section is absent; posting GC=1 adds it.
		assertTrue(plain.contains("Memory Info") && plain.contains("Servlet Info"));
		assertFalse(plain.contains("Garbage Memory Info"));
		assertTrue(page(info, "POST", "GC=1").contains("Garbage Memory Info"));
	}

	@Test
	public void libraryGetShowsRequestUri() throws Exception {
		assertTrue(page(url(mWebApp, "/servlet/alvelia.servlet.AlveliaLibrary"), "GET", null)
			.contains("REQ URI:/servlet/alvelia.servlet.AlveliaLibrary"));
	}

	@Test
	public void kanriLinksReachConsolesAndBack() throws Exception {
		URL kanri = url(mWebApp, "/kanri.html");
		// Every href on the management page is followed and must lead to a page whose 戻る link
		// resolves back to kanri.html; exactly two links are expected.
		Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(page(kanri, "GET", null));
		int count = 0;
		while (links.find()) {
			URL console = new URL(kanri, links.group(1));
			Matcher back = Pattern.compile("href=\"([^\"]+)\">戻る").matcher(page(console, "GET", null));
			assertTrue(back.find());
			assertEquals(kanri, new URL(console, back.group(1)));
			count++;
		}
		assertEquals(2, count);
	}

	@Test
	public void libraryPostReturnsMatchingFiles() throws Exception {
		// Only .png files under lib/sub are expected, named relative to lib; deep/b.png comes in
		// through recursion and c.txt is filtered out.
		Map<String, String> files = library(request(
			"<req><libdir>lib</libdir><subdir>sub</subdir><filters>.png,.jpg</filters><cachefile>1</cachefile></req>"));
		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("sub/a.png", "A");
		expected.put("sub/deep/b.png", "B");
		assertEquals(expected, files);
	}

	@Test
	public void libraryPostStaysInsideLibraryRoot() throws Exception {
		// A subdir that climbs out of libdir toward other/x.png must produce a null reply.
		assertNull(library(request("<req><libdir>lib/sub</libdir><subdir>../other</subdir></req>")));
	}

	@Test
	public void libraryPostEmptyBodyAndBadCacheFlag() throws Exception {
		// An empty body cannot be read as an object and gives null; an unusable cachefile value
		// still returns all three files under lib/sub, since no filters were sent.
		assertNull(library(new byte[0]));
		assertEquals(3, library(request(
			"<req><libdir>lib</libdir><subdir>sub</subdir><cachefile>x</cachefile></req>")).size());
	}
}
