/* Stand-in for the node's operating system: an SSH server on 127.0.0.1 running exec commands here with sh -c. */
package node;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;

public final class NodeOs {
    private final SshServer server;

    private NodeOs(SshServer server) {
        this.server = server;
    }

    /** Starts on an ephemeral port. */
    public static NodeOs start(String user, String password) throws IOException {
        SshServer s = SshServer.setUpDefaultServer();
        s.setHost("127.0.0.1");
        s.setPort(0);
        s.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        s.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        // A command starting with smartctl never reaches a shell here, so pipes, redirects or
        // chained commands in it are not interpreted as a real node's shell would; the whole
        // string goes to SmartDisks instead.
        s.setCommandFactory((channel, command) -> command.trim().startsWith("smartctl")
                ? new SmartCommand(command)
                : ProcessShellCommandFactory.INSTANCE.createCommand(channel, command));
        s.start();
        return new NodeOs(s);
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() {
        try {
            server.stop(true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** smartctl answered by SmartDisks, since this machine has no SMART disk. */
    private static final class SmartCommand extends AbstractCommandSupport {
        SmartCommand(String command) {
            super(command, null);
        }

        @Override
        public void run() {
            StringBuilder out = new StringBuilder();
            int status;
            try {
                status = SmartDisks.answer(getCommand(), out);
                getOutputStream().write(out.toString().getBytes(StandardCharsets.UTF_8));
                getOutputStream().flush();
            } catch (IOException | RuntimeException e) {
                onExit(1, e.getMessage());
                return;
            }
            onExit(status);
        }
    }
}
