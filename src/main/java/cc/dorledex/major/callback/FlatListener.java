package cc.dorledex.major.callback;

/**
 * Single callback that delivers refreshed data as one string.
 */
public interface FlatListener {

    void onRefreshed(String data);
}
