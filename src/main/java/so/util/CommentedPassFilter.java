package so.util;

/**
 * This filter grant comented string contains _Password
 * and ignore others
 */
public class CommentedPassFilter implements PropertyFilter {


    /**
     * True only for lines that startsWithTrim with '#' and contain "_Password". The match is
     * case-sensitive.
     */
    public boolean grantFilter(String line) {
        return  StringUtil.startsWithTrim(line, '#') &&
                (line.indexOf("_Password") != -1);
    }


}
