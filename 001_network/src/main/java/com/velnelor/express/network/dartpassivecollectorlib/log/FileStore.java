package com.velnelor.express.network.dartpassivecollectorlib.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Owns one file in the app's private files directory. deleteAll and renameLogFileToSaved act on
 * every file in that directory.
 */
public class FileStore {
	private String fileName;
	private Context context;
	private FileOutputStream outputStream;
	private boolean keepSaved;
	
	public FileStore(Context context, String fileName, boolean keepSaved) {
		this.context = context;
		this.fileName = fileName;
		this.keepSaved = keepSaved;
	}
	
	/**
	 * Mode 0 is MODE_PRIVATE and truncates the file; MODE_APPEND keeps existing content. On
	 * failure outputStream keeps its previous value.
	 */
	public boolean startRecording(boolean append) {
		boolean success = true;
		int mode = 0;
		if (append) mode |= Context.MODE_APPEND;
		try {
			outputStream = context.openFileOutput(fileName, mode);
		} catch (FileNotFoundException e) {
			Log.i("FILESTORE", "FileNotFoundException: ", e);
			success = false;
		}
		return success;
	}
	
	public long getFileSize() {
		// Returns 0 when the file does not exist.
		return context.getFileStreamPath(fileName).length();
	}
	
	public boolean append(String str) {
		if (str == null) return false;
		boolean success = true;
		try {
			outputStream.write(str.getBytes());
		} catch (Exception e) {
			success = false;
		}
		// if exception thrown, reopen stream and try again
		if (!success) {
			try {
				startRecording(true);
				outputStream.write(str.getBytes());
				success = true;
			} catch (Exception e) {
				Log.i("FILESTORE", "IOException: ", e);
				success = false;
			}
		}

		return success;
	}
	
	public boolean flush() {
		boolean success = true;
		try {
			// Throws NullPointerException if startRecording never succeeded, since only
			// IOException is caught.
			outputStream.flush();
		} catch (IOException e) {
			Log.i("FILESTORE", "IOException: ", e);
			success = false;
		}
		
		return success;
	}
	
	public boolean endRecording() {
		boolean success = true;
		try
        {
            outputStream.close();
        } catch (Exception e)
        {
            Log.d("FILESTORE", "Exception: ", e);
            success = false;
        }
		
		return success;
	}

	public String getLogFile() {
		File file = context.getFilesDir();
		return file.getAbsolutePath() + "/"  + fileName;
	}
	
	public String getFileContents() {
		return getFileContents(getLogFile(), false);
	}

	/**
	 * Each byte becomes one char, and the file is read one byte per call. On an error, the text
	 * read so far is returned.
	 */
	public String getFileContents(String fileName, boolean quiet) {
		StringBuilder contents = new StringBuilder();
		try {
			FileInputStream is = new FileInputStream(fileName);
			int c;
			while((c = is.read()) != -1) {
				contents.append((char)c);
			}
			is.close();
		} catch (Exception e) {
			Log.i("FILESTORE", "Exception reading file", e);
		}

		return contents.toString();
	}

	public void deleteLogFile() {
		// The stream is closed before deleting and reopened afterwards, so later appends go to a
		// fresh file.
		endRecording();
		context.deleteFile(fileName);
		startRecording(true);
	}

	// Delete all log files (except for .saved files if keepSaved is set)
	public void deleteAll() {
		endRecording();
		if (keepSaved) {
			renameLogFileToSaved();
		} else {
			// Deletes every file in the directory, including files written by other FileStore
			// instances.
			String files[] = context.fileList();
			for(String f: files) {
				context.deleteFile(f);
			}
		}
		// Reopens the stream, because both branches above leave it closed.
		startRecording(true);
	}

	
	// Rename log files to saved files, and delete any old and saved files
	public void renameLogFileToSaved() {
		// Leaves the stream closed; callers must call startRecording again, as deleteAll does.
		endRecording();
		String files[] = context.fileList();
        for(String f: files) {
        	// "x.log.debug" does not end with ".log", so debug files are neither renamed nor aged
        	// out here.
        	if (f.endsWith(".log")) {
        		// Keep most recent log file by renaming with timestamp which can be sorted
				String stamp = DateUtils.formatSafeDate(new Date());
				// e.g. "DART_record.log" becomes "DART_record.<stamp>.saved"; replace changes
				// every ".log" in the name.
				String newName = f.replace(".log", "." + stamp + ".saved");
				Log.i("FILESTORE", "Renaming " + f + " to " + newName);
				if (!renameFile(f, newName)) {
					Log.e("FILESTORE", "Failed to rename, trying to delete");
					deleteFileWithLog(f);
				}
			} else if (f.endsWith(".saved")) {
				// Only keep saved files which are less than 4 days old. Delete and log old files.
				long TIME_4_DAYS = 4 * 24 * 60 * 60 * 1000;
				// The literal 4 * 24 * 60 * 60 * 1000 = 345,600,000 ms still fits in an int.
				Date cutoffDate = new Date(new Date().getTime() - TIME_4_DAYS);
				String compareName = savedFileName(f, cutoffDate, ".saved");
				// A name whose stamp is not the formatSafeDate width cannot be compared as text,
				// so it is deleted.
				if (f.length() != compareName.length()) {
					Log.i("FILESTORE", "Deleting saved file with unknown format: " + f + " (Compare: " + compareName + ")");
					deleteFileWithLog(f);
				} else {
					// Names of equal length compare field by field, so a stamp earlier than the
					// cutoff sorts lower.
					if (f.compareTo(compareName) < 0) {
						Log.i("FILESTORE", "Deleting old saved file: " + f);
						deleteFileWithLog(f);
					} else {
						Log.i("FILESTORE", "Keeping old saved file: " + f);
					}
				}
			}
		}
	}

	private void deleteFileWithLog(String delFile) {
		if (!context.deleteFile(delFile)) {
			Log.e("FILESTORE", "Failed to delete file: " + delFile);
		}
	}

	private boolean renameFile(String oldName, String newName) {
		// fileList gives bare names, so both names are resolved against getFilesDir.
		return context.getFileStreamPath(oldName).renameTo(new File(context.getFilesDir(), newName));
	}

	// Return string which should sort to the correct cutoff date
	private static String savedFileName(String oldName, Date cutoff, String ext) {
		if (oldName == null) return "";
		String[] pieces = oldName.split("\\.");
		String prefix = oldName;
		if (pieces.length > 0) prefix = pieces[0];

		// The cutoff stamp has the same format as the stamp in saved file names
		String cutoffDate = DateUtils.formatSafeDate(cutoff);
		return prefix + "." + cutoffDate + ext;
	}

	/**
	 * Get list of file paths (including directory path) for any log files
	 */
	public List getAllLogFiles() {
		return listFilesWithSuffix(".log");
	}

	/**
	 * Get list of file paths (including directory path) for any saved files
	 */
	public List getAllSavedFiles() {
		return listFilesWithSuffix(".saved");
	}

	private List listFilesWithSuffix(String extension) {
		File dir = context.getFilesDir();
		List ret = new ArrayList();
		String files[] = context.fileList();
		for(String f: files) {
			if (f.endsWith(extension)) {
				// fileList returns names only, so the directory path is prepended.
				ret.add(dir.getAbsolutePath() + "/" + f);
			}
		}
		return ret;
	}

	public List getAllLogAndSavedFiles() {
		// The list is built fresh on each call, so addAll does not change store state. Saved files
		// come first.
		List savedFiles = getAllSavedFiles();
		savedFiles.addAll(getAllLogFiles());
		return savedFiles;
	}
}
