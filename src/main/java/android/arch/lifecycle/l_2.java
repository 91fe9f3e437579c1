package android.arch.lifecycle;

public interface l_2 {
    k_2 a();
}
