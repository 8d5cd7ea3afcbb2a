/*
 * Writes json.php into the dump directory: an HTML page with embedded PHP that, once served by a
 * PHP interpreter, shows the given arguments and prints the given JSON decoded with json_decode
 * and print_r. Each call overwrites the previous dump.
 */
package com.selvavel.module.debug;

import android.util.Log;

import com.selvavel.module.helper.HelperFileIO;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class DebugJSON {
	public static String pPathDump = "";
	
	public static void dump(String paramDump, String json) {
		File filePath = HelperFileIO.makeDirectory(pPathDump);
		
		// escaped so the values stay inside their PHP string literals
		String safeParams = String.valueOf(paramDump).replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$");
		// Backslashes are doubled first so the escapes added next are not doubled too; the JSON
		// sits in a single-quoted PHP literal, so only quotes of that kind are escaped, e.g. it's
		// becomes it\'s.
		String safeJson = String.valueOf(json).replace("\\", "\\\\").replace("'", "\\'");
		
		FileWriter fstream;

		try {
			Log.i("LOG", "Dumping JSON");
			fstream = new FileWriter(filePath + "/json.php");
		    PrintWriter out = new PrintWriter(fstream);
		    
		    out.println("<html>");
			out.println("<body bgcolor='#000000'>");
			
			out.println("<p style='color:#ffff00; font-size:11pt; font-family:Bitstream Vera Sans Mono'><b>JSON Output from Device</b></p>");
			out.println("<pre style='color:#ffffff; font-size:9pt; font-family:Bitstream Vera Sans Mono'>");

			out.println("<meta http-equiv='Content-Type' content='text/html; charset=utf-8' />");
			out.println("<?php");
			out.println("echo '<br/>';");
			out.println("echo \"<b style='color: #00ff00; font-size: 9pt; font-family: Bitstream Vera Sans Mono'>Arguments: </b><br/>\";");
		    out.println("echo \"<font color='#ffffff'>" + safeParams + "</font><br/><br/>\";");
			out.println("echo \"<b style='color: #00ff00; font-size: 9pt; font-family: Bitstream Vera Sans Mono'>Output: </b><br/>\";");
			out.println("$decoded = json_decode('" + safeJson + "');");
			out.println("print_r($decoded);");
			out.println("echo '<br/>';");
			out.println("?>");

			out.println("</pre>");
			out.println("</body>");
			out.println("</html>");
			
			out.close();
		} catch (IOException e) {
			// A write failure is only printed; the caller gets no sign that the dump was lost.
			e.printStackTrace();
		}
	}
}
