package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ftp4j's FTPClient (it.sauronsoftware.ftp4j, not served by any registry): hands on
 * to commons-net's FTPClient in passive mode, as ftp4j defaults to. A refused reply throws an
 * IOException where ftp4j threw its FTPException; callers catch Exception.
 */
public class FTPClient {

    private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();

    /** Connects to port 21 of host. */
    public void connect(String host) throws IOException {
        client.connect(host);
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            String reply = client.getReplyString();
            client.disconnect();
            throw new IOException("FTP connection refused: " + reply);
        }
        client.enterLocalPassiveMode();
    }

    public void login(String user, String password) throws IOException {
        if (!client.login(user, password)) {
            throw new IOException("FTP login refused: " + client.getReplyString());
        }
    }

    public void changeDirectory(String path) throws IOException {
        if (!client.changeWorkingDirectory(path)) {
            throw new IOException("FTP directory change refused: " + client.getReplyString());
        }
    }

    /** Lists the current directory. */
    public FTPFile[] list() throws IOException {
        List<FTPFile> files = new ArrayList<>();
        for (org.apache.commons.net.ftp.FTPFile file : client.listFiles()) {
            // commons-net gives null for a line it cannot parse
            if (file != null) {
                files.add(new FTPFile(file));
            }
        }
        return files.toArray(new FTPFile[0]);
    }

    /** Closes the connection, after a QUIT command when sendQuitCommand is true. */
    public void disconnect(boolean sendQuitCommand) throws IOException {
        try {
            if (sendQuitCommand) {
                client.logout();
            }
        } finally {
            client.disconnect();
        }
    }
}
