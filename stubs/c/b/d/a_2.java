// Stand-in for the HTTP networking library's request error.
package c.b.d;

public class a_2 extends Exception {

    public a_2(Throwable cause) {
        super(cause);
    }
}
