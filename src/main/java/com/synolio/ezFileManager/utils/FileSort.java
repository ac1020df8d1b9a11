/*
 * Turns a directory listing array into a filtered, sorted ArrayList. Entries whose names start
 * with a dot are removed first, and the list is then sorted in place by the comparator chosen from
 * GRID_SORT_TYPE. Every comparator puts directories before other entries and compares name,
 * extension, size or modification time only between two entries of the same kind. The ascending
 * flag flips only that inner comparison, so directories stay first in both directions.
 */
package com.synolio.ezFileManager.utils;

import com.synolio.ezFileManager.explorer.service.model.GRID_SORT_TYPE;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class FileSort {

	public static ArrayList<File> sortListViewLocalFile(File[] listFile, GRID_SORT_TYPE sortType)
	{
		ArrayList<File> retFileList = null;
		
		// A null array yields an empty list instead of an exception.
		if(listFile != null)
			retFileList = new ArrayList<File>(Arrays.asList(listFile));
		else
			retFileList = new ArrayList<File>();
		
		//make hide file, it doesn't show list
		for(int i=0;i<retFileList.size();i++)
		{
			File tmpFile = retFileList.get(i);
			if(tmpFile.getName().startsWith(".")&& tmpFile.getName().startsWith(".")==true)
			{
				retFileList.remove(tmpFile);
				// Stepping back one index keeps the element that shifted into slot i after a
				// removal from being skipped. For example, two dot-files in a row are both
				// removed.
				i--;
			}
		}
		// sort by type
		switch(sortType)
		{
		//asc
		case ASC_NAME	:	sortListViewLocalFileName(retFileList, true);		break;
		case ASC_SIZE	:	sortListViewLocalFileSize(retFileList, true);		break;
		case ASC_TIME	:	sortListViewLocalFileTime(retFileList, true);		break;
		//desc
		case DESC_NAME	:	sortListViewLocalFileName(retFileList, false);	break;
		case DESC_SIZE	:	sortListViewLocalFileSize(retFileList, false);	break;
		case DESC_TIME	:	sortListViewLocalFileTime(retFileList, false);	break;
		//asc desc extension
		case ASC_EXTENSION	: sortListViewLocalFileExtension(retFileList, true); break;
		case DESC_EXTENSION	: sortListViewLocalFileExtension(retFileList, false); break;
		
		}
		return retFileList;
	}
	
	private static void sortListViewLocalFileExtension(ArrayList<File> sortFileList, final boolean isSort)
	{
		// Collections.sort is stable, so entries with equal extensions keep their order from after
		// filtering, which is the array's order.
		Collections.sort(sortFileList, new Comparator<File>()
		{
			@Override
			public int compare(File lhs, File rhs) {
				int order = 0;
				
				if (lhs.isDirectory()  && !rhs.isDirectory()) {
					// Directory before non-directory
					order = -1;
				} else if (!lhs.isDirectory() && rhs.isDirectory()) {  
					// Non-directory after directory
					order = 1;
				} else {
					// isDirectory가 둘다 true거나 false인 상태
					String lhsFileStr  = lhs.getName().toLowerCase();
					String rhsFileStr = rhs.getName().toLowerCase();
					
					lhsFileStr = FilenameUtils.getExtension(lhsFileStr);
					rhsFileStr = FilenameUtils.getExtension(rhsFileStr);
					
					if(isSort == true)
						order = lhsFileStr.compareTo(rhsFileStr);
					else
						order = rhsFileStr.compareTo(lhsFileStr);
				}
				return order;
			}
			
		});
	}
	
	
	private static void sortListViewLocalFileName(ArrayList<File> retFileList, final boolean inputSortAsc)
	{
		Collections.sort(retFileList, new Comparator<File>()
		{
			@Override
			public int compare(File lhs, File rhs) {
				
				int order = 0;
				if (lhs.isDirectory()  && !rhs.isDirectory()) {
					// Directory before non-directory
					order = -1;
				} else if (!lhs.isDirectory() && rhs.isDirectory()) {  
					// Non-directory after directory
					order = 1;
				} else {
					// isDirectory가 둘다 true거나 false인 상태
					String lhsFileStr  = lhs.getName().toLowerCase();
					String rhsFileStr = rhs.getName().toLowerCase();
					
					// Names are lowercased first, so "Apple" and "apple" compare equal and keep
					// their relative order. The comparison is by char code, not locale collation.
					if(inputSortAsc == true)
						order = lhsFileStr.compareTo(rhsFileStr);
					else
						order = rhsFileStr.compareTo(lhsFileStr);
				}				
				return order;
			}
			
		});
	}
	
	private static void sortListViewLocalFileSize(ArrayList<File> retFileList, final boolean inputSortAsc)
	{
		Collections.sort(retFileList, new Comparator<File>()
		{
			@Override
			public int compare(File lhs, File rhs) {
				
				int order = 0;
				if (lhs.isDirectory()  && !rhs.isDirectory()) {
					// Directory before non-directory
					order = -1;
				} else if (!lhs.isDirectory() && rhs.isDirectory()) {  
					// Non-directory after directory
					order = 1;
				} else {
					// isDirectory가 둘다 true거나 false인 상태
					long leftFile = lhs.length();
					long rightFile = rhs.length();

					if(inputSortAsc == true)
					{
						// asc 상황
						order = leftFile >= rightFile ? (leftFile > rightFile ? 1 : 0) : -1;
					}
					else
					{
						// desc 상황
						order = leftFile >= rightFile ? (leftFile > rightFile ? -1 : 0) : 1;
					}
				}				
				return order;
			}
			
		});
		
	}
	
	private static void sortListViewLocalFileTime(ArrayList<File> retFileList, final boolean inputSortAsc)
	{
		Collections.sort(retFileList, new Comparator<File>()
		{
			@Override
			public int compare(File lhs, File rhs) {
				
				int order = 0;
				if (lhs.isDirectory() && !rhs.isDirectory()) {
					// Directory before non-directory
					order = -1;
				} else if (!lhs.isDirectory() && rhs.isDirectory()) {  
					// Non-directory after directory
					order = 1;
				} else {
					// isDirectory가 둘다 true거나 false인 상태
					long leftFile = lhs.lastModified();
					long rightFile = rhs.lastModified();
					
					if(inputSortAsc == true)
					{
						// asc 상황
						order = leftFile >= rightFile ? (leftFile > rightFile ? 1 : 0) : -1; 
					}
					else
					{
						// desc 상황
						order = leftFile >= rightFile ? (leftFile > rightFile ? -1 : 0) : 1; 
					}
				}
				
				return order;
			}
			
		});
	}
}
