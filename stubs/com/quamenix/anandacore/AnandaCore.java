// Stand-in for the Ananda core, the VPN engine and the network that it logs in to, which this
// machine lacks. Each login gets a new tunnel address from a private range, and each call writes a
// line to ananda.log in the given folder.
package com.quamenix.anandacore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

public class AnandaCore {
    private final File log;
    private int logins;

    public AnandaCore(File logDir) {
        logDir.mkdirs();
        log = new File(logDir, "ananda.log");
    }

    public String version() {
        return "0.1-stand-in";
    }

    /** Returns the tunnel address that the network assigns. */
    public String login(String token, String refreshToken, String userName) {
        String address = "10.8.0." + (logins++ % 254 + 1);
        write("login " + userName + " " + address);
        return address;
    }

    public void logout() {
        write("logout");
    }

    public void pushToken(String token) {
        write("push token " + token);
    }

    public void pushMessage(String topic, String message) {
        write("push message " + topic + " " + message);
    }

    private void write(String line) {
        try (FileWriter writer = new FileWriter(log, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
