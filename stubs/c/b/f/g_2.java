// Stand-in for the HTTP networking library's JSON answer listener.
package c.b.f;

import org.json.JSONObject;

public interface g_2 {
    void a(c.b.d.a_2 error);

    void a(JSONObject response);
}
