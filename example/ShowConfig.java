/*
 * Prints the application home key, its home path and the properties named by the first argument.
 */
import com.welnozo.common.Configuration;

public class ShowConfig
{
    public static void main(String[] args)
    {
        System.out.println(Configuration.getAppHomeKey());
        System.out.println(Configuration.getAppHome());
        System.out.println(Configuration.getProperties(args[0]));
    }
}
