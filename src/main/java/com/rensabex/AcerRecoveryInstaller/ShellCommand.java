/*
 * Runs one command line as root through su and returns its standard output as a string.
 */
package com.rensabex.AcerRecoveryInstaller;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class ShellCommand {

	//Runs a command in the root shell and returns its output without the trailing newline
	public String sysCmd(String command) {
		String ddpf = Utils.datadatapath + "files/";
		// Shorthand prefixes expand to paths first. Then a ':' at the start or after a space,
		// backtick or pipe becomes the unpacked busybox, so ":head -c 5 f | :md5sum" runs both
		// tools through it.
		command = command.replace("ddpf:", ddpf)
				.replace("ddp:", Utils.datadatapath)
				.replace("sdcdp:", Utils.SDCardDownloadPath + "/")
				.replace("ari:", Environment.getExternalStoragePublicDirectory(".AcerRecoveryInstaller") + "/")
				.replace("bb:", "busybox ")
				.replaceAll("(^|[ `|]):", "$1" + ddpf + "busybox ");
		try {
			ProcessBuilder pb = new ProcessBuilder("su");
			// Errors are dropped, so a failing command such as ls on a missing file returns an
			// empty string.
			pb.redirectError(new File("/dev/null"));
			Process p = pb.start();
			OutputStream os = p.getOutputStream();
			os.write((command + "\n").getBytes());
			// Closing stdin lets the shell exit after the one command, so the read loop below
			// ends.
			os.close();
			InputStream is = p.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] data = new byte[8192];
			int count;
			while ((count = is.read(data)) >= 0) bytes.write(data, 0, count);
			is.close();
			p.waitFor();
			String output = bytes.toString();
			return output.endsWith("\n") ? output.substring(0, output.length() - 1) : output;
		} catch (Exception e) {
			// Any failure, including su not starting, looks the same as empty output.
			return "";
		}
	}
}
