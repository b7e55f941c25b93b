/*
 * Callback with one method taking a new integer and one reporting an error.
 */
package cc.dorledex.major.callback;

public interface CartNumListener {
    void onNumChange(int num);
    void onGetErr();
}
