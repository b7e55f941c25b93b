/*
 * Parses decimal text and returns 0 for null or unparsable input, so a real "0" and bad input look
 * the same to callers.
 */
package cc.dorledex.major.common.util;

public class NumberUtil {

    public static double parseDoubleSafe(String doubleString){
        double d = 0;

        if (doubleString != null) {
            try {
                d = Double.valueOf(doubleString);
            }
            catch (Exception ex){

            }
        }

        return d;

    }
}
