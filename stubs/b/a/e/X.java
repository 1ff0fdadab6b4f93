/* Stand-in for a library interface that the entry list implements; nothing calls it. */
package b.a.e;

public interface X {
    interface b_2 {
    }
}
