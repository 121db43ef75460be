// Stand-in for the YouTube Android Player API's base thumbnail loader (obfuscated names kept), for runs on this machine: plain.
package w2;

public abstract class a_2 implements v2.c {
    public v2.c.a_2 b;
    public boolean released;

    public boolean a() {
        return !released;
    }
}
