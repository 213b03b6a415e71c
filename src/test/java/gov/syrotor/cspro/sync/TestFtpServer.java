/*
 * Starts an Apache FtpServer on a free port and leaves it running until stop is called. Tests
 * build file paths from home and the host string from uri(). Any security value other than none
 * turns on SSL with a keystore from makeKeystore. It is implicit only for the exact value implicit
 * and explicit for anything else.
 */
package gov.syrotor.cspro.sync;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * A real FTP server on 127.0.0.1 for the tests: user "user", password "secret", home a new
 * temporary folder. With a security of implicit or explicit it takes SSL/TLS with a key made
 * here for the run.
 */
public class TestFtpServer {

    public static final String USER = "user";
    public static final String PASSWORD = "secret";

    public final File home;
    public final int port;
    private final FtpServer m_server;

    public TestFtpServer(String security) throws Exception {
        home = Files.createTempDirectory("ftphome").toFile();
        // Binding to port 0 lets the system pick a free port. The socket is closed so the FTP
        // listener can bind that port itself.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();

        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        if (!security.equals("none")) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(makeKeystore());
            // This must match the store and key passwords that makeKeystore passes to keytool.
            ssl.setKeystorePassword("password");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            listener.setImplicitSsl(security.equals("implicit"));
        }

        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getPath());
        // WritePermission lets the user upload files and create folders, which Put and
        // CreateServerPath need.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);

        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        m_server = factory.createServer();
        m_server.start();
    }

    private static File makeKeystore() throws Exception {
        File keystore = new File(Files.createTempDirectory("ftpkey").toFile(), "server.jks");
        // Runs keytool from the running JDK to make a new RSA key pair for CN=localhost, valid for
        // two days, in a JKS file. inheritIO sends keytool's output to the test console.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-keystore", keystore.getPath(), "-storetype", "JKS", "-storepass", "password", "-keypass", "password")
                .inheritIO().start();
        // A nonzero exit means there is no usable keystore, so the constructor fails before any
        // server starts.
        if (keytool.waitFor() != 0)
            throw new IllegalStateException("keytool failed");
        return keystore;
    }

    public String uri() {
        // There is no trailing slash, so tests can append a folder such as /surveys to the host.
        return "ftp://127.0.0.1:" + port;
    }

    public void stop() {
        m_server.stop();
    }
}
