package com.belnoro.playtube2;

import android.os.AsyncTask;
import android.os.Looper;

import com.belnoro.playback.PlaybackManager;
import com.belnoro.playback.StorageLocation;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Serves the current video file over HTTP to one local client, then stops itself and closes the
 * port.
 */
public class VideoServer implements Runnable {
    //Initial port number a client activity tries to connect on
    private static final int SERVER_PORT = 4000;

    /**
     * Caps the total bytes streamed, and is sent as the Content-Length when the length is
     * unknown. Integer.MAX_VALUE is 2,147,483,647.
     */
    private static final long FILE_SIZE = Integer.MAX_VALUE;
    //Flag that indicates if the server thread is running
    private volatile boolean running;
    private boolean firstRun = true;
    //Socket object for listening to client connections
    private ServerSocket serverSocket;
    //Connection thread
    private Thread serverThread;

    //Instance of the VideoServer singleton object
    private static VideoServer instance = null;
    //private constructor for singleton object VideoServer
    private VideoServer(){

    }

    /**
     * Creation is unsynchronized, so the first call should come from a single thread.
     */
    public static VideoServer getInstance(){
        if(instance==null){
            instance = new VideoServer();
        }
        return instance;
    }

    public void start(){

        //Initialize the server socket
        try {
            // Binding to the loopback address means only processes on this device can connect.
            byte[] bytes = { 127, 0, 0, 1 };
            InetAddress address = InetAddress.getByAddress(bytes);
            // A backlog of 0 leaves the queue length to the platform default.
            serverSocket = new ServerSocket(SERVER_PORT, 0, address);

            // accept() gives up every 40 seconds so the loop can recheck running.
            serverSocket.setSoTimeout(40000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        serverThread = new Thread(this);
        serverThread.start();

    }

    /**
     * Clearing running ends both the accept loop and the streaming loop. Closing the listening
     * socket ends a waiting accept() at once. join waits at most 5 seconds.
     */
    public void stop(){
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
        }
        if(serverThread != null){
            serverThread.interrupt();
            try {
                serverThread.join(5000); // wait 5 second
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void run() {
        boolean connected = false;
        Socket client = null;

        try{
            Looper.prepare();
            running = true;

            // Only the first client is accepted; each start() serves one connection.
            while (running && !connected) {
                try {
                    if (firstRun) {
                        firstRun = false;
                    }
                    client = serverSocket.accept();
                    if (client != null) {
                        connected = true;
                    } else {
                        break;
                    }

                } catch (SocketTimeoutException e) {
                    // client didn't show up
                }
            }
        }catch(Exception e){

            e.printStackTrace();
        }

        if(connected){
            try{
                StreamTask task = new StreamTask(client);
                if(task.prepareFilePath()) {
                    // Its own thread: the task runs as long as the file is served.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }

            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    private class StreamTask extends AsyncTask {

        Socket clientSocket;
        String filePath;

        public StreamTask(Socket clientSocket){
            this.clientSocket = clientSocket;
        }
        /**
         * Kept across passes; each reopen of the file skips this many bytes.
         */
        int bytesSent = 0;

        /**
         * Sends one 200 header, then the file as it grows. Each pass reopens the file, skips what
         * was already sent, and writes whatever is available.
         */
        protected Integer streamVideo(String... params){
            String header = "";

            // Send the HTTP header
            header += "HTTP/1.1 200 OK\r\n";
            header += "Content-Type: video/mp4\r\n";

            // The length in bytes of the stream being cached is sent as the Content-Length. If it
            // is zero or less (not known), the FILE_SIZE ceiling is used instead.
            long contentLength = PlaybackManager.getInstance().getStreamLength();
            if (contentLength <= 0){
                contentLength = FILE_SIZE;
            }
            header += "Content-Length: " + contentLength + "\r\n";
            header += "Connection: Keep-Alive\r\n";
            header += "\r\n";
            OutputStream outputStream = null;
            long bytesToSend = FILE_SIZE - bytesSent;
            byte[] dataBuffer = new byte[1024*64];

            try{
                outputStream = new BufferedOutputStream(clientSocket.getOutputStream(),1024*32);
            }catch(IOException e) {
                // without an output stream nothing gets written below
            }

            try {
                outputStream.write(header.getBytes());
                while(running && bytesToSend > 0 && !clientSocket.isClosed()) {

                    File videoFile = new File(filePath);
                    int sent = 0;
                    if(videoFile.exists()) {
                        FileInputStream inputStream = new FileInputStream(videoFile);
                        inputStream.skip(bytesSent);

                        int available = inputStream.available();

                        while (available > 0) {
                            // Prepare a block to send
                            int blockSize = Math.min(available, dataBuffer.length);

                            int actualSentBytesCount = inputStream.read(dataBuffer, 0, blockSize);

                            if (actualSentBytesCount == -1) {
                                break;
                            }
                            available -= actualSentBytesCount;
                            bytesToSend -= actualSentBytesCount;

                            try {

                                outputStream.write(dataBuffer, 0, actualSentBytesCount);
                                outputStream.flush();
                            }catch(Exception e){
                                // the client is gone: closing its socket ends the streaming loop
                                clientSocket.close();
                                break;
                            }

                            bytesSent += actualSentBytesCount;
                            sent += actualSentBytesCount;
                        }

                        inputStream.close();
                    }

                    // A pass that found nothing new waits one second, so a file still being
                    // written keeps streaming as it grows.
                    if(sent == 0 ){
                        Thread.sleep(1000);
                    }

                }

            } catch(SocketException e){
            } catch (Exception e) {
            }
            try {
                if(outputStream != null) {
                    outputStream.close();
                }
                clientSocket.close();
            } catch (Exception e) {
            }
            // After one client the server stops and releases the port. start() must be called
            // again for the next playback.
            stop();
            if(serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Exception e) {
                    // do nothing
                }
                serverSocket = null;
            }

            return 1;
        }

        public boolean prepareFilePath(){
            String path;

            if (StorageLocation.sdCardAvailable && StorageLocation.saveToSd){
                // The file is named by the current video id plus .mp4. With SD storage it sits in
                // the card's folder, as StorageLocation.getSavePath gives it; otherwise under PlayTube.
                path = StorageLocation.sdCardPath + PlaybackManager.getInstance().getCurrentVideo().id + ".mp4";
            } else {
                path = com.Environment2.AppStorage.getStoragePath() + "/PlayTube/" + PlaybackManager.getInstance().getCurrentVideo().id + ".mp4";
            }

            this.filePath = path;

            return true;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return this.streamVideo((String[]) params);
        }
    }
}
