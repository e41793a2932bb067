/*
 * Starts real servers on loopback (FTP, SSH for scp and sftp, a Tomcat WebDAV servlet, an HTTP
 * endpoint for SOAP, and an ActiveMQ broker). It points UploadEngine, or an uploader from
 * UploaderFactory, at them through property sets. Each test builds a.txt and b.txt with files(),
 * uploads them, and then checks the server side, mostly a folder under the temporary directory,
 * for both files and their content. Failure cases check that upload returns false. The CIFS test
 * uses an outside share named by CIFS_TEST_DIR and is skipped without it.
 */
package com.lorvitec.scheduler.util.upload;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each engine uploads two files to a real server on loopback; the server must hold both. */
public class UploadEngineTest {

    /**
     * A fresh folder for each test, holding the local files and each server's root.
     */
    @TempDir
    Path dir;

    /** a.txt and b.txt, keyed by paths that the engine reduces to the bare names. */
    private HashMap<String, File> files() throws Exception {
        // Keys are out/a.txt and out/b.txt, and the servers are checked for the bare names.
        HashMap<String, File> files = new HashMap<>();
        for (String name : List.of("a.txt", "b.txt")) {
            Path p = Files.createDirectories(dir.resolve("local")).resolve(name);
            Files.writeString(p, "data of " + name);
            files.put("out/" + name, p.toFile());
        }
        return files;
    }

    private static Properties props(String prefix, String... kv) {
        Properties p = new Properties();
        // kv alternates names and values. An odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < kv.length; i += 2)
            p.setProperty(prefix + kv[i], kv[i + 1]);
        return p;
    }

    private boolean upload(String engine, String... kv) throws Exception {
        // Property names become uploader.<engine>.<name>, e.g. uploader.ftp.host.
        return new UploadEngine().upload(files(), props("uploader." + engine + ".", kv));
    }

    private static void assertReceived(Path folder) throws Exception {
        for (String name : List.of("a.txt", "b.txt"))
            assertEquals("data of " + name, Files.readString(folder.resolve(name)));
    }

    private Path mkdir(String name) throws Exception {
        return Files.createDirectories(dir.resolve(name));
    }

    @Test
    void fsReportsACopyThatFails() throws Exception {
        // /dev/full takes no data: writing to it fails as a full disk does
        assertFalse(new UploadEngine().upload(new HashMap<>(Map.of("full", files().get("out/a.txt"))),
                props("uploader.fs.", "remote.folder", "/dev")));
    }

    /** An FTP server on 127.0.0.1:21 (FTPUploader always connects to port 21) for u/p, writable or not. */
    private FtpServer ftp(boolean writable) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // The port is fixed by the uploader, so each test stops its FTP server in finally before
        // another can bind it.
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("u");
        user.setPassword("p");
        // The user's root is <dir>/ftp, so remote.folder up means <dir>/ftp/up, which each test
        // creates first.
        user.setHomeDirectory(dir.resolve("ftp").toString());
        // Without WritePermission the login still works, but every store is refused.
        user.setAuthorities(writable ? List.of(new WritePermission()) : List.of());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    @Test
    void ftpStoresTheFilesAndAWrongPasswordStoresNone() throws Exception {
        Path up = mkdir("ftp/up");
        FtpServer server = ftp(true);
        try {
            // Wrong password first: upload must return false and leave up empty before the good
            // login fills it.
            assertFalse(upload("ftp", "host", "127.0.0.1", "username", "u", "password", "wrong", "remote.folder", "up"));
            assertEquals(0, up.toFile().list().length);
            assertTrue(upload("ftp", "host", "127.0.0.1", "username", "u", "password", "p", "remote.folder", "up"));
            assertReceived(up);
        } finally {
            server.stop();
        }
    }

    @Test
    void ftpKeepsTheBytesOfABinaryFile() throws Exception {
        Path up = mkdir("ftp/up");
        // CR, NUL, LF and 0xff bytes would change in an ASCII-mode transfer, so byte equality
        // shows the file went as binary.
        byte[] data = { 'P', 'K', '\r', 0, '\n', (byte) 0xff, '\r' };
        Path bin = Files.write(dir.resolve("r.bin"), data);
        FtpServer server = ftp(true);
        try {
            assertTrue(new UploadEngine().upload(new HashMap<>(Map.of("r.bin", bin.toFile())), props("uploader.ftp.",
                    "host", "127.0.0.1", "username", "u", "password", "p", "remote.folder", "up")));
        } finally {
            server.stop();
        }
        assertArrayEquals(data, Files.readAllBytes(up.resolve("r.bin")));
    }

    @Test
    void ftpReportsAStoreTheServerRejects() throws Exception {
        mkdir("ftp/up");
        FtpServer server = ftp(false);
        try {
            // The login succeeds but the server refuses writes, and upload must report that.
            assertFalse(upload("ftp", "host", "127.0.0.1", "username", "u", "password", "p", "remote.folder", "up"));
        } finally {
            server.stop();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "scp", "sftp" })
    void sshCopiesTheFilesWithPasswordLoginAndReportsAMissingFolder(String engine) throws Exception {
        Path up = mkdir("ssh/up");
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(22); // SSHUploader always connects to port 22
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((u, p, s) -> "u".equals(u) && "p".equals(p));
        // The virtual root is <dir>/ssh, so remote.folder /up maps to <dir>/ssh/up.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(dir.resolve("ssh")));
        sshd.setCommandFactory(new ScpCommandFactory());
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        sshd.start();
        // with password login the uploader trusts only the host keys in ~/.ssh/known_hosts
        String home = System.getProperty("user.home");
        Path knownHosts = mkdir("home/.ssh").resolve("known_hosts");
        Files.writeString(knownHosts, "127.0.0.1 "
                + PublicKeyEntry.toString(sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
        // user.home is a JVM-wide property, so it is restored in finally.
        System.setProperty("user.home", dir.resolve("home").toString());
        try {
            assertTrue(upload(engine, "host", "127.0.0.1", "username", "u", "password", "p", "remote.folder", "/up",
                    "ssh.keys.dir", mkdir("keys").toString()));
            assertReceived(up);
            // /missing does not exist under the server root, so this upload must return false.
            assertFalse(upload(engine, "host", "127.0.0.1", "username", "u", "password", "p", "remote.folder", "/missing"));
        } finally {
            System.setProperty("user.home", home);
            sshd.stop(true);
        }
    }

    @Test
    void cifsWritesTheFilesToTheShareAndReportsAMissingFolder() throws Exception {
        String share = System.getenv("CIFS_TEST_DIR");
        assumeTrue(share != null, "CIFS_TEST_DIR unset: Samba of .ci/run is not running");
        // nanoTime gives a folder name unused by earlier runs on the share.
        Path target = Path.of(share, "upload-" + System.nanoTime());
        // The target folder does not exist yet, so the first upload must fail. Once it is created,
        // the same call must succeed and write into target.
        assertFalse(upload("cifs", "host", "127.0.0.1:4450", "username", "root", "password", "secret",
                "remote.folder", "share/" + target.getFileName()));
        Files.createDirectories(target);
        assertTrue(upload("cifs", "host", "127.0.0.1:4450", "username", "root", "password", "secret",
                "remote.folder", "share/" + target.getFileName()));
        assertReceived(target);
    }

    @Test
    void webdavPutsTheFilesAndReportsARefusedPut() throws Exception {
        Path up = mkdir("dav/up");
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(mkdir("tomcat").toString());
        // Port 0 picks a free port, read back below through getLocalPort.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context ctx = tomcat.addContext("", dir.resolve("dav").toString());
        Wrapper dav = Tomcat.addServlet(ctx, "dav", new WebdavServlet());
        dav.addInitParameter("readonly", "false");
        dav.addInitParameter("listings", "true"); // Tomcat answers PROPFIND only with listings on
        ctx.addServletMappingDecoded("/*", "dav");
        tomcat.start();
        try {
            assertTrue(upload("webdav", "host", "127.0.0.1", "port", "" + tomcat.getConnector().getLocalPort(),
                    "username", "u", "password", "p", "remote.folder", "up"));
            assertReceived(up);
            // A folder at dav/taken/a.txt stands where the file a.txt should go.
            mkdir("dav/taken/a.txt"); // a folder where a.txt should go: the server refuses that PUT
            assertFalse(upload("webdav", "host", "127.0.0.1", "port", "" + tomcat.getConnector().getLocalPort(),
                    "username", "u", "password", "p", "remote.folder", "taken"));
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }

    @Test
    void soapPostsTheStubWithTheMacrosFilledAndReportsAFault() throws Exception {
        StringBuilder body = new StringBuilder();
        String[] action = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records the SOAPAction header and the body as ISO-8859-1 text, then answers 200 with no
        // body.
        server.createContext("/ws", ex -> {
            action[0] = ex.getRequestHeaders().getFirst("SOAPAction");
            body.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.createContext("/fault", ex -> {
            // Answers 500 with no body, for which upload must return false.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.start();
        try {
            assertFalse(upload("soap", "host", "http://127.0.0.1:" + server.getAddress().getPort() + "/fault",
                    "address", "urn:store", "xml.stub", "<r/>"));
            // ${FILE_NAME_}n and ${FILE_DATA_}n must be replaced by the n-th file's name and its
            // Base64 content. The check below finds both files in either order.
            assertTrue(upload("soap", "host", "http://127.0.0.1:" + server.getAddress().getPort() + "/ws",
                    "address", "urn:store", "xml.stub",
                    "<r><f n=\"${FILE_NAME_}1\">${FILE_DATA_}1</f><f n=\"${FILE_NAME_}2\">${FILE_DATA_}2</f></r>"));
        } finally {
            server.stop(0);
        }
        assertEquals("urn:store", action[0]);
        for (String name : List.of("a.txt", "b.txt"))
            assertTrue(body.indexOf("<f n=\"" + name + "\">"
                    + Base64.getEncoder().encodeToString(("data of " + name).getBytes()) + "</f>") >= 0, body::toString);
    }

    @Test
    void jmsSendsOneMessagePerFile() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("uploadtest");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setDataDirectoryFile(mkdir("broker").toFile());
        // Port 0: the bound port is read back through getConnectUri for the uploader.
        TransportConnector tcp = broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        try {
            HashMap<String, File> files = new HashMap<>();
            // Re-keyed by bare file names for the uploader called directly, unlike the path keys
            // of files().
            files().forEach((k, f) -> files.put(f.getName(), f));
            // Properties without a prefix, since the factory's uploader takes them as they are.
            // jms.send.data true puts the file bytes in the message body.
            UploaderFactory.getUploader("JMS", props("", "host", "127.0.0.1", "port", "" + tcp.getConnectUri().getPort(),
                    "remote.folder", "uploads", "jms.send.data", "true")).upload(files);
            // create=false makes the connection fail rather than start a second embedded broker.
            Connection c = new ActiveMQConnectionFactory("vm://uploadtest?create=false").createConnection();
            c.start();
            Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageConsumer consumer = session.createConsumer(session.createQueue("uploads"));
            HashMap<String, String> got = new HashMap<>();
            // Reads until no message arrives within 2 s. Each message is expected as a
            // BytesMessage carrying its file name in the FILE_NAME property.
            for (BytesMessage m; (m = (BytesMessage) consumer.receive(2000)) != null;) {
                byte[] data = new byte[(int) m.getBodyLength()];
                m.readBytes(data);
                got.put(m.getStringProperty(JMSUploader.FILE_NAME), new String(data));
            }
            c.close();
            assertEquals(Map.of("a.txt", "data of a.txt", "b.txt", "data of b.txt"), got);
        } finally {
            broker.stop();
        }
    }
}
