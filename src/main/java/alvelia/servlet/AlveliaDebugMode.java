/*
 * Servlet page that reads an optional DEBUG query parameter to switch the shared static
 * DebugMode.mEnabled flag, then renders an HTML form showing the current setting. The flag is
 * process-wide, so changing it here turns on or off the debug output of every servlet that checks
 * it, such as BaseServlet.createDir and AlveliaLibrary.getFileSystem.
 */
package alvelia.servlet;

import com.kt.servlet.BaseServlet;
import com.kt.util.DebugMode;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AlveliaDebugMode extends BaseServlet{
	//------------------------------------------------------------
	//! デバッグモード設定コントロール
	//!
	//! @param req HTTPリクエスト情報
	//! @param resp HTTPレスポンス情報
	//!
	//------------------------------------------------------------
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws IOException, ServletException
	{
		//デバッグモード設定
		String vDebug = req.getParameter("DEBUG");
		// Without DEBUG the flag is left unchanged, so a plain GET only displays the state. Any
		// nonzero integer enables it, e.g. DEBUG=2 gives true, while a non-numeric value makes
		// Integer.valueOf throw NumberFormatException before any output is written.
		if( vDebug != null ){
			DebugMode.mEnabled = ( Integer.valueOf( vDebug ).intValue() == 0 ) ? false : true;
		}

		//レスポンス送信
		resp.setContentType("text/html; charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.println("<html>");
		out.println(" <head>");
		out.println("  <title>Nethomeサーバー管理コンソール</title>");
		out.println(" </head>");
		out.println(" <body>");
		out.println(" Remote Address:"+req.getRemoteAddr()+"<br>");
		out.println("  <form action=\"alvelia.servlet.AlveliaDebugMode\" method=\"GET\">");
		out.println("   デバッグモード<br>");
		// The checked attribute is chosen from the flag after the update above, so the page
		// reflects the value just submitted.
		out.println("   <input type=\"radio\""+ (DebugMode.mEnabled?" checked ":" ") +"name=\"DEBUG\" value=\"1\">有効");
		out.println("   <input type=\"radio\""+ (DebugMode.mEnabled?" ":" checked ") +"name=\"DEBUG\" value=\"0\">無効");
		out.println("   <input type=\"submit\" value=\"更新\">");
		out.println("  </form>");
		out.println("<a href=\"" + "../kanri.html" + "\">戻る</a>");
		out.println(" </body>");
		out.println("</html>");

		out.flush();
	}
}
