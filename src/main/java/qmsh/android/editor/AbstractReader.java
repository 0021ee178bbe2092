package qmsh.android.editor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Text file access shared by the kernel's file readers. The kernel's input and parse files are
 * UTF-8 text.
 */
abstract class AbstractReader {
	
	/**
	 * Reads the whole file as UTF-8, newlines kept.
	 */
	static String readText(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Writes the text as UTF-8. The file is truncated first, so a larger old mesh at the same path
	 * leaves no tail behind.
	 */
	static void writeText(String text, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file, false);
		try {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}
	
}
