/*
 * Starts loopback test servers and wraps each one with its served root directory, its port, a
 * close action and a session-drop action. FTP, FTPS and SFTP run in this JVM on port 0, and the
 * real port is read back after start. SMB runs an external smbd, configured from a generated
 * smb.conf, on a port picked beforehand. Every server accepts the single user USER with PASSWORD.
 * Callers must call close to stop the server and any processes it spawned; dropSessions ends open
 * sessions the way an idle timeout would.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/** Test servers on loopback: FTP and FTPS (Apache FtpServer), SFTP (Apache SSHD), SMB (smbd). */
final class NetServers {
  /**
   * The only login every server accepts; PASSWORD also protects the FTPS keystore.
   */
  static final String USER = "root", PASSWORD = "secret";

  /**
   * Local folder that the server shows to clients.
   */
  final File root;
  final int port;
  /**
   * Stops the server; set per type by the factory methods.
   */
  private final AutoCloseable stop;
  /** Ends the server's side of every open session, as a server does with idle ones. */
  private Runnable drop;

  private NetServers(File root, int port, AutoCloseable stop) {
    this.root = root;
    this.port = port;
    this.stop = stop;
  }

  void close() throws Exception {
    stop.close();
  }

  static File tempDir(String name) throws IOException {
    return Files.createTempDirectory(name).toFile();
  }

  static int freePort() throws IOException {
    // Binds port 0 so the system picks a port, then closes the socket and returns that port.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  static NetServers ftp(boolean tls) throws Exception {
    File root = tempDir("ftp");
    FtpServerFactory sf = new FtpServerFactory();
    ListenerFactory lf = new ListenerFactory();
    lf.setServerAddress("127.0.0.1");
    lf.setPort(0);
    if (tls) {
      File ks = new File(tempDir("ks"), "ks.p12");
      run("keytool", "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass",
          PASSWORD, "-keypass", PASSWORD, "-alias", "ftp", "-keyalg", "RSA", "-dname", "CN=localhost");
      SslConfigurationFactory ssl = new SslConfigurationFactory();
      ssl.setKeystoreFile(ks);
      ssl.setKeystoreType("PKCS12");
      ssl.setKeystorePassword(PASSWORD);
      lf.setSslConfiguration(ssl.createSslConfiguration());
    }
    sf.addListener("default", lf.createListener());
    BaseUser user = new BaseUser();
    user.setName(USER);
    user.setPassword(PASSWORD);
    user.setHomeDirectory(root.getPath());
    // WritePermission lets the user upload, rename and delete under root.
    user.setAuthorities(Collections.singletonList(new WritePermission()));
    PropertiesUserManagerFactory uf = new PropertiesUserManagerFactory();
    File users = new File(tempDir("users"), "users.properties");
    // The users file starts empty, so the user saved next is the only account.
    users.createNewFile();
    uf.setFile(users);
    sf.setUserManager(uf.createUserManager());
    sf.getUserManager().save(user);
    FtpServer server = sf.createServer();
    server.start();
    // The real port is known only once the listener has bound, so it is read from the "default"
    // listener after start.
    NetServers s = new NetServers(root, ((DefaultFtpServer) server).getListener("default").getPort(),
        server::stop);
    // FTP answers each open session with 421.
    s.drop = () -> {
      // awaitUninterruptibly blocks until each reply is written, so every open session has
      // received 421 when drop returns.
      for (FtpIoSession f : ((DefaultFtpServer) server).getListener("default").getActiveSessions()) {
        f.write(new DefaultFtpReply(421, "Timeout.")).awaitUninterruptibly();
      }
    };
    return s;
  }

  /** Drops the open sessions a while before the next request, as after an idle time. */
  void dropSessions() throws InterruptedException {
    drop.run();
    Thread.sleep(500);
  }

  static NetServers sftp() throws Exception {
    File root = tempDir("sftp");
    SshServer sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    sshd.setPort(0);
    // Generates the host key into a file in a new temp folder.
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tempDir("key").toPath().resolve("host")));
    sshd.setPasswordAuthenticator((u, p, s) -> USER.equals(u) && PASSWORD.equals(p));
    sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    // Every session's file system is rooted at root, so the remote "/" is that folder.
    sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
    sshd.start();
    NetServers s = new NetServers(root, sshd.getPort(), sshd::stop);
    // close(true) closes each session at once rather than gracefully.
    s.drop = () -> sshd.getActiveSessions().forEach(session -> session.close(true).awaitUninterruptibly());
    return s;
  }

  /** smbd with a generated configuration (SMB1 allowed for jcifs), share "share" over root. */
  static NetServers smb() throws Exception {
    File dir = tempDir("smb");
    File root = new File(dir, "share");
    // smbd takes a fixed port from its configuration, so a free one is chosen before writing it.
    int port = freePort();
    StringBuilder conf = new StringBuilder("[global]\nserver role = standalone server\n"
        + "server min protocol = NT1\nntlm auth = yes\nsmb ports = " + port + "\n"
        + "interfaces = 127.0.0.1\nbind interfaces only = yes\nload printers = no\n"
        + "disable spoolss = yes\nprintcap name = /dev/null\nmap to guest = never\n"
        + "passdb backend = tdbsam:" + dir + "/passdb.tdb\nlog file = " + dir + "/log\n");
    // Puts each folder smbd needs under dir, with spaces replaced by underscores; "private dir"
    // becomes dir/private_dir.
    for (String d : new String[] {"private dir", "lock directory", "state directory",
        "cache directory", "pid directory"}) {
      File f = new File(dir, d.replace(' ', '_'));
      f.mkdirs();
      conf.append(d).append(" = ").append(f).append('\n');
    }
    conf.append("[share]\npath = ").append(root).append("\nread only = no\n");
    root.mkdirs();
    File confFile = new File(dir, "smb.conf");
    Files.write(confFile.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
    // With -a -s, smbpasswd adds USER and reads the new password twice from standard input;
    // closing it ends the input.
    Process p = new ProcessBuilder("smbpasswd", "-c", confFile.getPath(), "-a", "-s", USER).start();
    p.getOutputStream().write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
    p.getOutputStream().close();
    if (p.waitFor() != 0) {
      throw new IOException("smbpasswd failed");
    }
    Process smbd = new ProcessBuilder("smbd", "--foreground",
        "--configfile=" + confFile).redirectErrorStream(true)
        .redirectOutput(new File(dir, "smbd.out")).start();
    // Polls the port every 100 ms, failing after about 100 attempts or at once if smbd has exited;
    // smbd's output goes to smbd.out in dir.
    for (int i = 0; ; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        break;
      } catch (IOException e) {
        if (i > 100 || !smbd.isAlive()) {
          throw new IOException("smbd did not start", e);
        }
        Thread.sleep(100);
      }
    }
    // Kills smbd's child processes before smbd itself, then waits for it to exit.
    NetServers s = new NetServers(root, port, () -> {
      smbd.descendants().forEach(ProcessHandle::destroy);
      smbd.destroy();
      smbd.waitFor();
    });
    // smbd serves each connection in a child process.
    s.drop = () -> smbd.descendants().forEach(ProcessHandle::destroy);
    return s;
  }

  private static void run(String... command) throws Exception {
    // Output is discarded; any non-zero exit throws an IOException naming the command.
    if (new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0) {
      throw new IOException(command[0] + " failed");
    }
  }
}
