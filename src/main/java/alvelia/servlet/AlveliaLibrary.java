/*
 * Serves library files to a client over the BaseServlet binary protocol. doPost takes the posted
 * object from recieveData, parses it as XML with XMLManager, and pulls the optional libdir,
 * subdir, filters and cachefile settings. It then passes them to getFileSystem, which keeps the
 * target directory under the web application root before building a FileSystem and taking its
 * transfer bytes. The result goes back through returnData, and null is sent when the input is not
 * a byte array or the path check fails. init sets mHomeDir, which every POST depends on.
 */
package alvelia.servlet;

import com.kt.io.AbstFile;
import com.kt.io.FileSystem;
import com.kt.servlet.BaseServlet;
import com.kt.util.DebugMode;
import com.kt.util.tree.ObjectFolder;
import com.kt.util.tree.ObjectNode;
import com.kt.util.xml.XMLManager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//------------------------------------------------------------
//! Nethomeライブラリサービスサーブレット
//------------------------------------------------------------
public class AlveliaLibrary extends BaseServlet{

	//
	//! Nethomeサーバールートディレクトリ
	//
	private String	mHomeDir;

	//------------------------------------------------------------
	//! 初期化処理
	//!
	//------------------------------------------------------------
	public void init(ServletConfig config)
	{
		try {
			// super.init must run first so getServletContext is usable; getRealPath("") gives the
			// on-disk web application root that all library paths are resolved against and checked
			// within.
			super.init(config);

			//サーバールートディレクトリの取得
			mHomeDir = getServletContext().getRealPath("");
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	//------------------------------------------------------------
	//! GET通信時の処理
	//!
	//! @param req HTTPリクエスト情報
	//! @param resp HTTPレスポンス情報
	//!
	//------------------------------------------------------------
	public void doGet( HttpServletRequest req, HttpServletResponse resp)
		throws IOException, ServletException{

		// GET is diagnostic only and echoes the request URI as HTML; library data is served only
		// through POST.
		resp.setContentType( "text/html; charset=UTF-8" );
		PrintWriter out = resp.getWriter();
		out.println( "<html>" );
		out.println( "<head><title>AlveliaLibrary</title></head>" );
		out.println( "<body>" );
		out.println( "REQ URI:" + req.getRequestURI() + "<br>" );
		out.println( "</body>" );
		out.println( "</html>" );
		out.flush();
	}
	//------------------------------------------------------------
	//! POST通信時の処理
	//------------------------------------------------------------
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		//クライアントオブジェクト
		Object obj = recieveData(req);

		//戻り値
		byte[]	data = null;

		// obj is what recieveData returned, i.e. the output of CompressData.decompress when a byte
		// array arrived; anything else, including null from a failed read, skips parsing and sends
		// null back.
		if( ( obj != null ) && ( obj instanceof byte[] ) ){

			//受信データ
			byte[]	clientData = (byte[])obj;

			//一時ファイル
			AbstFile wkFile = new AbstFile();
			wkFile.setData(clientData);

			//XMLファイル解析クラス
			XMLManager xmlData = new XMLManager();
			xmlData.load(wkFile);

			//XMLファイルデータ
			ObjectFolder xmlObj = xmlData.getTree();

			//ライブラリルートディレクトリ
			String	libDir = null;

			//転送サブディレクトリ
			String	transDir = null;

			//ファイルフィルター設定
			String[]	filters = null;
			
			//キャッシュ機能フラグ
			boolean cacheFlag = false;

			//ノード値
			Object	wkObj;

			//ライブラリルートディレクトリ取得
			ObjectNode wkNode = xmlObj.getNode( "libdir" );
			// Each setting is optional: a missing node or a non-String value leaves the default,
			// which is null for libdir, subdir and filters and false for cachefile.
			if( wkNode != null ) {

				//ライブラリルートディレクトリ
				wkObj = wkNode.getObject();
				if( ( wkObj != null ) && ( wkObj instanceof String ) ) {

					libDir = (String)wkObj;
				}
			}

			//転送サブディレクトリ
			wkNode = xmlObj.getNode( "subdir" );
			if( wkNode != null ) {

				//転送サブディレクトリ
				wkObj = wkNode.getObject();
				if( ( wkObj != null ) && ( wkObj instanceof String ) ) {

					transDir = (String)wkObj;
				}
			}

			//ファイルフィルター
			wkNode = xmlObj.getNode( "filters" );
			if( wkNode != null ) {

				//ファイルフィルター
				wkObj = wkNode.getObject();
				if( ( wkObj != null ) && ( wkObj instanceof String ) ) {

					//区切り文字列解析
					String filt = (String)wkObj;
					// StringTokenizer drops empty tokens, so "a,,b" yields {"a","b"} and
					// countTokens sizes the array exactly; an empty string yields a zero-length
					// array rather than null.
					StringTokenizer st = new StringTokenizer( filt, "," );
					filters = new String[st.countTokens()];
					int	cnt = 0;
					while( st.hasMoreElements() ){
						filters[cnt++] = st.nextToken();
					}
				}
			}
			
			// キャッシュ機能使用有無
			wkNode = xmlObj.getNode( "cachefile" );
			if( wkNode != null ) {
				// キャッシュ機能使用有無
				wkObj = wkNode.getObject();
				if( ( wkObj != null ) && ( wkObj instanceof String ) ) {
					try {
						// Any nonzero integer turns caching on, e.g. "1" or "-1"; "0" or
						// non-numeric text such as "yes" leaves it off.
						cacheFlag = ( Integer.valueOf( (String)wkObj ).intValue() == 0 ) ? false : true;
					}
					catch( NumberFormatException e ) {
						cacheFlag = false;
					}
				}
			}

			//ファイルデータ取得
			data = getFileSystem( libDir , transDir , filters , cacheFlag );

			//オブジェクト開放
			wkFile	= null;
		}
		//送信データ
		returnData( resp , data );

		//オブジェクト開放
		data = null;
	}

	//------------------------------------------------------------
	//! ライブラリ転送ファイルシステム取得
	//!
	//! @param libDir       ライブラリルートディレクトリ
	//! @param transDir     転送サブディレクトリ
	//! @param filters      許可ファイルフィルター
	//! @param cacheFlag_   キャッシュ機能使用フラグ
	//------------------------------------------------------------
	private byte[] getFileSystem( String libDir , String transDir , String[] filters , boolean cacheFlag_ )
	{
		//ライブラリルートディレクトリ
		String	rootDir = mHomeDir+ "/" + libDir;

		//サーバールート外・ライブラリルート外を指すディレクトリは転送しない
		Path	rootPath = new File( rootDir ).getAbsoluteFile().toPath().normalize();
		// Both paths are made absolute and normalized so ".." segments are resolved before the
		// prefix test, and Path.startsWith compares whole name elements, so "/app/lib2" is not
		// under "/app/lib". Example: libdir "../etc" normalizes outside mHomeDir, and subdir
		// "x/../../y" escapes rootPath; both return null. A null transDir skips the second test.
		if( !rootPath.startsWith( new File( mHomeDir ).getAbsoluteFile().toPath().normalize() )
			|| ( ( transDir != null ) && !new File( rootDir , transDir ).getAbsoluteFile().toPath().normalize().startsWith( rootPath ) ) ) {
			// A null result makes doPost send a null object to the client instead of file data.
			return null;
		}

		//ライブラリ転送ファイルシステム定義
		FileSystem libSys = new FileSystem( rootDir );

		//ライブラリファイルシステムの初期化
		libSys.addFileSystem( transDir , cacheFlag_ , filters );

		//返信データ
		byte[]	transData = libSys.getTransData();

		if( DebugMode.mEnabled ) System.out.println( "check-3" );

		//オブジェクト開放
		libSys.releaseFileSystem();
		libSys	= null;

		// The bytes from getTransData are returned unchanged; doPost hands them to returnData,
		// which compresses them.
		return transData;
	}
}
