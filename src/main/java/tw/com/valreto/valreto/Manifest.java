/*
 * Holds the app's custom permission name as a string constant for use in code.
 */
package tw.com.valreto.valreto;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "tw.com.valreto.valreto.permission.C2D_MESSAGE";
    }
}
