/*
 * Looks up MediaStore rows for a file path through a ContentResolver and returns a stored path
 * column, or null when no row matches. The image lookup matches the images table directly on its
 * DATA column. The video lookup matches the video thumbnails table through a nested select on the
 * video's _data column.
 */
package com.synolio.ezFileManager.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

public class BitmapUtils {

	public static String getImgThumbnailPath(ContentResolver cr, String path) throws Exception {

		String thumPath = null;

		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA },
				MediaStore.Images.Media.DATA + "=?", new String[] { path },
				null);

		// Only the first matching row is read, and its DATA value equals the queried path because
		// the selection matches on that same column.
		if (cursor != null && cursor.moveToFirst()) { // thumbnail
			thumPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			Log.v("img", "thum : " + thumPath);
			cursor.close();
		}
		
		// 삭제하지마세요. !! 날둘꺼밖에ㅠ
		if (cursor != null)
			cursor.close();

		return thumPath;
	}

	public static String getVideoThumbnailPath(ContentResolver cr, String filePath) {

		String thumbnailPath = null;
		final Uri videoUri = MediaStore.Video.Thumbnails.getContentUri("external");

		final String where = "video_id In ( select _id from video where _data =?)";
		final Cursor cursor = cr.query(videoUri, new String[] { MediaStore.Video.Thumbnails.DATA }, where,
				new String[] { filePath }, null);

		// 검색결과에서 첫부분을 이용한다
		if (cursor != null && cursor.moveToFirst()) {
			// Data:썸네일 경로 -> 썸네일파일명을 가져옴
			thumbnailPath = cursor.getString(0);
			Log.v("video", "thum : " + thumbnailPath);
		}
		if (cursor != null)
			cursor.close();
		return thumbnailPath;
	}
}
