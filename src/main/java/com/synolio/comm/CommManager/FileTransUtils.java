/*
 * Converts between local files and the JSON file list exchanged when sharing files, and limits how
 * many files one transfer may hold. On the sending side, files and folders are walked recursively
 * through folderToJsonList. This builds a list whose entries carry fullPath, directory, name and
 * size, wrapped with the device name, totalCnt and totalSize. On the receiving side, that list is
 * parsed back into FileSharingInformation entries whose local paths sit under the service's save
 * path, and any name with a .. segment is rejected. fileListCount walks the same tree to count
 * files and returns -1 once the count passes 200.
 */
package com.synolio.comm.CommManager;

import android.util.Log;

import com.synolio.comm.DataManager.FileSharingInformation;
import com.synolio.comm.ServiceManager.CommunicationService;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 수신이 가능한 파일개수(한번에 처리가능한 개수)를 넘었는지 유무 체크
 * 폴더로켜져 있다면 안의 파일 모두 읽어, 카운트한다
 */
public class FileTransUtils {

	// 한번에 처리 가능한 최대 파일 개수
	private static final long MAX_FILE_COUNT = 200L;

	/*
	 * 저장 폴더 기준의 상대 경로가 상위 폴더(..)로 벗어나는지 확인
	 */
	private static boolean staysInSaveFolder(String relativePath) {
		// Splits on both slash and backslash, so a segment of exactly .. is caught whichever
		// separator the sender used. For example, Photos/../x fails, while Photos/..x passes
		// because only whole segments are compared.
		for (String part : relativePath.split("[/\\\\]")) {
			if (part.equals("..")) {
				return false;
			}
		}
		return true;
	}

	/*
	 * json 형태의 파일 리스트를 FileSharingInformation 리스트로 바꾸는 함수
	 */
	public static ArrayList<FileSharingInformation> responseFileListJson(String json) throws JSONException {

		ArrayList<FileSharingInformation> fileInfoList = new ArrayList<FileSharingInformation>();

		// Each getX call throws JSONException when its key is missing, so a malformed header
		// aborts the whole parse before any entry is built. totalCnt and totalSize are only logged
		// and are not checked against the list.
		JSONObject object = new JSONObject(json);
		String info = object.getString("Information");
		int count = object.getInt("totalCnt");
		long size = object.getLong("totalSize");
		String device = object.getString("device");
		JSONArray array = object.getJSONArray("list");

		Log.i("", info + ", " + device + ", " + count + ", " + size + ", " + array);

		for(int i=0; i<array.length(); i++)		// JSONArray length of list 
		{
			JSONObject innerObject = array.getJSONObject(i);
			long fileSize = innerObject.getLong("size");
			String fileName = innerObject.getString("name");
			String fileDirectory = innerObject.getString("directory");
			String fileFullPath = innerObject.getString("fullPath");
			// Read again for each entry, so every local path starts from the current save path.
			String localPath = CommunicationService.getInstance().getSavePath();

			// A directory of .None. in any letter case marks a top-level file. For example, save
			// path S, directory Photos and name a.jpg give S/Photos/a.jpg, while .None. gives
			// S/a.jpg.
			if(fileDirectory != null && fileDirectory.equalsIgnoreCase(".None.") != true)
			{
				// A .. segment throws, so one bad entry discards the entire list rather than only
				// that file.
				if(!staysInSaveFolder(fileDirectory + "/" + fileName))
				{
					throw new JSONException("Invalid file path: " + fileDirectory + "/" + fileName);
				}
				localPath = localPath + "/" + fileDirectory + "/" + fileName;
			}
			else
			{
				if(!staysInSaveFolder(fileName))
				{
					throw new JSONException("Invalid file path: " + fileName);
				}
				localPath = localPath + "/" + fileName;
			}

			Log.i("", "localPath " + localPath);

			FileSharingInformation fileInfo = new FileSharingInformation();
			fileInfo.fileSize = String.valueOf(fileSize);
			fileInfo.name = fileName;

			// path is where the file will be written locally, while hostFullPath keeps the
			// sender's absolute path for requesting it.
			fileInfo.path = localPath;
			fileInfo.hostFullPath = fileFullPath;
			fileInfo.directoryName = fileDirectory;

			fileInfoList.add(fileInfo);
		}

		return fileInfoList;
	}

	/**
	 * 입력된 <i>fileList</i>의항목을 JSON 형식으로 변환한다.
	 * 이 때, 리스트 안에 폴더가 있으면, 폴더 바로 아래의 파일들을 추가한다.
	 *
	 *
	 */
	private static String getFileInfoJson(ArrayList<File> fileList) {

		JSONObject fileInfoJson = new JSONObject();
		int num = 0;
		long totalSize = 0;

		JSONArray jsonArray = new JSONArray();
		for(int i=0; i<fileList.size(); i++)
		{
			File myFile = fileList.get(i);

			// Folders are expanded only one level: their direct non-directory children are listed
			// with directory set to the folder's own name, and deeper subfolders are passed over.
			if(myFile.isDirectory())
			{
				File[] files = myFile.listFiles();
				for(int j=0; files != null && j< files.length; j++)
				{
					// 디렉토리가 아닌 파일만 추가
					if(files[j].isDirectory() != true )
					{
						JSONObject object = new JSONObject();
						try {
							object.put("fullPath", files[j].getAbsoluteFile());

							object.put("directory", myFile.getName());
							object.put("name", files[j].getName());
							object.put("size", files[j].length());
							// Entries go at index num, which advances only after a whole entry
							// succeeds, so a failed put leaves no gap in the array.
							jsonArray.put(num, object);

							totalSize = totalSize + files[j].length();

							num = num + 1;

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			}
			else
			{

				JSONObject object = new JSONObject();
				try {
					object.put("fullPath", myFile.getAbsolutePath());

					// Loose files get the .None. marker, which the receiver maps to the top of the
					// save folder.
					object.put("directory", ".None.");
					object.put("name", myFile.getName());
					object.put("size", myFile.length());
					jsonArray.put(num, object);

					totalSize = totalSize + myFile.length();

					num = num + 1;

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		// With no files, the header fields are left out and the result is the empty object {}.
		if(jsonArray.length() > 0) {
			try {
				fileInfoJson.put("Information", "fileInfo");
				fileInfoJson.put("device", CommunicationService.getInstance().getDeviceName());
				fileInfoJson.put("totalCnt", num);
				fileInfoJson.put("totalSize", totalSize);
				fileInfoJson.put("list", jsonArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return fileInfoJson.toString();
	}
    // getFileInfoJson

	private static long folderToJsonList(JSONArray jArr, File mainFolter, File currentFolder, long totalSize) throws JSONException
	{
		// Recurses depth-first, and only plain files become entries, so empty folders produce
		// nothing.
		if(currentFolder.isDirectory())
		{
			File[] fileArray = currentFolder.listFiles();
			// A folder that cannot be read adds nothing.
			for(File cc : fileArray == null ? new File[0] : fileArray)
			{
				totalSize = folderToJsonList(jArr, mainFolter, cc, totalSize);
			}
		}
		else
		{
			JSONObject tempObj = new JSONObject();
			String fullPath = currentFolder.getAbsolutePath();
			String name = currentFolder.getName();
			long length = currentFolder.length();

			String relativelyPath = null;
			String mainFolderPath = mainFolter.getParentFile().getAbsolutePath();
			String currentFolderPath = currentFolder.getParentFile().getAbsolutePath();

			if(mainFolderPath.equalsIgnoreCase(currentFolder.getAbsolutePath())) {
				// 비교 결과는 사용하지 않음
			}

			// Removes the main folder's parent path from the file's parent path. For example, main
			// /sdcard/Docs and file /sdcard/Docs/sub/a.txt give /Docs/sub, which becomes Docs/sub
			// once the leading slash is dropped. A main that is itself a file yields an empty
			// string, which becomes .None.
			relativelyPath = currentFolderPath.replace(mainFolter.getParentFile().getAbsolutePath(), "");
			// 매인폴더의 부모폴더 경로를 제거하여 상대 경로를 만든다

			if(relativelyPath.equalsIgnoreCase("")) {
				// 상대 경로가 없으면 ".None."
				relativelyPath = ".None.";
			} else {
				relativelyPath = relativelyPath.replaceFirst("/", "");
			}

			tempObj.put("fullPath", fullPath);
			tempObj.put("directory", relativelyPath);
			tempObj.put("name", name);
			// Size is written as a string here, while getFileInfoJson writes it as a number.
			tempObj.put("size",String.valueOf(length));

			jArr.put(tempObj);

			// The running total is returned rather than updated in place because the long
			// parameter is passed by value.
			totalSize = totalSize + length;
		}

        return totalSize;
    }
    // folderToJsonList

	public static String fileListToJsonString(ArrayList<File> fileList, long totalCount) throws JSONException
	{
		long totalSize = 0;
		JSONArray jArr = new JSONArray();
		// Each top-level item serves as its own main folder, so entries under it keep the item's
		// own name as their first directory segment.
		for(File cc : fileList)
		{
			File folder = cc.getAbsoluteFile();

			totalSize = folderToJsonList(jArr, folder, cc, totalSize);
		}

		JSONObject object = new JSONObject();
		// If no file was found, the header is left out and {} is returned.
		if(jArr.length() > 0) {

			object.put("Information", "fileInfo");
			object.put("device", CommunicationService.getInstance().getDeviceName());
			// totalCnt is the count the caller passes in, not jArr.length(), while totalSize is
			// the sum of the listed file lengths.
			object.put("totalCnt", totalCount);
			object.put("totalSize", totalSize);
			object.put("list", jArr);
			
		}

		return object.toString();
	}
	// fileListToJsonString


	/**
	 *  보내고자 하는 파일 목록의 각 파일 개수를 센다.
	 * @param fileList
	 * @return 파일 개수, 최대 개수를 넘으면 -1
	 */
	public static long fileListCount(ArrayList<File> fileList) {
		long count = 0;
		for(int i=0; i<fileList.size(); i++)
		{
			File myFile = fileList.get(i);
			// The count so far is passed through folderCount, which returns -1 once it passes
			// MAX_FILE_COUNT. For example, 150 files followed by a folder of 60 gives -1 as soon
			// as the 201st file is counted.
			count = folderCount(myFile, count);

			if(MAX_FILE_COUNT < count || -1 == count )
			{
				count = -1;
				break;
			}
		}

		// Exactly 200 files is allowed and returns 200, while 201 or more returns -1.
		if(MAX_FILE_COUNT < count || -1 == count )
		{
			count = -1;
		}

		return count;
	}

	private static long folderCount(File mainFolter, long count)
	{
		// Unreadable folders, where listFiles returns null, and empty folders add nothing; only
		// non-directory entries are counted.
		if(mainFolter.isDirectory()) // True 일 경우 서브 폴더를 뒤지기
		{
			File[] fileArray = mainFolter.listFiles();
			for(File cc : fileArray == null ? new File[0] : fileArray)
			{
				//재귀 돌리기
				count = folderCount(cc, count);

				// Stops walking the remaining siblings once the limit is passed. Because the loop
				// breaks on -1, that value is never passed down to a child, where it would be
				// reset.
				if(MAX_FILE_COUNT < count || -1 == count)
				{
					count = -1;
					break;
				}
			}
		}
		else
		{
			count = count + 1;
		}

		// A plain file that pushes the count past 200 is turned into -1 here, and the caller's
		// check then catches it.
		if((MAX_FILE_COUNT < count) || -1 == count)
		{
			count = -1;
		}
		else
		{
			Log.i("count", "count " + count);
		}

		return count;
	}

	/**
	 * 수신한 파일 정보 json을 파싱하여 로그로 출력한다.
	 * @param json
	 */
	private static void receiveFileInfoJson(String json) {
		Log.i( "receiveFileInfoJson", "receiveFileInfoJson " + json);

		// Parses the same format as responseFileListJson but catches JSONException, including the
		// one thrown for a .. segment, and only prints its stack trace.
		try {
			JSONObject object = new JSONObject(json);
			String info = object.getString("Information");
			int count = object.getInt("totalCnt");
			long size = object.getLong("totalSize");
			String device = object.getString("device");
			JSONArray array = object.getJSONArray("list");
			// 문자열로 출력 file Information, File Count, File Total(length), JSONArray


			Log.i("receiveFileInfoJson", info + ", " + device + ", " + count + ", " + size + ", " + array);


			ArrayList<FileSharingInformation> fileInfoList = new ArrayList<FileSharingInformation>();

			for (int i = 0; i < array.length(); i++) {
				JSONObject innerObject = array.getJSONObject(i);
				long fileSize = innerObject.getLong("size");
				String fileName = innerObject.getString("name");
				String fileDirectory = innerObject.getString("directory");
				String fileFullPath = innerObject.getString("fullPath");
				String localPath = CommunicationService.getInstance().getSavePath();

				if (fileDirectory != null && fileDirectory.equalsIgnoreCase(".None.") != true) {
					if (!staysInSaveFolder(fileDirectory + "/" + fileName)) {
						throw new JSONException("Invalid file path: " + fileDirectory + "/" + fileName);
					}
					localPath = localPath + "/" + fileDirectory + "/" + fileName;
				} else {
					if (!staysInSaveFolder(fileName)) {
						throw new JSONException("Invalid file path: " + fileName);
					}
					localPath = localPath + "/" + fileName;
				}

				Log.i("receiveFileInfoJson", "localPath " + localPath);

				FileSharingInformation fileInfo = new FileSharingInformation();
				fileInfo.fileSize = String.valueOf(fileSize);
				fileInfo.name = fileName;

				fileInfo.path = localPath;
				fileInfo.hostFullPath = fileFullPath;
				fileInfo.directoryName = fileDirectory;

				fileInfoList.add(fileInfo);
			}
			// for
		}
		// try
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
    // receiveFileInfoJson


}
