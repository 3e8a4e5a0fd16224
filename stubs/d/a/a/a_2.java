// Stand-in for the OpenVPN client's VPN profile: name, login and the parsed connection.
package d.a.a;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    public String d;
    public String C;
    public String B;
    public String proto;
    public String remoteHost;
    public int remotePort;
    public List<String> otherLines = new ArrayList<>();
}
