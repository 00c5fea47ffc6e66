/*
 * Wraps one Apache commons-net FTPClient behind a single, lazily created instance, and offers
 * login, folder listing into simple FtpFile records, binary download to a local file, and
 * disconnect. Every method works on the one client field, which login replaces with a fresh
 * connection, so login must come before listFiles or download, and logout closes whatever login
 * opened. Failures are printed and reported as a false result instead of being thrown.
 */
package com.belvanex.xyzapp.service;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpClient {
    private static FtpClient instance;
    private FTPClient client = new FTPClient();

    /**
     * Plain record for one listing entry: path is the listed folder joined to the name with a
     * slash, and type is 1 for a directory and 0 otherwise.
     */
    public class FtpFile {
        public String name;
        public long size;
        public String path;
        public int type;
    }

    private FtpClient() {

    }

    public static FtpClient getInstance() {
        if (instance == null) {
            instance = new FtpClient();
        }
        return instance;
    }

    public boolean login(String host, int port, String username, String password) {
        boolean isLogin = false;

        try {
            // Initial the ftp client
            client = new FTPClient();
            // Set before connect, because commons-net checks for server UTF-8 support while
            // connecting.
            client.setAutodetectUTF8(true);

            client.connect(host, port);

            isLogin = client.login(username, password);

            // This is the reply to the login command, so a rejected login (for example a 530
            // reply) disconnects here. On success, transfers are set to binary and data
            // connections to passive mode.
            int reply = client.getReplyCode();
            if (FTPReply.isPositiveCompletion(reply)) {
                client.setFileType(FTP.BINARY_FILE_TYPE);
                client.enterLocalPassiveMode();
            } else {
                client.disconnect();
                isLogin = false;
            }
        } catch (SocketException e) {
            // I/O failures are only printed, and the result is whatever isLogin held when the
            // exception was thrown.
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isLogin;
    }

    /**
     * filterType 1 adds directory entries and 0 adds the rest; other values add nothing. isListed
     * is true only when the server completed the listing, so an empty folder returns true and a
     * refused or broken listing, which commons-net hands back as an empty array, returns false.
     */
    public boolean listFiles(String rootPath, int filterType, List<FtpFile> dirList) {
        boolean isListed = false;

        try {
            FTPFile[] files = client.listFiles(rootPath);
            isListed = FTPReply.isPositiveCompletion(client.getReplyCode());
            for (FTPFile file : files) {
                boolean isDirectory = file.isDirectory();

                FtpFile dir = new FtpFile();
                dir.size = file.getSize();
                dir.name = file.getName();
                // Paths are built by plain concatenation, so listing rootPath "/" gives "//Trip"
                // for a folder named Trip, and listing "//Trip" gives "//Trip/a.jpg".
                dir.path = rootPath + "/" + file.getName();
                if (isDirectory) {
                    dir.type = 1;
                    if (filterType == 1) {
                        dirList.add(dir);
                    }
                } else {
                    dir.type = 0;
                    if (filterType == 0) {
                        dirList.add(dir);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isListed;
    }

    public boolean download(String source, File dest) {
        File parent = dest.getParentFile();
        // Only the immediate parent is created (mkdir, not mkdirs), so a deeper missing path makes
        // the FileOutputStream constructor throw, which is caught and returns false.
        if (!parent.exists()) {
            parent.mkdir();
        }

        OutputStream output = null;

        try {
            output = new BufferedOutputStream(new FileOutputStream(dest));
            client.setFileType(FTP.BINARY_FILE_TYPE);
            // retrieveFile returns true only for a completed transfer; the finally block closes
            // the stream on every path, so a failed transfer can leave a partial file on disk.
            return client.retrieveFile(source, output);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Closes the connection directly without first sending a logout command to the server.
     */
    public void logout() {
        try {
            if (client != null) {
                client.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
