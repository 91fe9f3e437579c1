package app.net;

/**
 * Fixed pair of ints that cannot be reassigned.
 */
public final class IntPair {
    public final int first;
    public final int second;

    public IntPair(int a, int b) {
        this.first = a;
        this.second = b;
    }
}
