/*
 * Builds a zip archive at a given path: the constructor opens the output, each addFile call copies
 * one file into a new entry under the given name, and close finishes the archive. If the output
 * file cannot be opened the stream stays null, and every later call returns without doing
 * anything.
 */
package com.fennelin.lima.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiver {
	/**
	 * All addFile calls share one 2048-byte copy buffer, so one archiver should not be used from
	 * several threads at once.
	 */
	private byte []buffer;
	private ZipOutputStream zipStream;
	
	public ZipArchiver(String outputFilePath){
		FileOutputStream dest = null;
		try {
			dest = new FileOutputStream(outputFilePath);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		if (dest != null) {
			zipStream = new ZipOutputStream(new BufferedOutputStream(dest));
		}
			
		buffer = new byte[2048];
	}

	public void addFile(String inputFilePath, String srcFile) {
		Log.v("addFile", "Adding: ");
		if (zipStream == null) {
			return;
		}
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(inputFilePath);
			Log.v("addFile", "Adding: ");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			Log.v("atch", "Adding: ");
		}
			BufferedInputStream origin = new BufferedInputStream(fi, 2048);
			ZipEntry entry = new ZipEntry(srcFile);

			try {
				// putNextEntry also closes the previous entry, so entries need no explicit close.
				zipStream.putNextEntry(entry);
			Log.v("put", "Adding: ");
			} catch (IOException e) {
				e.printStackTrace();
			}
			int count;
			try {
				while ((count = origin.read(buffer, 0, 2048)) != -1) {
					zipStream.write(buffer, 0, count);
				}
			} catch (IOException e) {
				e.printStackTrace();
			Log.v("catch", "Adding: ");
			}
			try {
				origin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

	}
	public void close(){
		if (zipStream == null) {
			return;
		}
		try {
			// Closing writes the zip's central directory, so the archive is complete only after
			// this call.
			zipStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
}
