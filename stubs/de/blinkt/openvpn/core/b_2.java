// Stand-in for the OpenVPN client's config parser: reads proto and remote, keeps the other lines.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the client's parser, which turns each supported option into profile settings, this stub
 * reads only proto and the first remote, and keeps every other line as raw text.
 */
public class b_2 {
    private String proto;
    private String remoteHost;
    private int remotePort;
    private final List<String> otherLines = new ArrayList<>();

    public void a(Reader reader) throws IOException, a_2 {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] words = line.split("\\s+");
            if (words[0].equals("proto") && words.length > 1) {
                proto = words[1];
            } else if (words[0].equals("remote") && remoteHost == null) {
                // The first remote is the one to connect to, as the app writes its own first.
                if (words.length < 3) {
                    throw new a_2("remote needs a host and a port: " + line);
                }
                try {
                    remotePort = Integer.parseInt(words[2]);
                } catch (NumberFormatException e) {
                    throw new a_2("bad port: " + line);
                }
                if (remotePort < 1 || remotePort > 65535) {
                    throw new a_2("bad port: " + line);
                }
                remoteHost = words[1];
            } else {
                otherLines.add(line);
            }
        }
        if (remoteHost == null) {
            throw new a_2("config has no remote");
        }
    }

    public d.a.a.a_2 a() throws a_2 {
        if (remoteHost == null) {
            throw new a_2("config has no remote");
        }
        d.a.a.a_2 profile = new d.a.a.a_2();
        profile.proto = proto;
        profile.remoteHost = remoteHost;
        profile.remotePort = remotePort;
        profile.otherLines.addAll(otherLines);
        return profile;
    }

    public static class a_2 extends Exception {
        public a_2(String message) {
            super(message);
        }
    }
}
