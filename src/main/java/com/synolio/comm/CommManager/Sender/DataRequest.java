/*
 * Sends control messages and files to one peer at a fixed address and port, using a fresh TCP
 * socket per message on its own thread. Each message is one writeUTF string, either a keyword or a
 * JSON object, and results go back to the caller only as Handler message codes. A file list runs
 * in order: sendTotalFileInfo sets the counts, then sendFile or succeedFile is called per file.
 * The first file of a list starts TransferInfoThread, which reports speed and progress once a
 * second. Most counters are static, so every instance and the progress thread share one list
 * state.
 */
package com.synolio.comm.CommManager.Sender;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synolio.comm.ServiceManager.listeners.FileStateHistoryListener;
import com.synolio.comm.ServiceManager.listeners.RequestListener;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class DataRequest{
    private final static String TAG          = "DataRequest";
    private String      address              = null;
    private int         port                 = 0;
    private Handler     handler              = null;
    /**
     * Files started in the current list; each transfer adds one, and sendTotalFileInfo resets it
     * to 0. It is static and is compared with the per-instance totalCnt to spot the last file.
     */
    private static int  cnt                  = 0;
    private int         totalCnt             = 0;
    /**
     * Bytes of the list counted toward totalProgress, including any skipped resume offset; cleared
     * after the last file.
     */
    private Long        readSize             = 0L;
    /**
     * When true, the next chunk reports history even if the percentage is unchanged; cleared after
     * that report.
     */
    private boolean     isResume             = false;
    /**
     * Bytes of the current file not yet written, updated per chunk; cancelling subtracts it from
     * totalSize.
     */
    private long        cancelSize           = 0L;

    /**
     * Byte size of the whole list, used as the denominator of totalProgress and for the
     * remaining-time estimate.
     */
    private static long    totalSize         = 0L;
    /**
     * Bytes already sent before a resume; only the remaining-time estimate uses it, as totalSize
     * minus totalOffset.
     */
    private static long    totalOffset       = 0L;
    /**
     * Bytes written since the progress thread last reset it; the thread derives speed from its
     * change per second.
     */
    private static long    sendedSize        = 0L;

    /**
     * Keeps the TransferInfoThread loop running; writes from the sending, cancel and progress
     * threads all end it.
     */
    private static boolean isSending         = false;

    /**
     * Megabytes (1024 times 1024 bytes) sent in the last one-second tick, never negative.
     */
    private static float speed               = 0;
    private static int   progressTime        = 0; // sec

    private static int   remainTime          = 0;
    private static int   totalProgress       = 0;
    private static int   fileProgress        = 0;
    /**
     * Static, so a listener passed to any instance is the one every instance and the progress
     * thread report to.
     */
    private static RequestListener listener  = null;
    private FileStateHistoryListener historyListener = null;
    private static String fileName           = null;


    /**
     * Consecutive retry count, shared by sendResponseFileInfo, sendCancelFile and
     * sendTotalFileInfo.
     */
    private int     retryCancel       = 0;
    /**
     * Socket most recently opened by sendFile or succeedFile; it stays set after that socket is
     * closed.
     */
    private Socket activeSocket       = null;

    /**
     * Returns null until a file transfer has connected.
     */
    public Socket getCurrentSocket(){
        return activeSocket;
    }


    /**
     * Leaves the static listener as it is, so a listener set by an earlier instance stays in use.
     */
    public DataRequest(String address, int port, Handler handler) {
        this.address = address;
        this.port = port;
        this.handler = handler;
    }

    /**
     * Assigning the listener through this still sets the static field, replacing it for all
     * instances.
     */
    public DataRequest(String address, int port, RequestListener listener, Handler handler) {
        this.address = address;
        this.port = port;
        this.listener = listener;
        this.handler = handler;
    }

    public void setResumePopup(boolean bResume){
        isResume = bResume;
    }

    /**
     * Probes the peer with a 200 ms connect timeout and writes "WifiOk". Success posts nothing;
     * any failure posts message 14.
     */
    public void searchingDevice(){
        Thread searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port), 200);

                    OutputStream ops = socket.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(ops);
                    dos.writeUTF("WifiOk");

                    ops.close();
                    dos.close();
                    socket.close();

                }catch (Exception e){
                    // All three branches post 14; they differ only in the log text.
                    if(e.getMessage().contains("ECONNREFUSED") == true){
                        handler.sendEmptyMessage(14);
                        Log.e(TAG, "searchingDevice Execption : " + address);
                    }else if(e.getMessage().contains("EHOSTUNREACH") == true){
                        Log.e(TAG, "no device : " + address);
                        handler.sendEmptyMessage(14);
                    }else{
                        Log.e(TAG, "no device : " + address);
                        handler.sendEmptyMessage(14);
                    }

                }
            }
        });

        if(searchThread != null){
            searchThread.start();
        }
    }

    /**
     * Sends a JSON object with Information set to Connection and the given name, over a 15-second
     * connect. Success posts 11 after 100 ms. Only a refused connection posts 15; other failures
     * are just logged.
     */
    public void requestConnect(String name){
        final String innerName = name;
        Thread connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port), 15000);

                    OutputStream ops = socket.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(ops);

                    JSONObject names = new JSONObject();
                    names.put("Information", "Connection");
                    names.put("name", innerName);

                    dos.writeUTF(names.toString());

                    ops.close();
                    dos.close();
                    socket.close();
                    handler.sendEmptyMessageDelayed(11,100);
                }catch (Exception e){
                    Log.d(TAG, "requestConnect Execption : " + e);
                    String temp = e.toString();
                    if(temp.contains("ECONNREFUSED") == true){
                        handler.sendEmptyMessage(15);
                    }
                    e.printStackTrace();
                }
            }
        });

        if(connectThread != null){
            connectThread.start();
        }
    }

    /**
     * Sends Information Ok plus the device name. It posts no Handler message on success or
     * failure.
     */
    public void sendOkWifi(String name){
        final String innerName = name;
        Thread searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port), 15000);

                    OutputStream ops = socket.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(ops);

                    JSONObject names = new JSONObject();
                    names.put("Information", "Ok");
                    names.put("device", innerName);

                    dos.writeUTF(names.toString());
                    Log.d(TAG, "sendOkWifi address = " + address);

                    ops.close();
                    dos.close();
                    socket.close();

                }catch (Exception e){
                    Log.d(TAG, "searchingDevice Execption : " + e);
                    e.printStackTrace();
                }
            }
        });

        if(searchThread != null){
            searchThread.start();
        }
    }

    /**
     * The given name becomes the value of the Information key. Success posts 11 after 100 ms. A
     * refused connect or a timeout posts 10; any other failure is only logged.
     */
    public void sendWifiInfo(String name){
        final String strname = name;
        Thread searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port), 15000);

                    OutputStream ops = socket.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(ops);

                    JSONObject names = new JSONObject();
                    names.put("Information", strname);
                    dos.writeUTF(names.toString());

                    ops.close();
                    dos.close();
                    socket.close();
                    handler.sendEmptyMessageDelayed(11,100);
                }catch (ConnectException cone){
                    Log.d(TAG, "sendWifiInfo msg : " + cone.getMessage());
                    handler.sendEmptyMessage(10);
                }catch (SocketTimeoutException e) {
                    Log.d(TAG, "sendWifiInfo msg : " + e.getMessage());
                    handler.sendEmptyMessage(10);
                }catch (Exception e){
                    Log.d(TAG, "sendWifiInfo Execption : " + e);
                    e.printStackTrace();
                }
            }
        });

        if(searchThread != null){
            searchThread.start();
        }
    }

    /**
     * Writes fileinfo as given, with a 5-second connect. Each timeout adds one to retryCancel. The
     * first three timeouts post 19 and keep the count; the fourth posts 10. For example, counts 1,
     * 2 and 3 post 19, and count 4 posts 10 and then resets to 0.
     */
    public void sendResponseFileInfo(final String fileinfo){
        Thread sendCancelAction = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port), 5000);

                    OutputStream ops = socket.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(ops);

                    dos.writeUTF(fileinfo);

                    ops.close();
                    dos.close();
                    socket.close();

                }catch (SocketTimeoutException ste){
                    Log.d(TAG, "sendResponseFileInfo Execption : " + ste);
                    retryCancel++;
                    if(retryCancel > 3){
                        handler.sendEmptyMessage(10);
                    }else{
                        // Keep the retry count while a retry is pending
                        handler.sendEmptyMessage(19);
                        return;
                    }
                }catch (Exception e){
                    Log.d(TAG, "sendResponseFileInfo Execption : " + e);
                    e.printStackTrace();
                }
                // Reached after a success, a non-timeout failure or the fourth timeout, so the
                // next cycle starts from zero.
                retryCancel = 0;
            }
        });

        if(sendCancelAction != null){
            sendCancelAction.start();
        }
    }

    /**
     * With bAll true it sends "CancelAll". Otherwise svr 1 sends "Cancel" only while part of a
     * file is unsent and shrinks totalSize; any other svr just sends "Cancel".
     */
    public void sendCancelFile(int iSvr, boolean bAll){
        final int svr = iSvr;
        final boolean isEntire = bAll;
        Thread sendCancelAction = new Thread(new Runnable() {
            @Override
            public void run() {
                if(isEntire == true){
                    try {
                        Socket socket = new Socket();
                        socket.connect(new InetSocketAddress(address, port), 5000);

                        OutputStream ops = socket.getOutputStream();
                        DataOutputStream dos = new DataOutputStream(ops);

                        dos.writeUTF("CancelAll");

                        ops.close();
                        dos.close();
                        socket.close();

                    }catch (Exception e){
                        Log.d(TAG, "sendCancelAllFile Execption : " + e);
                        // A refused connect stops the progress loop and posts 16 after 500 ms for
                        // up to three retries. On the fourth it falls through to the reset below.
                        if(e.toString().contains("ECONNREFUSED") == true){
                            isSending = false;
                            retryCancel++;
                            if(retryCancel <= 3){
                                handler.sendEmptyMessageDelayed(16,500);
                                return;
                            }
                        }
                        e.printStackTrace();
                    }
                    // Reached on success, on the fourth refusal or on any other error. It resets
                    // the count, stops the progress loop and posts 4 after 100 ms.
                    retryCancel = 0;
                    isSending = false;
                    handler.sendEmptyMessageDelayed(4,100);
                }else{
                    if(svr == 1){
                        // cancelSize is zeroed below, so a second cancel of the same file does
                        // nothing until another chunk is sent.
                        if(cancelSize > 0){
                            // Only cancelling the last file of the list stops the progress loop;
                            // earlier files leave it reporting.
                            if(totalCnt == cnt){
                                isSending = false;
                            }
                            try {
                                Socket socket = new Socket();
                                socket.connect(new InetSocketAddress(address, port), 5000);

                                OutputStream ops = socket.getOutputStream();
                                DataOutputStream dos = new DataOutputStream(ops);

                                dos.writeUTF("Cancel");

                                ops.close();
                                dos.close();
                                socket.close();

                            }catch (Exception e){
                                Log.d(TAG, "Host sendCancelFile Execption : " + e);
                                e.printStackTrace();
                            }

                            // Removing the unsent bytes lets totalProgress still reach 100. For
                            // example, two 5 MB files give totalSize 10 MB. Cancel the second
                            // after 1 MB, so cancelSize is 4 MB: totalSize becomes 6 MB, and
                            // readSize of 6 MB gives 100.
                            totalSize = totalSize - cancelSize;
                            cancelSize = 0;
                            // The cancel result goes out as message 0 with obj "cancel", after 100
                            // ms, whether or not the write succeeded.
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = "cancel";
                            handler.sendMessageDelayed(msg, 100);
                        }
                    }else{
                        try {
                            Socket socket = new Socket();
                            socket.connect(new InetSocketAddress(address, port), 5000);

                            OutputStream ops = socket.getOutputStream();
                            DataOutputStream dos = new DataOutputStream(ops);

                            dos.writeUTF("Cancel");

                            ops.close();
                            dos.close();
                            socket.close();

                        }catch (Exception e){
                            Log.d(TAG, "Client sendCancelFile Execption : " + e);
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        if(sendCancelAction != null){
            sendCancelAction.start();
        }
    }

    /**
     * Writes "End", then posts 3 after 500 ms even if the connect or write failed.
     */
    public void sendEndFile(){
        Thread endAction = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port), 5000);

                    OutputStream ops = socket.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(ops);

                    dos.writeUTF("End");

                    ops.close();
                    dos.close();
                    socket.close();

                }catch (Exception e){
                    Log.d(TAG, "sendCancelFile Execption : " + e);
                    e.printStackTrace();
                }

                handler.sendEmptyMessageDelayed(3,500);
            }
        });

        if(endAction != null){
            endAction.start();
        }
    }

    /**
     * The counts are parsed on the caller's thread, before the send thread starts. cnt and the
     * bytes sent are reset here so the next list starts the progress thread and its total again,
     * even after a list that was cancelled or failed. On malformed JSON the previous totals and
     * cnt remain.
     */
    public void sendTotalFileInfo(final String info){
        try {
            JSONObject jsonObj = new JSONObject(info);
            totalCnt = jsonObj.getInt("totalCnt");
            totalSize = jsonObj.getLong("totalSize");
            cnt = 0;
            readSize = 0L;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Thread filelistInfo = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "sendTotalFileInfo info = " + info);
                    try {
                        // The thread waits one second before connecting; the counts parsed above
                        // are already in place during the wait.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port), 5000);

                    OutputStream ops = socket.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(ops);

                    dos.writeUTF(info);

                    // onStart fires only after the write succeeded, using the counts parsed on the
                    // caller's thread.
                    if(listener != null){
                        listener.onStart(totalCnt, totalSize);
                    }

                    ops.close();
                    dos.close();
                    socket.close();

                }catch (SocketTimeoutException e) {
                    Log.e(TAG, "sendTotalFileInfo Execption : " + e.toString());
                    retryCancel++;
                    if(retryCancel > 3){
                        handler.sendEmptyMessage(10);
                    }else{
                        // Keep the retry count while a retry is pending
                        handler.sendEmptyMessage(19);
                        return;
                    }
                }catch (Exception e) {
                    Log.e(TAG, "sendTotalFileInfo Execption : " + e.toString());
                    // Only a connection reset posts 10; other failures are logged and fall through
                    // to reset the count.
                    if(e.toString().contains("ECONNRESET") == true){
                        handler.sendEmptyMessage(10);
                    }
                }
                retryCancel = 0;
            }
        });

        if(filelistInfo != null){
            filelistInfo.start();
        }
    }

    /**
     * Streams one whole file. A JSON header (Information Create, name, size, directory) comes
     * first, then the raw bytes on the same socket. On a full send it closes everything, then
     * clears list state on the last file or posts 0 after 500 ms. On a partial send it closes only
     * the file stream and the socket.
     */
    public void sendFile(final File file, final String name, final String directory) {
        Thread fileTransferAction = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "SendFile : " + file);

                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port), 15000);
                    activeSocket = socket;

                    OutputStream ops = socket.getOutputStream();
                    InputStream ips = new FileInputStream(file);
                    DataOutputStream dos = new DataOutputStream(ops);

                    // name must not be null, since isEmpty is called on it. An empty name shows
                    // the file's own name to the progress thread, but the header below still sends
                    // the empty name.
                    fileName = name.isEmpty() ? file.getName() : name;

                    // Request 1. Information
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("Information", "Create");
                    jsonObj.put("name", name);
                    jsonObj.put("size", file.length());
                    // A null directory is sent as the fixed value ".None.".
                    if(directory != null){
                        jsonObj.put("directory", directory);
                    }else{
                        jsonObj.put("directory", ".None.");
                    }

                    dos.writeUTF(jsonObj.toString());

                    // Request 2. File
                    if (transferFile(ips, dos, file.length()) == true) {
                        ips.close();
                        ops.close();
                        dos.close();
                        socket.close();
                        Log.d(TAG, "sendFile totalCnt = " + totalCnt + "cnt = " + cnt);
                        // On the last file it clears readSize, totalCnt and totalOffset. cnt stays
                        // until the next sendTotalFileInfo. Otherwise it posts 0 after 500 ms.
                        if(totalCnt == cnt){
                            readSize = 0L;
                            totalCnt = 0;
                            totalOffset = 0L;
                        }else{
                            handler.sendEmptyMessageDelayed(0, 500);
                        }
                    } else {
                        ips.close();
                        socket.close();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "sendFile Execption : " + e);
                    e.printStackTrace();
                }
            }
        });

        if(fileTransferAction != null){
            fileTransferAction.start();
        }
    }

    /**
     * Resumes a file from offset, sending an Information Succeed header with the name after its
     * fallback, the directory and the remaining byte count. It then streams from that position.
     * The end-of-file handling matches sendFile.
     */
    public void succeedFile(final File file, final String name, final String directory, final long offset) {
        Thread fileTransferAction = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "succeedFile : " + file);

                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port), 15000);
                    activeSocket = socket;

                    OutputStream ops = socket.getOutputStream();
                    DataOutputStream dos = new DataOutputStream(ops);

                    fileName = name.isEmpty() ? file.getName() : name;

                    // For a 10000-byte file with offset 4000, remain is 6000 and reading starts at
                    // byte 4000. An offset past the end makes remain negative.
                    long remain = file.length() - offset;
                    RandomAccessFile randomAccess = new RandomAccessFile(file.getAbsolutePath(), "r");
                    randomAccess.seek(offset);

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("Information", "Succeed");
                    jsonObj.put("name", fileName);
                    if(directory != null){
                        jsonObj.put("directory", directory);
                    }else{
                        jsonObj.put("directory", ".None.");
                    }
                    jsonObj.put("remain", remain);
                    dos.writeUTF(jsonObj.toString());

                    // Request 2. File
                    if(transferSucceedFile(randomAccess, dos, file.length(), offset) == true) {
                        randomAccess.close();
                        ops.close();
                        dos.close();
                        socket.close();
                        Log.d(TAG, "succeedFile totalCnt = " + totalCnt + "cnt = " + cnt);
                        if(totalCnt == cnt){
                            readSize = 0L;
                            totalCnt = 0;
                            totalOffset = 0L;
                        }else{
                            handler.sendEmptyMessageDelayed(0, 500);
                        }
                    } else {
                        randomAccess.close();
                        socket.close();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "succeedFile Execption : " + e);
                    e.printStackTrace();
                }
            }
        });

        if(fileTransferAction != null){
            fileTransferAction.start();
        }
    }

    /**
     * Copies input to output in 1024-byte chunks, updating per-file, list and session byte
     * counters on each chunk. It returns true only when at least filesize bytes were read before
     * end of stream. The first file of a list sets isSending and starts the progress thread.
     */
    private boolean transferFile(InputStream input, OutputStream output, long filesize) {
        byte[] buff = new byte[1024];
        int read = 0;
        int recvByte = -1;
        Long progressSize = 0L;
        try{
            cnt++;
            // cnt is 1 only for the first file after sendTotalFileInfo, so one progress thread
            // runs per list.
            if(cnt == 1) {
                isSending = true;
                TransferInfoThread traninfo = new TransferInfoThread();
                traninfo.start();
            }

            while ((read = input.read(buff)) != -1) {
                output.write(buff, 0, read);
                progressSize += read;
                readSize += read;
                sendedSize += read;
                cancelSize = filesize - progressSize;
                // Float percentages, truncated. A 2048-byte file after one chunk gives 1024 / 2048
                // * 100 = 50.
                fileProgress = (int) ((float)progressSize / (float)filesize * 100.0f);
                totalProgress = ((int) ((float)readSize / (float)totalSize * 100.0f));
                // Report history only when the file progress changes or after a resume
                if(isResume || recvByte != fileProgress){
                    recvByte = fileProgress;
                }else{
                    continue;
                }
                if(historyListener != null){
                    historyListener.onHistory(cnt, fileProgress);
                }
                isResume = false;
            }

            // Only the last file of the list ends the progress loop, after its next one-second
            // tick.
            if(totalCnt == cnt){
                isSending = false;
            }
            // Fewer bytes than the length read when the header was built count as a failed
            // transfer.
            if(progressSize < filesize){
                return false;
            }

        }catch (SocketTimeoutException e) {
            isSending = false;
            handler.sendEmptyMessage(10);
            return false;
        }catch (Exception e){
            Log.e(TAG, "transferFile exception : " + e.toString());
            // A reset or broken pipe stops the loop only on the last file. A timed-out connection
            // stops it and posts 10. Every exception returns false.
            if(e.toString().contains("ECONNRESET") == true || e.toString().contains("EPIPE") == true){
                if(totalCnt == cnt){
                    isSending = false;
                }
            }else if(e.toString().contains("ETIMEDOUT") == true){
                isSending = false;
                handler.sendEmptyMessage(10);
            }
            return false;
        }

        Log.d(TAG, "transferFile NORMAL COMPLETE (" + cnt + "/" + totalCnt + ")");
        return true;
    }


    /**
     * Same loop as transferFile, but for a resume from offset; the offset is counted as already
     * done in both the file and list percentages.
     */
    private boolean transferSucceedFile(RandomAccessFile randomAccess, OutputStream output, long filesize, long offset) {
        byte[] buff = new byte[1024];
        int read = 0;
        int recvByte = -1;
        long progressSize = (long)0;

        try{
            cnt++;
            if(cnt == 1) {
                isSending = true;
                TransferInfoThread traninfo = new TransferInfoThread();
                traninfo.start();
            }
            // Adding the skipped bytes keeps totalProgress aligned with totalSize, which covers
            // the whole file.
            readSize += offset;

            while ((read = randomAccess.read(buff)) != -1) {
                output.write(buff, 0, read);
                progressSize += read;
                readSize += read;
                sendedSize += read;
                cancelSize = filesize - (progressSize + offset);
                // For filesize 10000 and offset 4000, the first chunk gives 5024 / 10000 = 50
                // percent.
                fileProgress = (int)((float)(progressSize + offset) / (float)filesize * 100.0f);
                totalProgress = ((int) ((float)readSize / (float)totalSize * 100.0f));
                if(isResume || recvByte != fileProgress){
                    recvByte = fileProgress;
                }else{
                    continue;
                }
                if(historyListener != null){
                    historyListener.onHistory(cnt, fileProgress);
                }
                isResume = false;
            }

            if(totalCnt == cnt){
                isSending = false;
            }
            // Nothing was left to send, so report the file as complete
            if(offset == filesize){
                fileProgress = 100;
                totalProgress = ((int) ((float)readSize / (float)totalSize * 100.0f));
                if(historyListener != null){
                    historyListener.onHistory(cnt, fileProgress);
                }
                return true;
            }else if((progressSize+offset) < filesize){
                return false;
            }

        }catch (SocketTimeoutException e) {
            isSending = false;
            handler.sendEmptyMessage(10);
            return false;
        }catch (Exception e){
            Log.e(TAG, "transferSucceedFile exception : " + e.toString());
            if(e.toString().contains("ECONNRESET") == true || e.toString().contains("EPIPE") == true){
                if(totalCnt == cnt){
                    isSending = false;
                }
            }else if(e.toString().contains("ETIMEDOUT") == true){
                isSending = false;
                handler.sendEmptyMessage(10);
            }
            return false;
        }

        // Reached when progressSize plus offset is at least filesize.
        return true;
    }

    /**
     * Sets list totals directly, without resetting cnt or readSize. totalSize and totalOffset are
     * static, so the change holds for every instance and the progress thread.
     */
    public void setFileListInfo(int cntlist , long totalSize, long offset){
        this.totalCnt = cntlist;
        this.totalSize = totalSize;
        this.totalOffset = offset;
        Log.d(TAG, "setFileListInfo size = " + this.totalSize + " offset = " + this.totalOffset);
    }
    /**
     * Both branches subtract cancelSize from totalSize; only true also stops the progress loop.
     * cancelSize is left unchanged here, so each call subtracts it again.
     */
    public void setCancelFile(boolean bfilesend){
        Log.d(TAG, "setCancelFile cancelSize = " + cancelSize);
        if(bfilesend == true){
            totalSize = totalSize - cancelSize;
            isSending = false;
        }else{
            totalSize = totalSize - cancelSize;
        }
    }
    public long getCancelSize(){
        return cancelSize;
    }

    /**
     * The progress loop ends after its current one-second sleep.
     */
    public void setStopThread(){
        isSending = false;
    }

    /**
     * Percent of the list, 0 to 100, as last computed per chunk; the progress thread resets it to
     * 0.
     */
    public long getProgress(){
        return (long)totalProgress;
    }

    public void setFileHistoryListener(FileStateHistoryListener lis){
        historyListener = lis;
    }

    /**
     * Static nested thread that reads and writes only the static counters. Every second it turns
     * the growth of sendedSize into a speed in megabytes. It averages that speed over ticks with
     * nonzero speed and estimates the remaining seconds. It reports all of this to the listener.
     * It stops when isSending is false or totalProgress reaches 100, then clears the shared
     * totals.
     */
    private static class TransferInfoThread extends Thread {
        /**
         * Running average of per-tick speeds, counting only ticks with speed above zero.
         */
        float aveSpeed = 0.0f;
        float sumSpeed = 0.0f;
        int aveTime = 0;
        /**
         * sendedSize at the previous tick; the difference is the bytes sent in the last second.
         */
        long preSize = 0;

        @Override
        public void run() {
            preSize = 0;
            aveSpeed = 0.0f;
            sumSpeed = 0.0f;
            aveTime = 0;

            // Clears any leftover percentage before the first report.
            totalProgress = 0;
            // Reports speed and remaining time once a second while sending
            while(isSending) {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    isSending = false;
                }
                progressTime++;
                speed = (float)(sendedSize - preSize);
                speed = (speed/1024.0f/1024.0f);
                speed = speed < 0.0f ? 0f:speed;
                if(speed > 0) {
                    aveTime++;
                    sumSpeed += speed;
                    aveSpeed = sumSpeed / aveTime;
                }
                // Whole megabytes left divided by average speed gives the total estimated seconds;
                // elapsed seconds are then subtracted. For example, 100 MB with aveSpeed 5 gives
                // 20 seconds, so after 8 ticks remainTime is 12.
                remainTime = aveSpeed == 0?0:(int)((int)((totalSize - totalOffset)/1024L/1024L)/aveSpeed) - progressTime;
                remainTime = remainTime < 0 ? 0:remainTime;
                if(listener != null) {
                    listener.onProgress(cnt, totalProgress, fileName, fileProgress, aveSpeed, progressTime, remainTime, totalSize, sendedSize);
                }
                Log.d(TAG, "TransferInfoThread totalProgress = "+ totalProgress + " fileProgress = " + fileProgress);
                // Reaching 100 percent ends the loop even if a sender has not yet cleared
                // isSending.
                if(totalProgress == 100){
                    isSending = false;
                    totalProgress = 0;
                }
                preSize = sendedSize;
            }
            Log.d(TAG, "TransferInfoThread END");

            // Clears totalSize and sendedSize as well, so the next list needs sendTotalFileInfo or
            // setFileListInfo before its first file.
            totalProgress = 0;
            progressTime = 0;
            speed = 0.0f;
            remainTime = 0;
            sendedSize = 0;
            totalSize = 0;
        }
    }
}
