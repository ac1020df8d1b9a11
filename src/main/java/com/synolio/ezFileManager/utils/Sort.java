/*
 * Sorts an ArrayList of ListViewLocalFile in place according to a GRID_SORT_TYPE. The comparators
 * are typed on InfFile, which the element type must implement for these calls to compile. Each
 * comparator places directories ahead of non-directories and compares lowercased name, extension,
 * getFileSize() or the wrapped File's lastModified() only within the same kind. The ascending flag
 * flips only that inner comparison. Unlike FileSort, this class does not remove dot-files and
 * returns nothing.
 */
package com.synolio.ezFileManager.utils;

import android.util.Log;

import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.model.interfaces.InfFile;
import com.synolio.ezFileManager.explorer.service.model.GRID_SORT_TYPE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Sort {

	public static void sortListViewLocalFile(ArrayList<ListViewLocalFile> listViewLocalFileList, GRID_SORT_TYPE sortType)
	{
		// Any exception from a comparator or the sort is logged as a warning and swallowed.
		// Callers never see a failure and cannot tell from the call whether the list was sorted.
		try
		{
			// sort by type
			switch(sortType)
			{
			//asc
			case ASC_NAME	:	sortListViewLocalFileName(listViewLocalFileList, true);		break;
			case ASC_SIZE	:	sortListViewLocalFileSize(listViewLocalFileList, true);		break;
			case ASC_TIME	:	sortListViewLocalFileTime(listViewLocalFileList, true);		break;
			//desc
			case DESC_NAME	:	sortListViewLocalFileName(listViewLocalFileList, false);	break;
			case DESC_SIZE	:	sortListViewLocalFileSize(listViewLocalFileList, false);	break;
			case DESC_TIME	:	sortListViewLocalFileTime(listViewLocalFileList, false);	break;
			//asc desc extension
			case ASC_EXTENSION	: sortListViewLocalFileExtension(listViewLocalFileList, true); break;
			case DESC_EXTENSION	: sortListViewLocalFileExtension(listViewLocalFileList, false); break;				
			}
		}
		catch(Exception e)
		{
			Log.w("Sort", "Exception Sort !!!");
		}
	}
	
	private static void sortListViewLocalFileExtension(ArrayList<ListViewLocalFile> listViewLocalFileList, final boolean isSort)
	{
		// Collections.sort is stable, so items sharing an extension keep their incoming order from
		// the caller's list.
		Collections.sort(listViewLocalFileList, new Comparator<InfFile>()
		{
			@Override
			public int compare(InfFile lhs, InfFile rhs) {
				int order = 0;
				
				// Directory-first applies in both directions, so a descending sort still lists
				// directories at the top.
				if (lhs.isDirectory()  && !rhs.isDirectory()) {
					// Directory before non-directory
					order = -1;
				} else if (!lhs.isDirectory() && rhs.isDirectory()) {  
					// Non-directory after directory
					order = 1;
				} else {
					// isDirectory가 둘다 true거나 false인 상태
					String lhsFileStr  = lhs.getFileName().toLowerCase();
					String rhsFileStr = rhs.getFileName().toLowerCase();
					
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
	
	private static void sortListViewLocalFileName(ArrayList<ListViewLocalFile> listViewLocalFileList, final boolean inputSortAsc)
	{
		Collections.sort(listViewLocalFileList, new Comparator<InfFile>()
		{
			@Override
			public int compare(InfFile lhs, InfFile rhs) {
				
				int order = 0;
				if (lhs.isDirectory()  && !rhs.isDirectory()) {
					// Directory before non-directory
					order = -1;
				} else if (!lhs.isDirectory() && rhs.isDirectory()) {  
					// Non-directory after directory
					order = 1;
				} else {
					// isDirectory가 둘다 true거나 false인 상태
					String lhsFileStr  = lhs.getFileName().toLowerCase();
					String rhsFileStr = rhs.getFileName().toLowerCase();
					
					// Lowercasing makes the name order case-insensitive. String.compareTo then
					// orders by char code, so "b10" sorts before "b9".
					if(inputSortAsc == true)
						order = lhsFileStr.compareTo(rhsFileStr);
					else
						order = rhsFileStr.compareTo(lhsFileStr);
				}				
				return order;
			}
			
		});
	}
	
	private static void sortListViewLocalFileSize(ArrayList<ListViewLocalFile> listViewLocalFileList, final boolean inputSortAsc)
	{
		Collections.sort(listViewLocalFileList, new Comparator<InfFile>()
		{
			@Override
			public int compare(InfFile lhs, InfFile rhs) {
				
				int order = 0;
				if (lhs.isDirectory()  && !rhs.isDirectory()) {
					// Directory before non-directory
					order = -1;
				} else if (!lhs.isDirectory() && rhs.isDirectory()) {  
					// Non-directory after directory
					order = 1;
				} else {
					// isDirectory가 둘다 true거나 false인 상태
					long leftFile = lhs.getFileSize();
					long rightFile = rhs.getFileSize();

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
	
	private static void sortListViewLocalFileTime(ArrayList<ListViewLocalFile> listViewLocalFileList, final boolean inputSortAsc)
	{
		Collections.sort(listViewLocalFileList, new Comparator<InfFile>()
		{
			@Override
			public int compare(InfFile lhs, InfFile rhs) {
				
				int order = 0;
				if (lhs.isDirectory() && !rhs.isDirectory()) {
					// Directory before non-directory
					order = -1;
				} else if (!lhs.isDirectory() && rhs.isDirectory()) {  
					// Non-directory after directory
					order = 1;
				} else {
					// isDirectory가 둘다 true거나 false인 상태
					long leftFile = lhs.getFile().lastModified();
					long rightFile = rhs.getFile().lastModified();
					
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
