// Stand-in for the HTTP networking library's request priority.
package c.b.b;

public enum f_2 {
    MEDIUM,
    HIGH
}
