/*
 * Renders an HTML status page with the client address and User-Agent, JVM heap figures from
 * Runtime, and request and servlet path details. GET is routed to doPost so both methods give the
 * same page. A nonzero GC parameter adds a second heap report taken after System.gc(), so the two
 * readings can be compared; the page's Garbage form posts GC=1 and the refresh form posts without
 * it.
 */
package alvelia.servlet;

import com.kt.servlet.BaseServlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//------------------------------------------------------------
//! 接続ユーザー情報表示
//------------------------------------------------------------
public class AlveliaServerInfo extends BaseServlet{

	//------------------------------------------------------------
	//! サーバー情報表示コントロール
	//!
	//! @param req HTTPリクエスト情報
	//! @param resp HTTPレスポンス情報
	//!
	//------------------------------------------------------------
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws IOException, ServletException
	{
		//ガベージ制御フラグ
		String	gbFlag = req.getParameter( "GC" );
		// A missing GC defaults to "0", giving a single heap report; a non-numeric value makes
		// Integer.valueOf throw before any output starts.
		if( gbFlag == null ) {
			gbFlag = "0";
		}
		boolean gcFlag = ( Integer.valueOf( gbFlag ).intValue() == 0 ) ? false : true;

		//レスポンス送信
		resp.setContentType("text/html; charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.println("<html>");
		out.println(" <head>");
		out.println("  <title>Nethomeサーバー情報コンソール</title>");
		out.println(" </head>");
		out.println(" <body>");
		out.println(" <B>User Info</B><br>");
		out.println(" Remote Address:"+req.getRemoteAddr()+"<br>");
		out.println(" User-Agent:" + req.getHeader("User-Agent") + "<br>");
		out.println(" <br>");
		// The loop runs once, or twice when gcFlag is set: pass 0 reports the current heap, and
		// pass 1 first calls System.gc(), which is only a request to the JVM, so the figures may
		// not drop.
		for( int i = 0 ; i < ( gcFlag ? 2 : 1 ) ; ++i ) {
			if( i == 1 ) {
				//ガーベージコレクション実行
				System.gc();
				out.println(" <B>Garbage Memory Info</B><br>");
			}
			else {
				out.println(" <B>Memory Info</B><br>");
			}
			// Runtime reports bytes and integer division by 1024 truncates, e.g. 1,049,000 bytes
			// shows as 1024kb.
			out.println(" MaxHeapSize:"+Runtime.getRuntime().maxMemory()/1024 + "kb<br>");
			out.println(" TotalHeapSize:"+Runtime.getRuntime().totalMemory()/1024 + "kb<br>");
			out.println(" FreeHeapSize:"+Runtime.getRuntime().freeMemory()/1024 + "kb<br>");
			out.println(" <br>");
		}
		out.println(" <B>Servlet Info</B><br>");
		out.println(" ServerName:" + req.getServerName() + "<BR>");
		out.println(" ServletPath:" + req.getServletPath() + "<br>");
		// This line prints the on-disk web application root from getRealPath(""), the same value
		// AlveliaLibrary stores as mHomeDir.
		out.println(" ServletPath:" + getServletContext().getRealPath("") + "<br>");
		out.println(" RequestURI:" + req.getRequestURI()	+ "<BR>");
		out.println(" ContextPath:" + req.getContextPath() + "<BR>");
		out.println(req.getServletPath() + "<BR>");
		out.println("<FORM action=\"alvelia.servlet.AlveliaServerInfo\" method=\"POST\" target=\"_self\">");
		out.println("<BUTTON type=\"submit\">Garbage</BUTTON><BR>");
		out.println("<INPUT name=\"GC\"  value=\"1\" type=\"hidden\"/>");
		out.println("</FORM>");
		out.println("<FORM action=\"alvelia.servlet.AlveliaServerInfo\" method=\"POST\" target=\"_self\">");
		out.println("<BUTTON type=\"submit\">最新の情報に更新</BUTTON><BR>");
		out.println("</FORM>");
		out.println("<a href=\"" + "../kanri.html" + "\">戻る</a>");
		out.println(" </body>");
		out.println("</html>");

		out.flush();
	}
	//------------------------------------------------------------
	//! GET通信時の処理
	//!
	//! @param req HTTPリクエスト情報
	//! @param resp HTTPレスポンス情報
	//!
	//------------------------------------------------------------
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws IOException, ServletException
	{
		// Delegating lets links and form posts both produce the page, with GC read from the query
		// string on GET.
		doPost( req , resp );
	}
}
