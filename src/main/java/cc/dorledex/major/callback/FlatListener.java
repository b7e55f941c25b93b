package cc.dorledex.major.callback;

/**
 * Single callback that delivers the position of an ad placement once its request ends ("" when it
 * failed).
 */
public interface FlatListener {

    void onRefreshed(String position);
}
