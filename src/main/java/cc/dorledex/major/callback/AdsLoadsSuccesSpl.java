package cc.dorledex.major.callback;

/**
 * Single callback that receives two strings, aDID and aID.
 */
public interface AdsLoadsSuccesSpl {
    void onladSucess(String aDID, String aID);
}
