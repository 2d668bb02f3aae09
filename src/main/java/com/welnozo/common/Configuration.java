/*
 * Loads application settings through the calling thread's context class loader. A static
 * initializer reads scb.properties to learn which system property names the domain. getAppHome and
 * getAppHomeKey lazily read the same file to learn which system property holds the home directory,
 * and cache both that property's name and its value. getProperties loads a named properties file
 * from the home config directory or the classpath, then overlays a host- and domain-specific
 * variant when one exists.
 */
package com.welnozo.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Configuration
{
    private final static String CONFIG_FILE = "scb.properties";
    private static final String HOME_KEY = "SYSTEM_PROPERTY_APP_HOME";
    /**
     * Name of the system property whose value forms the last part of per-host override file names;
     * set once in the static block.
     */
    private static final String DOMAIN_KEY;
    // keyed by the URL of the config file seen by the context class loader
    private static HashMap<String, String> cacheHome = new HashMap<String, String>();
    /**
     * Holds the property name even when that property is unset, so getAppHome can name it in its
     * error.
     */
    private static HashMap<String, String> cacheHomeKey = new HashMap<String, String>();

    static
    {
        try
        {
            InputStream is = getTCL().getResourceAsStream(CONFIG_FILE);
            if (is == null)
            {
                // Thrown from the static initializer, so first use of the class fails with
                // ExceptionInInitializerError.
                throw new RuntimeException("Missing file:" + CONFIG_FILE + " please copy scb-default.properties from scbcommon.jar to your application classpath");
            }
            Properties p = new Properties();
            p.load(is);
            DOMAIN_KEY = p.getProperty("SYSTEM_PROPERTY_DOMAIN_KEY", "com.sun.aas.domainName");
        } catch (IOException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }



    public static String getAppHome()
    {
        ClassLoader cl = getTCL();
        URL url = cl.getResource(CONFIG_FILE);
        // containsKey, not a null check, so an unset home property is cached as null and
        // initialHome is not rerun on later calls.
        if (!cacheHome.containsKey(url.toString()))
        {
            initialHome(cl, url);
        }
        String home = cacheHome.get(url.toString());
        if (home != null)
        {
            return home;
        }
        // For example, if the file names APP_HOME and that property is unset, each call throws
        // naming APP_HOME.
        throw new RuntimeException("Missing SystemProperty \"" + cacheHomeKey.get(url.toString()) + "\"");
    }



    public static String getAppHomeKey()
    {
        ClassLoader cl = getTCL();
        URL url = cl.getResource(CONFIG_FILE);
        if (!cacheHomeKey.containsKey(url.toString()))
        {
            initialHome(cl, url);
        }
        return cacheHomeKey.get(url.toString());
    }



    private static void initialHome(ClassLoader cl, URL url)
    {
        try
        {
            InputStream is = cl.getResourceAsStream(CONFIG_FILE);
            Properties p = new Properties();
                       p.load(is);
            // the config file names the system property that holds the home directory
            String homeKey = p.getProperty(Configuration.HOME_KEY);
            cacheHomeKey.put(url.toString(), homeKey);
            cacheHome.put(url.toString(),System.getProperty(homeKey));
        } catch (IOException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
        }
    }


    public static Properties getProperties(String name)
    {

        try
        {
            String home = null;
            try
            {
                // On any failure home stays null and files are looked up on the classpath only.
                home = getAppHome();
            } catch (Exception e)
            {
            }
            Properties p = new Properties();
            p.load(new InputStreamReader(getResourceAsStream(home,name)));
            // optional overrides for this host and domain: name.<host>.<domain>
            try
            {
                String hostName = InetAddress.getLocalHost().getHostName();
                // For example, host web01.corp with name db and domain property domain1 gives
                // db.web01.domain1, read as db.web01.domain1.properties.
                hostName = hostName.indexOf(".") == -1 ? hostName : hostName.substring(0, hostName.indexOf("."));
                String fileName = name + "." + hostName + "." + System.getProperty(DOMAIN_KEY);
               InputStream is = getResourceAsStream(home,fileName);
                if (is != null)
                {
                    // Loading into the same Properties replaces keys present in both files and
                    // keeps the rest of the base file.
                    p.load(new InputStreamReader(is));

                }
            }
            catch (Exception e)
            {
            }
            // Reached even when the host lookup or override load fails, since that inner catch
            // swallows the error.
            return p;
        } catch (Exception ex)
        {
            Logger.getLogger(Configuration.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Null is returned when the base file is missing or unreadable, after the exception is
        // logged.
        return null;
    }


    private static InputStream getResourceAsStream(String home, String name)
    {
        // prefer <home>/config/<name>.properties, fall back to the classpath
        if (home != null)
        {
            File file = new File(getAppHome() + "/config/" + name + ".properties");
            if (file.exists())
            {
                try
                {
                    // If opening fails, control falls through to the classpath lookup below.
                    return new FileInputStream(file);
                } catch (Exception e)
                {
                }
            }
        }
        // Returns null when the resource is not on the classpath.
        return getTCL().getResourceAsStream(name + ".properties");
    }


    public static URL getResource(String name)
    {

        return getTCL().getResource(name);

    }



    /**
     * Results follow whichever class loader the calling thread carries, which is why the caches
     * are keyed by resource URL.
     */
    private static ClassLoader getTCL()
    {

        try
        {
            return Thread.currentThread().getContextClassLoader();
        } catch (Throwable e)
        {
            return null;
        }

    }





}
