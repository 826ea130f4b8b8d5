/*
 * Extracts every entry of a zip that is stored as a raw resource into the app's private file
 * storage. Each entry is streamed in 8 KB chunks, and the method returns the names it wrote joined
 * by commas.
 */
package com.rensabex.AcerRecoveryInstaller;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResLoader {

	// Unpacks a zipped raw resource into the app's private files and returns the entry names, comma separated
	static String unpackResources(Context mContext, int FileID) throws FileNotFoundException, IOException {
		String filenames = "";
		Resources r = mContext.getResources();
		InputStream is = r.openRawResource(FileID);
		if (is != null) {
			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(is, 8192));
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				// The comma goes before every name except the first, so entries a.txt and b.bin
				// give "a.txt,b.bin". An archive with no entries returns the empty string.
				if (!filenames.equals("")) filenames += ",";
				filenames += entry;
				FileOutputStream fos = mContext.openFileOutput(entry.getName(), Context.MODE_PRIVATE);
				BufferedOutputStream dest = new BufferedOutputStream(fos, 8192);
				int count;
	            byte data[] = new byte[8192];
	            // read returns -1 at the end of the current entry, not at the end of the archive,
	            // so the outer loop then moves on to the next entry.
	            while ((count = zin.read(data, 0, 8192)) != -1) {
	               dest.write(data, 0, count);
	            }
	            dest.flush(); 
	            dest.close();
			}
			zin.close();
		}
		return filenames;
	}

}
