// Stand-in for the HTTP networking library's entry point: starts a form POST request.
package c.b;

public class a_2 {

    public static c.b.b.b_2.k a(String url) {
        return new c.b.b.b_2.k(url);
    }
}
