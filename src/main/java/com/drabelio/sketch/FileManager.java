package com.drabelio.sketch;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Files in folders under <external storage>/Infinite Design/, plus app-private files. Folder
 * arguments are relative to that root and may hold sub-folders ("Design Projects/3").
 */
public class FileManager {

	/**
	 * The same root Stamper and Shape build by hand.
	 */
	private static final String FOLDER = "Infinite Design";
	public static final String DESIGN_PROJECTS = "Design Projects";
	public static final String OLD_PROJECTS = "Old Projects";
	private static final String EXTRA = "Images";
	private static final String[] FOLDERS = { "Projects", DESIGN_PROJECTS, OLD_PROJECTS, "Paintings", "SVG", "Stamps", "Paths", "Styles", "Swatches", "Cache", EXTRA };

	private static Context context;

	public static void init(Context context) {
		FileManager.context = context.getApplicationContext();
		for (String dir : FOLDERS) {
			getDir(dir).mkdirs();
		}
	}

	/**
	 * "Projects" is the root folder itself: loose files are sorted out of it into the other folders,
	 * and old projects are read from it by their OLD_PROJECTS-relative path.
	 */
	private static File getDir(String dir) {
		File root = new File(Environment.getExternalStorageDirectory(), FOLDER);
		return dir.equals("Projects") ? root : new File(root, dir);
	}

	/**
	 * Creates the folder if needed. Returns null if the file can't be opened.
	 */
	public static FileOutputStream getFileOutputStream(String dir, String name) {
		getDir(dir).mkdirs();
		try {
			return new FileOutputStream(new File(getDir(dir), name));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null if the file is missing.
	 */
	public static FileInputStream getFileInputStream(String dir, String name) {
		try {
			return new FileInputStream(new File(getDir(dir), name));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static FileInputStream getFile(String dir, String name) {
		return getFileInputStream(dir, name);
	}

	public static File getFileObject(String dir, String name) {
		return new File(getDir(dir), name);
	}

	public static String getFilePath(String dir, String name) {
		return getFileObject(dir, name).getAbsolutePath();
	}

	/**
	 * Names of the files in dir, or null if dir can't be listed. The flag is false at every call
	 * and changes nothing.
	 */
	public static String[] getFiles(String dir, boolean flag) {
		File[] files = getDir(dir).listFiles();
		if (files == null)
			return null;
		List<String> names = new LinkedList<String>();
		for (File f : files) {
			if (f.isFile())
				names.add(f.getName());
		}
		return names.toArray(new String[0]);
	}

	/**
	 * Like getFiles, but newest first (last modified, then the greater name, since saves are named
	 * by time) and an empty array instead of null.
	 */
	public static String[] getFiles2(String dir, boolean flag) {
		String[] names = getFiles(dir, flag);
		if (names == null)
			return new String[0];
		final File d = getDir(dir);
		Arrays.sort(names, new Comparator<String>() {
			public int compare(String a, String b) {
				long ta = new File(d, a).lastModified();
				long tb = new File(d, b).lastModified();
				return ta != tb ? (ta > tb ? -1 : 1) : b.compareTo(a);
			}
		});
		return names;
	}

	/**
	 * Names of the sub-folders of dir; empty if there are none.
	 */
	public static List<String> getDirectories(String dir) {
		List<String> names = new LinkedList<String>();
		File[] files = getDir(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					names.add(f.getName());
			}
		}
		return names;
	}

	public static boolean fileExists(String dir, String name) {
		return getFileObject(dir, name).exists();
	}

	public static void createDirectory(String dir, String name) {
		getFileObject(dir, name).mkdirs();
	}

	/**
	 * Moves dir/name into toDir, keeping the name. toDir is created if needed.
	 */
	public static void move(String fromDir, String name, String toDir) throws IOException {
		getDir(toDir).mkdirs();
		if (!getFileObject(fromDir, name).renameTo(getFileObject(toDir, name)))
			throw new IOException("Can't move " + fromDir + "/" + name + " to " + toDir);
	}

	public static void rename(String dir, String from, String to) {
		getFileObject(dir, from).renameTo(getFileObject(dir, to));
	}

	public static void copy(String fromDir, String fromName, String toDir, String toName) throws IOException {
		getDir(toDir).mkdirs();
		try (FileInputStream in = new FileInputStream(getFileObject(fromDir, fromName));
				FileOutputStream out = new FileOutputStream(getFileObject(toDir, toName))) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void delete(String dir, String name) {
		deleteRecursive(getFileObject(dir, name));
	}

	private static void deleteRecursive(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteRecursive(c);
			}
		}
		f.delete();
	}

	/**
	 * Writes data to dir/name and returns the file's path, or null if it can't be written.
	 */
	public static String save(String dir, String name, byte[] data) {
		FileOutputStream out = getFileOutputStream(dir, name);
		if (out == null)
			return null;
		try (out) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return getFilePath(dir, name);
	}

	/**
	 * Empties the "Cache" folder.
	 */
	public static void clearCache() {
		File[] children = getDir("Cache").listFiles();
		if (children != null) {
			for (File c : children) {
				deleteRecursive(c);
			}
		}
	}

	/**
	 * A new file path in the folder for imported images (camera, web search).
	 */
	public static String getExtraPath() {
		return getExtraDirectory() + File.separator + getDateTimeString() + ".jpg";
	}

	public static String getExtraDirectory() {
		File d = getDir(EXTRA);
		d.mkdirs();
		return d.getAbsolutePath();
	}

	/**
	 * For example "20240131_235959".
	 */
	public static String getDateTimeString() {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	}

	/**
	 * Private names may hold a folder, as "preview_Old Projects/x.proj" does.
	 */
	private static File privateFile(String name) {
		return new File(context.getFilesDir(), name);
	}

	public static void privateSave(String name, byte[] data) {
		privateFile(name).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(privateFile(name))) {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if the file is missing.
	 */
	public static FileInputStream getPrivateFile(String name) {
		try {
			return new FileInputStream(privateFile(name));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public static boolean privateExists(String name) {
		return privateFile(name).exists();
	}

	public static boolean privateDelete(String name) {
		return privateFile(name).delete();
	}

	public static void privateRename(String from, String to) {
		privateFile(from).renameTo(privateFile(to));
	}

	public static String[] getPrivateFiles() {
		return context.fileList();
	}
}
