// Stand-in for the IDE's GDB command monitor. Here it is the debugger itself: a Debian gdb process
// driven through its MI interpreter, which loads ("downloads") the program and announces each load
// to the session with ITargetDownloadCompleteDMEvent. No target device is involved.
package com.velrator.cdt.dsf.gdb.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.eclipse.cdt.dsf.service.DsfSession;

public class GdbCommandMonitor {
	/** A service event: the program has been loaded into the target. */
	public interface ITargetDownloadCompleteDMEvent {
	}

	private final DsfSession session;
	private final Process gdb;
	private final BufferedReader output;
	private final Writer input;

	public GdbCommandMonitor(DsfSession session) throws IOException {
		this.session = session;
		gdb = new ProcessBuilder("gdb", "-q", "-nx", "--interpreter=mi2").redirectErrorStream(true).start(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		output = new BufferedReader(new InputStreamReader(gdb.getInputStream(), StandardCharsets.UTF_8));
		input = new OutputStreamWriter(gdb.getOutputStream(), StandardCharsets.UTF_8);
		readUntilPrompt();
	}

	/** Loads the program, again if it was loaded before, and tells the session's listeners. */
	public void download(String program) throws IOException {
		command("-file-exec-and-symbols " + quote(program)); //$NON-NLS-1$
		session.dispatchEvent(new ITargetDownloadCompleteDMEvent() {
		});
	}

	/** Runs a gdb console command and answers what it printed. */
	public String console(String command) throws IOException {
		return command("-interpreter-exec console " + quote(command)); //$NON-NLS-1$
	}

	public void dispose() {
		gdb.destroy();
	}

	private synchronized String command(String command) throws IOException {
		input.write(command + "\n"); //$NON-NLS-1$
		input.flush();
		return readUntilPrompt();
	}

	private String readUntilPrompt() throws IOException {
		StringBuilder printed = new StringBuilder();
		String error = null;
		for (String line = nextLine(); !line.startsWith("(gdb)"); line = nextLine()) { //$NON-NLS-1$
			if (line.startsWith("~")) //$NON-NLS-1$
				printed.append(unquote(line.substring(1)));
			else if (line.startsWith("^error")) //$NON-NLS-1$
				error = line;
		}
		if (error != null)
			throw new IOException(error);
		return printed.toString();
	}

	private String nextLine() throws IOException {
		String line = output.readLine();
		if (line == null)
			throw new IOException("gdb has exited"); //$NON-NLS-1$
		return line;
	}

	private static String quote(String text) {
		return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/** Reads an MI C string. */
	private static String unquote(String text) {
		StringBuilder out = new StringBuilder();
		for (int i = 1; i < text.length() - 1; i++) {
			char c = text.charAt(i);
			if (c == '\\') {
				c = text.charAt(++i);
				c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
			}
			out.append(c);
		}
		return out.toString();
	}
}
