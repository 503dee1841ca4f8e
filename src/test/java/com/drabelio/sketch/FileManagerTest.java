/*
 * Exercises FileManager's folder-relative operations under Robolectric: saving, moving, renaming,
 * copying and deleting design files and project folders, and listing a folder's files newest
 * first. Before each test, setUp passes the Robolectric application to FileManager.init, ahead of
 * any other FileManager call. Project folders are addressed as the design-projects folder, then
 * File.separator, then a folder name.
 */
package com.drabelio.sketch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvetec.idfree.ProjectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

	/**
	 * Every project folder below is built as D plus File.separator plus a name.
	 */
	private static final String D = FileManager.DESIGN_PROJECTS;

	@Before
	public void setUp() {
		FileManager.init(RuntimeEnvironment.getApplication());
	}

	/**
	 * A project moved from Projects into a new design folder, duplicated into another folder,
	 * then deleted as a folder, as ProjectManager does.
	 */
	@Test
	public void projectFolderMoveCopyDelete() throws Exception {
		FileManager.save("Projects", "a.design", new byte[] { 1, 2, 3 });
		// The copy folder must survive deleting this one, so the two getNewProjectName calls have
		// to give different names; equal names would make the delete remove the copy as well.
		String dir = ProjectManager.getNewProjectName();
		FileManager.move("Projects", "a.design", D + File.separator + dir);
		FileManager.rename(D + File.separator + dir, "a.design", "100.design");
		// After the move, nothing is left at the source.
		assertFalse(FileManager.fileExists("Projects", "a.design"));

		String copy = ProjectManager.getNewProjectName();
		FileManager.copy(D + File.separator + dir, "100.design", D + File.separator + copy, "100.design");
		// A length of 3 shows the copy holds all three saved bytes.
		assertEquals(3, FileManager.getFileObject(D + File.separator + copy, "100.design").length());

		// Deleting by folder name removes the whole project folder. The copy beside it must stay.
		FileManager.delete(D, dir);
		assertFalse(FileManager.fileExists(D, dir));
		assertTrue(FileManager.getDirectories(D).contains(copy));
	}

	/** getFiles2 lists the newest file first, and a missing folder gives an empty list. */
	@Test
	public void getFiles2NewestFirst() {
		String dir = D + File.separator + "7";
		long[] times = { 1000000L, 3000000L, 2000000L };
		for (long t : times) {
			FileManager.save(dir, t + ".design", new byte[] { 0 });
			// Each file gets the time in its name as its modification time. The files are saved in
			// the order 1, 3, 2 million, so the expected 3, 2, 1 is not save order.
			FileManager.getFileObject(dir, t + ".design").setLastModified(t);
		}
		assertArrayEquals(new String[] { "3000000.design", "2000000.design", "1000000.design" }, FileManager.getFiles2(dir, false));
		// A folder that was never created gives a zero-length array, not null.
		assertEquals(0, FileManager.getFiles2(D + File.separator + "missing", false).length);
	}
}
