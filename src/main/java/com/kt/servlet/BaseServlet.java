/*
 * Base class for the servlets here that provides their binary exchange: recieveData reads one
 * Java-serialized object from the request body through CompressData.ReceiveInputStream and
 * decompresses it when it is a byte array. returnData and sendData each write one serialized
 * object back as application/octet-stream, compressing it first according to the variant. The
 * class also offers recursive directory creation and a default HTML doGet that subclasses
 * override. Debug output goes to System.out only when the shared DebugMode.mEnabled flag is set.
 */
package com.kt.servlet;

import com.kt.util.CompressData;
import com.kt.util.DebugMode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//ベースサーブレット
public class BaseServlet extends HttpServlet{

	//------------------------------------------------------------
	//! ディレクトリ作成
	//!
	//! @param dirname ディレクトリ名
	//!
	//------------------------------------------------------------
	protected void createDir(File dirname)
	{
		if(DebugMode.mEnabled){
			System.out.println(dirname.toString());
		}

		// Recurses up to the first existing ancestor, then creates each level on the way back,
		// e.g. for /a/b/c with only /a present it makes /a/b then /a/b/c; dirname must have a
		// parent path, since getParentFile() is dereferenced.
		if(!dirname.getParentFile().exists()){
			createDir(dirname.getParentFile());
		}

		if(DebugMode.mEnabled){
			System.out.println(dirname.toString());
		}

		if(!dirname.exists()){
			// The mkdir result is only logged when debugging is on; nothing is thrown or returned
			// to the caller.
			boolean ret = dirname.mkdir();
			if(DebugMode.mEnabled){
				if (ret == true) {
					System.out.println("create:" + dirname);
				}else{
					System.out.println("err create:" + dirname);
				}
			}
		}
	}
	//------------------------------------------------------------
	//! データ受信
	//!
	//! @param req HTTPリクエスト情報
	//!
	//------------------------------------------------------------
	protected Object recieveData(HttpServletRequest req)
	{
		try{
			//オブジェクト入力ストリーム（byte[] のみ受信）
			ObjectInputStream in = new CompressData.ReceiveInputStream(new BufferedInputStream(req.getInputStream()));
			// Exactly one object is read from the body, and the stream is closed before the result
			// is examined.
			Object result = in.readObject();
			in.close();

			// A byte array is treated as compressed and passed to CompressData.decompress; any
			// other object is returned as read.
			if( ( result != null ) && ( result instanceof byte[] ) ) {
				return CompressData.decompress( result );
			}
			return result;
		}
		catch (IOException e){
			e.printStackTrace();
		}
		catch(ClassNotFoundException e){
			e.printStackTrace();
		}
		// IO and class errors are printed and yield null, which AlveliaLibrary.doPost treats as no
		// request.
		return null;
	}
	//------------------------------------------------------------
	//! 圧縮データ返信
	//!
	//! @param resp HTTPレスポンス情報
	//! @param obj  返信データ
	//!
	//------------------------------------------------------------
	protected final void returnData(HttpServletResponse resp , Object obj)
	{
		//戻り値
		Object result = obj;

		try{
			//出力ストリーム
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(resp.getOutputStream()));
			resp.setContentType("application/octet-stream");
			// Every object, including null, goes through CompressData.compress before writing, so
			// the client must decompress what it reads.
			result = CompressData.compress(result);
			out.writeObject(result);
			out.flush();		//送信更新
			out.close();		//ストリームクローズ
		}
		catch (IOException e){
			e.printStackTrace();
			result = null;
		}
	}
	//------------------------------------------------------------
	//! 返信
	//!
	//! @param resp HTTPレスポンス情報
	//! @param obj  返信データ
	//! @param rawFlag  非圧縮フラグ
	//!
	//------------------------------------------------------------
	protected final void returnData(HttpServletResponse resp , Object obj , boolean rawFlag)
	{
		//戻り値
		Object result = obj;

		// 圧縮指定
		if( !rawFlag ) {

			// rawFlag false delegates to the compressing overload; true serializes obj exactly as
			// given.
			returnData( resp , obj );
		}
		else {
			try{
				//出力ストリーム
				ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(resp.getOutputStream()));
				resp.setContentType("application/octet-stream");
				out.writeObject(result);
				out.flush();		//送信更新
				out.close();		//ストリームクローズ
			}
			catch (IOException e){
				e.printStackTrace();
				result = null;
			}
		}
	}
	//------------------------------------------------------------
	//! データ送信
	//!
	//! @param resp HTTPレスポンス情報
	//! @param obj  送信データ
	//!
	//------------------------------------------------------------
	protected void sendData(HttpServletResponse resp , Object obj)
	{
		//戻り値
		Object result = null;

		// Only non-null objects that are not already byte arrays are compressed; a byte[] or null
		// is sent as is, unlike returnData, which compresses everything.
		if( ( obj != null ) && ! ( obj instanceof byte[] ) ) {
			result = CompressData.compress( obj );
		}
		else {
			result = obj;
		}
		try{
			//出力ストリーム
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(resp.getOutputStream()));
			resp.setContentType("application/octet-stream");
			out.writeObject(result);
			out.flush();		//送信更新
			out.close();		//ストリームクローズ
		}
		catch (Exception e){
			// Any failure, not only IOException, is caught and printed to System.out.
			System.out.println(e);
		}
	}
	//------------------------------------------------------------
	//! GET通信時の処理
	//!
	//------------------------------------------------------------
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws IOException, ServletException{

		resp.setContentType("text/html; charset=UTF-8");

		PrintWriter out = resp.getWriter();
		out.println("<html>");
		out.println(" <head>");
		// The runtime class name is shown, so a subclass that does not override doGet displays its
		// own name.
		out.println("  <title>"+this.getClass().getName()+"</title>");
		out.println(" </head>");
		out.println(" <body>");
		out.println("  REQ URI:"+req.getRequestURI()+"<br>");
		out.println(" </body>");
		out.println("</html>");
		out.flush();
	}
}
