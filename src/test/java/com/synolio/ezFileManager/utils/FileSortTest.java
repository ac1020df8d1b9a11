/*
 * Checks FileSort.sortListViewLocalFile on a temporary folder holding one folder, three files that
 * differ in name, size, time and extension, and one hidden file, under each of the eight
 * GRID_SORT_TYPE orders. The folder comes first in every order and the hidden file never appears.
 */
package com.synolio.ezFileManager.utils;

import com.synolio.ezFileManager.explorer.service.model.GRID_SORT_TYPE;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The eight sorts of the file lists: folders first, hidden files left out.
 */
public class FileSortTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Writes size zero bytes and sets the last-modified time in milliseconds since the epoch.
     */
    private File file(String name, int size, long modified) throws Exception {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(modified);
        return f;
    }

    private List<String> sort(GRID_SORT_TYPE type) {
        List<String> names = new ArrayList<>();
        // listFiles promises no order, so any order seen here comes from the sort.
        for (File f : FileSort.sortListViewLocalFile(dir.getRoot().listFiles(), type)) {
            names.add(f.getName());
        }
        return names;
    }

    @Test
    public void sortsFoldersFirstByEachKey() throws Exception {
        dir.newFolder("zfolder");
        file("b.txt", 30, 2000000000000L);
        file("a.mp3", 10, 3000000000000L);
        file("c.doc", 20, 1000000000000L);
        file(".hidden", 1, 1000000000000L);
        // Sizes 10, 20, 30 give a.mp3, c.doc, b.txt ascending; times give c.doc, b.txt, a.mp3;
        // extensions doc, mp3, txt give c.doc, a.mp3, b.txt; zfolder leads even by ascending name.
        assertEquals(Arrays.asList("zfolder", "a.mp3", "b.txt", "c.doc"), sort(GRID_SORT_TYPE.ASC_NAME));
        assertEquals(Arrays.asList("zfolder", "c.doc", "b.txt", "a.mp3"), sort(GRID_SORT_TYPE.DESC_NAME));
        assertEquals(Arrays.asList("zfolder", "a.mp3", "c.doc", "b.txt"), sort(GRID_SORT_TYPE.ASC_SIZE));
        assertEquals(Arrays.asList("zfolder", "b.txt", "c.doc", "a.mp3"), sort(GRID_SORT_TYPE.DESC_SIZE));
        assertEquals(Arrays.asList("zfolder", "c.doc", "b.txt", "a.mp3"), sort(GRID_SORT_TYPE.ASC_TIME));
        assertEquals(Arrays.asList("zfolder", "a.mp3", "b.txt", "c.doc"), sort(GRID_SORT_TYPE.DESC_TIME));
        assertEquals(Arrays.asList("zfolder", "c.doc", "a.mp3", "b.txt"), sort(GRID_SORT_TYPE.ASC_EXTENSION));
        assertEquals(Arrays.asList("zfolder", "b.txt", "a.mp3", "c.doc"), sort(GRID_SORT_TYPE.DESC_EXTENSION));
    }
}
