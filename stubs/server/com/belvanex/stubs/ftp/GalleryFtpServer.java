/*
 * Stand-in for the user's own FTP server that the Folder screen (SyncDataService over commons-net) mirrors
 * into XyzGallery: Apache FtpServer on 127.0.0.1:21 (the Folder screen always passes port 21 to FtpClient),
 * with the one user of stubs/data/ftp/users.properties and a fresh copy of the folder tree stubs/data/ftp/home
 * as its home, so a test may change the served files freely.
 */
package com.belvanex.stubs.ftp;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

public class GalleryFtpServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 21;

    /** Each directory listing is answered this much later, so that a sync stays busy for a while. */
    public volatile long listDelayMillis = 0;

    /** A command line such as "RETR //Toys/cube.stl" that is answered 450, as a busy server does. */
    public volatile String refusedCommand = null;

    private final String username;
    private final String password;
    private final Path dataDir;
    private final File home;
    private final UserManager users;
    private FtpServer server;

    /** Reads the user from dataDir/users.properties and copies dataDir/home to a fresh folder. */
    public GalleryFtpServer(Path dataDir) throws IOException, FtpException {
        this.dataDir = dataDir;
        Path userFile = dataDir.resolve("users.properties");
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(userFile)) {
            props.load(in);
        }
        PropertiesUserManagerFactory factory = new PropertiesUserManagerFactory();
        // Read from a URL, the user file is never written back.
        factory.setUrl(userFile.toUri().toURL());
        factory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        users = factory.createUserManager();
        username = users.getAllUserNames()[0];
        password = props.getProperty("ftpserver.user." + username + ".userpassword");

        home = Files.createTempDirectory("ftp-home").toFile();
        reset();
        BaseUser user = new BaseUser(users.getUserByName(username));
        user.setHomeDirectory(home.getAbsolutePath());
        users.save(user);
    }

    public static GalleryFtpServer startDefault() throws IOException, FtpException {
        GalleryFtpServer server = new GalleryFtpServer(Paths.get("stubs/data/ftp"));
        server.start();
        return server;
    }

    public void start() throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(HOST);
        listener.setPort(PORT);
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        Map<String, Ftplet> ftplets = new HashMap<>();
        ftplets.put("listDelay", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                long delay = listDelayMillis;
                if (delay > 0 && "LIST".equals(request.getCommand())) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                if ((request.getCommand() + " " + request.getArgument()).equals(refusedCommand)) {
                    session.write(new DefaultFtpReply(450, "File unavailable"));
                    return FtpletResult.SKIP;
                }
                return FtpletResult.DEFAULT;
            }
        });
        factory.setFtplets(ftplets);
        server = factory.createServer();
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }

    /** The served folder tree: top-level folders, each holding printable files. */
    public File home() {
        return home;
    }

    /** Puts the served tree back as the data file has it, for a test that changed it. */
    public void reset() throws IOException {
        try (Stream<Path> paths = Files.walk(home.toPath())) {
            paths.sorted(Collections.reverseOrder()).filter(p -> !p.equals(home.toPath())).forEach(p -> p.toFile().delete());
        }
        copyTree(dataDir.resolve("home"), home.toPath());
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
