/*
 * Mutable record of where one file of a torrent sits in the piece sequence, plus its download
 * flags; IncMetafile and IncTorrentDisk both hand out lists of it. Every field is set through a
 * plain setter that does no validation or cross-checking. Nothing keeps firstPiece at or below
 * lastPiece, and nothing ties the offsets to the length, so callers must fill it in consistently
 * themselves.
 */
package com.synolio.torrent.file;

import java.io.File;

public class TorrentFileInformation {
	
	private File file = null;
	private String fileName = null;
    /**
     * Boxed Long, but it starts at 0L and setFileLength only takes a primitive, so the unboxing in
     * getFileLength cannot meet null.
     */
    private Long fileLength = 0L;
    
    private int firstPiece = 0;
    private int lastPiece = 0;
    private boolean firstDuplicated = false;
    private boolean lastDuplicated = false;
    
    private long firstOffset = 0L;//Piece를 기준으로 하는 파일이 담겨있는 시작위치.
    private long lastOffset = 0L;//Piece를 기준으로 하는 파일이 담겨있는 끝위치.
    
    /**
     * Defaults to true, so a file counts as selected until setDownloadCheck(false) is called.
     */
    private boolean isCheck = true;
    private boolean isCompleted = false;

	public File getFile() {
		return this.file;
	}

	public String getFileName() {
		return this.fileName;
	}

	public long getFileLength() {
		return this.fileLength;
	}
	
	public int getFirstPiece() {
		return this.firstPiece;
	}
	
	public int getLastPiece() {
		return this.lastPiece;
	}
	
	public boolean isFirstDuplicated() {
		return this.firstDuplicated;
	}
	
	public boolean isLastDuplicated() {
		return this.lastDuplicated;
	}
	
	public boolean isDownloadCheck() {
		return this.isCheck;
	}

    public long getFirstOffset() {
        return this.firstOffset;
    }

    public long getLastOffset() {
        return this.lastOffset;
    }
    
	public void setFile(File file){
		this.file = file;
	}

	public void setFileName(String name) {
		this.fileName = name;
	}

	public void setFileLength(long length) {
        this.fileLength = length;
	}

	public void setFirstPiece(int piece) {
		this.firstPiece = piece;		
	}
	
	public void setLastPiece(int piece) {
		this.lastPiece = piece;
	}
	
	public void setDownloadCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	public void setFirstDuplicate(boolean isDuplicated) {
		this.firstDuplicated = isDuplicated;		
	}
	
	public void setLastDuplicate(boolean isDuplicated) {
		this.lastDuplicated = isDuplicated;
	}

    public void setFirstOffset(long offset) {
        this.firstOffset = offset;
    }

    public void setLastOffset(long offset) {
        this.lastOffset = offset;
    }
    
    public void setCompleted(boolean isComp) {
    	isCompleted = isComp;
    }
    
    public boolean isCompleted() {
    	return isCompleted;
    }    
}
