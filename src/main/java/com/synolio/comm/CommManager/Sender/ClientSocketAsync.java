/*
 * Receives files over TCP and reports them through an Android Handler and listener callbacks.
 * socketOpen binds a listening ServerSocket on its own thread, and start then runs an accept loop
 * that reads one UTF header per connection. Plain commands ("wifiOk", "Cancel", "CancelAll") and
 * JSON headers keyed by "Information" become Handler messages or listener calls. "Create" and
 * "Succeed" headers are followed on the same stream by file bytes, which are written to a new file
 * or appended to a partial one under the receive directory. The receive loops write progress
 * counters to static fields, and ReceiverInfoThread reads them once per second; start needs
 * myServerSocket already bound.
 */
package com.synolio.comm.CommManager.Sender;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synolio.comm.ServiceManager.listeners.ClientFileShareListener;
import com.synolio.comm.ServiceManager.listeners.FileStateHistoryListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.json.JSONObject;

public class ClientSocketAsync {
    public static final boolean DEBUG = false;
    private static final String TAG = "ClientSocketAsync";

    private int port;
    private Thread myThread = null;
    private ServerSocket myServerSocket;
    private Socket activeSocket;
    /**
     * Static count of files handled in the current session, raised at the start of each receive;
     * the value 1 starts the reporter thread, and equality with totalCnt marks the last file.
     */
    private static int cnt = 0;
    /**
     * Number of files announced by fileInfo or setFileListInfo; reset to 0 once the last file
     * completes.
     */
    private int totalCnt = 0;

    /**
     * Bytes counted toward totalProgress, including bytes already on disk when a file is resumed.
     */
    private Long readSize = 0L;
    private File CurrentFile;
    /**
     * These static fields are shared by every instance and by ReceiverInfoThread.
     */
    private static String fileName;
    private static long totalSize = 0L;
    private static boolean isReceiving = false;
    private static float speed = 0;
    private static int progressTime = 0;
    private static int remainTime = 0;
    /**
     * Set only by setFileListInfo and subtracted from totalSize when estimating the remaining
     * time.
     */
    private static long totalOffset = 0L;
    /**
     * Bytes actually read from the network, without resume offsets; the reporter's per-second
     * difference of this value is the speed.
     */
    private static long receivedSize = 0L;
    private static int totalProgress = 0;
    private static int fileProgress = 0;

    private Handler handler;
    private ArrayList<File> files = new ArrayList<File>();
    private static ClientFileShareListener clientFileShareListener;
    private static String hostAddress;
    private FileStateHistoryListener historyListener;

    /**
     * When true, forces one history callback on the next chunk even if the percentage has not
     * changed.
     */
    private boolean isResume = false;
    /**
     * Bytes still expected for the current file; removed from totalSize when that file is
     * cancelled.
     */
    private long cancelSize = 0L;
    /**
     * Set by setCancelFile(true); while set, a closed socket during a transfer does not send the
     * "last" cancel message.
     */
    private boolean isEntire = false;

    // Reports speed and remaining time to the listener once per second while receiving.
    private static class ReceiverInfoThread extends Thread{

        /**
         * receivedSize at the previous tick.
         */
        long preSize = 0L;
        float aveSpeed = 0;
        float sumSpeed = 0;
        int aveTime = 0 ;
        @Override
        public void run() {
            totalProgress = 0;
            // Runs until a receive loop, a cancel, an interrupt or totalProgress reaching 100
            // clears isReceiving.
            while(isReceiving == true){
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    isReceiving = false;
                }
                progressTime += 1;

                // The tick is about one second, so this is MiB per second: 3,145,728 new bytes
                // gives 3.0. It turns negative when receivedSize was reset below preSize, so it is
                // clamped.
                speed = (float) (receivedSize - preSize)/1024/1024;
                if(speed < 0){
                    speed = 0;
                }

                // Only ticks that received data enter the average, so idle seconds do not pull
                // aveSpeed down.
                if(speed > 0){
                    aveTime++;
                    sumSpeed = sumSpeed + speed;
                    aveSpeed = sumSpeed / aveTime;
                }

                if(aveSpeed == 0){
                    remainTime = 0;
                } else {
                    // Whole MiB left are divided by the average speed, and the elapsed seconds are
                    // subtracted: 100 MiB at 2.0 after 10 s gives 50 - 10 = 40 s. The integer
                    // division truncates 1.5 MiB to 1.
                    remainTime = (int) (((int)((totalSize - totalOffset) / 1024 / 1024)) / aveSpeed) - progressTime;
                }

                if(remainTime < 0){
                    remainTime = 0;
                }
                if(clientFileShareListener != null){
                    clientFileShareListener.onProgress(cnt, totalProgress, fileName, fileProgress,aveSpeed,progressTime,remainTime,totalSize, receivedSize);
                }

                // The 100% state is reported once before the loop stops.
                if(totalProgress == 100){
                    isReceiving = false;
                    totalProgress = 0;
                }
                preSize = receivedSize;
                Log.d(TAG, "ReceiverInfoThread speed = " + speed +" progress = " + progressTime + " remain = " + remainTime);
            }

            // The shared counters are cleared for the next session, totalSize included, so
            // fileInfo or setFileListInfo must set it again.
            Log.d(TAG, "ReceiverInfoThread END");
            totalProgress = 0;
            progressTime = 0;
            speed = 0;
            remainTime = 0;

            receivedSize = 0;
            totalSize = 0;
        }
    }

    /**
     * Only stores the port and Handler; nothing is bound until socketOpen.
     */
    public ClientSocketAsync(int port, Handler handler) {
        this.port = port;
        this.handler = handler;
    }

    /**
     * Binding happens off the calling thread. Success is signalled with message 5 after 100 ms,
     * and failure with message 10.
     */
    public void socketOpen(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    myServerSocket = new ServerSocket();
                    // SO_REUSEADDR only takes effect if set before bind. It lets the port be bound
                    // again while old connections linger in TIME_WAIT.
                    myServerSocket.setReuseAddress(true);
                    myServerSocket.bind(new InetSocketAddress(port));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Without a bound socket no sender can come: the connection is reported lost.
                    socketClose();
                    handler.sendEmptyMessage(10);
                    return;
                }

                handler.sendEmptyMessageDelayed(5, 100);
            }
        });

        thread.start();
    }

    public Socket getCurrentSocket(){
        return activeSocket;
    }

    /**
     * Closing the server socket makes a blocked accept throw a "Socket closed" exception. The loop
     * in start ignores it and then ends, because the socket is closed.
     */
    public void socketClose(){
        if(myServerSocket != null){
            try {
                myServerSocket.close();
                // The field is cleared only after a successful close; if close throws, it keeps
                // the socket.
                myServerSocket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(myThread != null){
            try {
                if(myThread.isAlive()){
                    myThread.interrupt();
                }
            }catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

    public ServerSocket getServerSocket(){
        return myServerSocket;
    }

    /**
     * Makes the next chunk report history even if its percentage is unchanged.
     */
    public void setResumePopup(boolean resume) {
        isResume = resume;
    }

    /**
     * The listener is kept in a static field, so the last caller on any instance receives the
     * progress reports.
     */
    public void start(final ClientFileShareListener cfs, final String filePath){
        clientFileShareListener = cfs;

        myThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Each connection carries exactly one header. For file headers, the file bytes
                // follow on the same stream until the sender closes it.
                do {
                    try {
                        Socket socket = myServerSocket.accept();
                        if(socket == null || socket.isConnected() != true){
                            continue;
                        }

                        activeSocket = socket;

                        InputStream receiver = socket.getInputStream();
                        DataInputStream dis = new DataInputStream(receiver);
                        // readUTF expects a two-byte length prefix, as DataOutputStream.writeUTF
                        // writes it. It throws EOFException on a short stream and never returns
                        // null.
                        String input = dis.readUTF();
                        if(input == null){
                            continue;
                        }

                        hostAddress = socket.getInetAddress().getHostAddress();
                        Log.d(TAG, "hostAddress = " + hostAddress + "data = " + input);

                        if(input.equalsIgnoreCase("wifiOk")){
                            Message msg = new Message();
                            msg.what = 12;
                            msg.obj = hostAddress;
                            handler.sendMessage(msg);
                        } else if (input.equalsIgnoreCase("Cancel")){
                            receiver.close();
                            socket.close();

                            totalSize -= cancelSize;

                            if(CurrentFile != null && CurrentFile.exists()){
                                CurrentFile.delete();
                            }

                            Message msg = new Message();
                            msg.what = 9;
                            msg.arg1 = 1;
                            // When the cancelled file was the last one announced, the message
                            // carries "last" and the reporter stops.
                            if(totalCnt == cnt){
                                msg.obj = "last";
                                isReceiving = false;
                            }
                            handler.sendMessage(msg);

                        } else if(input.equalsIgnoreCase("CancelAll")){
                            isReceiving = false;
                            if(CurrentFile != null && CurrentFile.exists()){
                                CurrentFile.delete();
                            }

                            receiver.close();
                            socket.close();

                            Message msg = new Message();
                            msg.what = 9;
                            msg.arg1 = 2;
                            handler.sendMessageDelayed(msg, 100);
                        } else {
                            // Any other header must be JSON with an "Information" key; otherwise
                            // JSONException reaches the catch and cfs.onError.
                            JSONObject jobj = new JSONObject(input);

                            String information = jobj.getString("Information");

                            // Forwards the sender's device name together with its address as one
                            // JSON string.
                            if (information.equalsIgnoreCase("Ok")) {
                                String device = jobj.getString("device");
                                JSONObject jobj2 = new JSONObject();
                                jobj2.put("device", device);
                                jobj2.put("address", hostAddress);

                                Message msg = new Message();
                                msg.what = 13;
                                msg.obj = jobj2.toString();
                                handler.sendMessage(msg);
                            } else if(information.equalsIgnoreCase("fileInfo")) {
                                cnt = 0;
                                readSize = 0L;
                                totalCnt = jobj.getInt("totalCnt");
                                totalSize = jobj.getLong("totalSize");
                                cfs.onStart((jobj.toString()));
                            } else if(information.equalsIgnoreCase("Create")) {
                                fileName = jobj.getString("name");
                                String directory =  jobj.getString("directory");
                                long dataSize = jobj.getLong("size");

                                File file ;
                                // ".None." means the file goes directly in filePath.
                                if(directory.equalsIgnoreCase(".None.")) {
                                    file = new File(filePath + "/" + fileName);
                                } else {
                                    // The directory is checked before mkdirs, so no directory is
                                    // created outside the base. The file is checked again after it
                                    // is built, because the name can hold separators or "..".
                                    File path = requireInsideBase(filePath, new File(filePath, directory));
                                    if(!path.exists()){
                                        path.mkdirs();
                                        file = new File(path.getAbsolutePath(), fileName);
                                    } else {
                                        file = new File(filePath + "/" + directory +"/" + fileName);
                                    }
                                }
                                requireInsideBase(filePath, file);

                                // An existing file with the same name is replaced, not appended
                                // to.
                                if(file.exists()) {
                                    file.delete();
                                }

                                file.createNewFile();
                                CurrentFile = file;

                                OutputStream os = new FileOutputStream(file);
                                // Reads until the sender closes its side, so the header and file
                                // share one connection.
                                boolean result = receiveFile(cfs, receiver, os, dataSize);

                                if(result){
                                    files.add(file);
                                    // After the last announced file, the collected list goes to
                                    // the Handler with code 2 and the session counters are reset.
                                    if (totalCnt == cnt) {
                                        totalCnt = 0;
                                        readSize = 0L;
                                        Message msg = new Message();
                                        msg.what = 2;
                                        // The session's list goes out as a copy; the next session starts empty.
                                        msg.obj = new ArrayList<File>(files);
                                        files.clear();
                                        handler.sendMessage(msg);
                                    }

                                    receiver.close();
                                }
                                // A failed file closes its stream and connection too.
                                os.close();
                                socket.close();

                            } else if(information.equalsIgnoreCase("Succeed")) {
                                fileName = jobj.getString("name");
                                String directory =  jobj.getString("directory");
                                long dataSize = jobj.getLong("remain");

                                File file ;

                                if(directory.equalsIgnoreCase(".None.")) {
                                    file = new File(filePath + "/" + fileName);
                                } else {
                                    file = new File(filePath + "/" + directory + "/" + fileName);
                                }
                                // Unlike Create, this creates no directory; RandomAccessFile in
                                // "rw" mode creates the file if it is missing, but not its parent.
                                requireInsideBase(filePath, file);

                                CurrentFile = file;

                                long cureentSize = file.length();
                                dataSize = dataSize + cureentSize;

                                RandomAccessFile os = new RandomAccessFile(file.getAbsolutePath(), "rw");
                                // The offset equals the length read just above, so dataSize is
                                // remain plus offset.
                                long offset = os.length();
                                os.seek(offset);

                                boolean result = receiveSucceedFile(cfs, receiver, os, dataSize, offset);
                                if(result) {
                                    files.add(file);

                                    if (totalCnt == cnt) {
                                        totalCnt = 0;
                                        readSize = 0L;
                                        Message msg = new Message();
                                        msg.what = 2;
                                        // The session's list goes out as a copy; the next session starts empty.
                                        msg.obj = new ArrayList<File>(files);
                                        files.clear();
                                        handler.sendMessage(msg);
                                    }

                                    receiver.close();
                                }
                                // A failed file closes its stream and connection too.
                                os.close();
                                socket.close();

                            } else if(information.equalsIgnoreCase("Connection")) {
                                Message msg = new Message();
                                msg.what = 11;
                                msg.obj = jobj.get("name");
                                handler.sendMessage(msg);
                            } else {
                                if(information != null) {
                                    Message msg = new Message();
                                    msg.what = 11;
                                    msg.obj = information;
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // "Socket closed" comes from socketClose or a cancel and is not reported.
                        // Other failures stop the reporter and call onError, and the loop keeps
                        // accepting.
                        if(e == null || e.getMessage() == null || !e.getMessage().contains("Socket closed")) {
                            e.printStackTrace();
                            isReceiving = false;
                            cfs.onError();
                        }
                    }
                }while(myServerSocket != null && myServerSocket.isClosed() != true);
            }
        });
        if(myThread != null){
            myThread.start();
        }
    }

    public String getHostIp(){
        return hostAddress;
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first. The prefix ends
     * with a separator, so "/recv2" does not pass for base "/recv". An empty base means the
     * filesystem root. Returns the file so it can be used inline.
     */
    private static File requireInsideBase(String basePath, File file) throws IOException {
        File base = new File(basePath.isEmpty() ? File.separator : basePath).getCanonicalFile();
        String baseDir = base.getPath();
        String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
        String target = file.getCanonicalPath();
        if (!target.equals(baseDir) && !target.startsWith(prefix)) {
            throw new IOException("File path outside of receive directory: " + file.getPath());
        }
        return file;
    }

    /**
     * Copies 1 KB chunks until end of stream and returns true only if at least dataSize bytes
     * arrived. File progress is the integer percentage: 512 of 2048 bytes gives 25.
     */
    private boolean receiveFile(ClientFileShareListener cfs, InputStream in, OutputStream os, long dataSize) {
        byte[] buffer = new byte[1024];
        int bytesRead;
        Long size = 0L;
        int pre = -1;
        try {
            // The file is counted even if the transfer later fails, so a failed file still
            // advances cnt toward totalCnt.
            cnt++;
            if(cnt == 1){
                isReceiving = true;
                ReceiverInfoThread rtt = new ReceiverInfoThread();
                rtt.start();
            }

            while ((bytesRead = in.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
                size += bytesRead;
                readSize += bytesRead;
                receivedSize += bytesRead;

                cancelSize = dataSize - size;
                fileProgress = (int) ((size / (float) dataSize) * 100);
                totalProgress = (int) ((readSize / (float) totalSize) * 100);

                // History fires once for each whole-percent change, plus any forced resume report.
                if (isResume == true || pre != fileProgress) {
                    pre = fileProgress;
                    if(historyListener != null){
                        historyListener.onHistory(cnt,fileProgress);
                    }
                    isResume = false;
                }
            }

            // After the last file, the reporter exits on its next tick.
            if(totalCnt == cnt){
                isReceiving = false;
            }

            return size >= dataSize;
        } catch (Exception e) {
            Log.e(TAG,"receiveFile exception : " +e.toString());
            // A socket closed mid-transfer deletes the partial file. If that file was the last one
            // and setCancelFile(true) was not in effect, the same "last" message as the Cancel
            // command is sent.
            if(e.toString().contains("Socket closed")) {
                if(CurrentFile != null && CurrentFile.exists()){
                    CurrentFile.delete();
                }

                if( isEntire != true && totalCnt == cnt){
                    isReceiving = false;
                    Message msg = new Message();
                    msg.what = 9;
                    msg.arg1 = 1;
                    msg.obj = "last";
                    handler.sendMessage(msg);
                }
            } else {
                isReceiving = false;
                cfs.onError();
            }
        }
        return false;
    }

    /**
     * Same as receiveFile, but counts the bytes already on disk in the file and session progress.
     */
    private boolean receiveSucceedFile(ClientFileShareListener cfs, InputStream in, RandomAccessFile os, long dataSize, long offset) {

        byte[] buffer = new byte[1024];
        int bytesRead;
        Long size = 0L;
        int pre = -1;
        try {
            cnt++;
            if(cnt == 1){
                isReceiving = true;
                ReceiverInfoThread rtt = new ReceiverInfoThread();
                rtt.start();
            }

            // Resumed bytes count toward readSize but not receivedSize, so the speed reflects only
            // network data.
            readSize += offset;

            while ((bytesRead = in.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
                size += bytesRead;

                readSize += bytesRead;
                receivedSize += bytesRead;

                cancelSize = dataSize - (size + offset);

                fileProgress = (int) (((size + offset) / (float) dataSize) * 100);
                totalProgress = (int) ((readSize / (float) totalSize) * 100);

                if (isResume == true || pre != fileProgress) {
                    pre = fileProgress;
                    if(historyListener != null){
                        historyListener.onHistory(cnt,fileProgress);
                    }
                    isResume = false;
                }
            }

            if(totalCnt == cnt){
                isReceiving = false;
            }

            // An offset equal to dataSize means nothing remained. The file is reported at 100% and
            // accepted even if the stream carried no data.
            if(offset == dataSize){
                fileProgress = 100;
                totalProgress =  (int) ((readSize / (float) totalSize) * 100);
                if(historyListener != null){
                    historyListener.onHistory(cnt,fileProgress);
                }
                return true;
            } else {
                return (size + offset) >= dataSize;
            }
        } catch (Exception e) {
            if(e.toString().contains("Socket closed")) {
                if(CurrentFile != null && CurrentFile.exists()){
                    CurrentFile.delete();
                }

                if( isEntire != true && totalCnt == cnt){
                    isReceiving = false;
                    Message msg = new Message();
                    msg.what = 9;
                    msg.arg1 = 1;
                    msg.obj = "last";
                    handler.sendMessage(msg);
                }
            } else {
                isReceiving = false;
                cfs.onError();
            }
        }
        return false;
    }

    /**
     * Sets session totals instead of a fileInfo header. The offset is the amount already received,
     * which the remaining-time estimate leaves out.
     */
    public void setFileListInfo(int cnt , long size, long offset){
        totalCnt = cnt;
        totalSize = size;
        totalOffset = offset;

        Log.d(TAG, "setFileListInfo size = " + totalSize + " offset = " + totalOffset);
    }

    /**
     * True stops the reporter and suppresses "last" messages until reset. False removes the
     * current file's unreceived bytes from totalSize.
     */
    public void setCancelFile(boolean type){
        isEntire = type;

        if(isEntire == true){
            isReceiving = false;
        } else {
            totalSize -= cancelSize;
        }
    }

    /**
     * Returns the whole-number session percentage as a long.
     */
    public long getProgress(){
        return totalProgress;
    }

    public void setFileHistoryListener(FileStateHistoryListener historyListener) {
        this.historyListener = historyListener;
    }

}
