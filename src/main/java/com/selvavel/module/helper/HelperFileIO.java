package com.selvavel.module.helper;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Folders under the SD card, file names made from URLs, file copies, reads and writes.
 */
public class HelperFileIO {

	public static String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Creates the folder, and its parents, under the SD card when it is missing.
	 */
	public static File makeDirectory(String path) {
		File directory = new File(getSdCardPath(), path);
		directory.mkdirs();
		return directory;
	}

	/**
	 * Maps each character on its own, so strip(url + suffix) is strip(url) + strip(suffix):
	 * letters, digits, '.', '-' and '_' stay, every other character becomes '_'.
	 */
	public static String stripUrlForFilename(String url) {
		StringBuilder name = new StringBuilder(url.length());
		for (char c : url.toCharArray()) {
			boolean keep = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_';
			name.append(keep ? c : '_');
		}
		return name.toString();
	}

	/**
	 * Copies source over destination. Returns false when either file can't be read or written.
	 */
	public static boolean copyFile(File source, File destination) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(destination, false);
			copy(in, out);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try { if (in != null) in.close(); } catch (IOException e) { }
			try { if (out != null) out.close(); } catch (IOException e) { }
		}
	}

	/** The rest of the stream, which is then closed. */
	public static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			copy(in, data);
			return data.toByteArray();
		} finally {
			in.close();
		}
	}

	/** Writes data over the file. */
	public static void writeFile(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file, false);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0)
			out.write(buffer, 0, read);
	}
}
