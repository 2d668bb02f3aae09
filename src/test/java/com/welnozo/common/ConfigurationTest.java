/*
 * Tests Configuration against throwaway applications. Each test gives the thread a context loader
 * over a temporary folder holding scb.properties plus Configuration's own classes, and points a
 * system property at a temporary home. The tests expect the home to come from the property that
 * scb.properties names, home config files to beat classpath ones, and a host-and-domain file to
 * override single keys.
 */
package com.welnozo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Captured when the instance is built so restoreLoader can undo the loader swap that each test
     * makes.
     */
    private final ClassLoader original = Thread.currentThread().getContextClassLoader();

    @After
    public void restoreLoader()
    {
        Thread.currentThread().setContextClassLoader(original);
    }

    // a fresh application: its own classpath folder, whose scb.properties names homeKey, beside scbcommon's classes
    private File useApp(String homeKey) throws IOException
    {
        File dir = tmp.newFolder();
        write(new File(dir, "scb.properties"), "SYSTEM_PROPERTY_APP_HOME=" + homeKey);
        // The null parent keeps the test class path out of lookups, so only this folder and the
        // main classes are visible.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{dir.toURI().toURL(), mainClasses()}, null));
        return dir;
    }

    private File useHome(String homeKey) throws IOException
    {
        File home = tmp.newFolder();
        // Each test uses its own key, since the property stays set after the test ends.
        System.setProperty(homeKey, home.getPath());
        return home;
    }

    private static URL mainClasses()
    {
        return Configuration.class.getProtectionDomain().getCodeSource().getLocation();
    }

    private static void write(File file, String text) throws IOException
    {
        file.getParentFile().mkdirs();
        // ISO-8859-1 is the charset java.util.Properties assumes when loading from a byte stream.
        Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
    }

    @Test
    public void homeIsTheSystemPropertyThatScbPropertiesNames() throws IOException
    {
        useApp("home.test");
        File home = useHome("home.test");
        assertEquals("home.test", Configuration.getAppHomeKey());
        assertEquals(home.getPath(), Configuration.getAppHome());

        // A second application whose key has no property set must make getAppHome fail, so the key
        // is expected to follow the current loader's scb.properties.
        useApp("home.unset");
        RuntimeException e = assertThrows(RuntimeException.class, Configuration::getAppHome);
        assertEquals("Missing SystemProperty \"home.unset\"", e.getMessage());
    }

    @Test
    public void homeConfigIsReadBeforeTheClasspath() throws IOException
    {
        File dir = useApp("props.home");
        File home = useHome("props.home");
        write(new File(home, "config/a.properties"), "x=home");
        write(new File(dir, "a.properties"), "x=classpath");
        write(new File(dir, "b.properties"), "x=classpath");
        // a exists in both places and the home copy wins, b exists only on the classpath, and an
        // unknown name gives null rather than an exception.
        assertEquals("home", Configuration.getProperties("a").getProperty("x"));
        assertEquals("classpath", Configuration.getProperties("b").getProperty("x"));
        assertNull(Configuration.getProperties("none"));
    }

    @Test
    public void hostFileOverridesTheKeysItHolds() throws IOException
    {
        useApp("host.home");
        File home = useHome("host.home");
        System.setProperty("com.sun.aas.domainName", "testdomain");
        // Only the first label of the host name is used, so srv.a.b yields srv.
        String host = InetAddress.getLocalHost().getHostName().split("\\.")[0];
        write(new File(home, "config/app.properties"), "a=1\nb=2");
        write(new File(home, "config/app." + host + ".testdomain.properties"), "b=3");
        // Expected merge: a=1 survives from the base file, while b=3 from the host file replaces
        // b=2.
        Properties p = Configuration.getProperties("app");
        assertEquals("1", p.getProperty("a"));
        assertEquals("3", p.getProperty("b"));
    }

    @Test
    public void resourcesComeFromTheClasspath() throws IOException
    {
        useApp("resource.home");
        // No home property is set here, so the lookup can only reach the classpath.
        assertNotNull(Configuration.getResource("scb-default.properties"));
        assertNull(Configuration.getResource("none.properties"));
    }

    @Test
    public void loadingFailsWithoutScbProperties()
    {
        // With initialize set to true, Class.forName on this fresh loader defines Configuration
        // anew and runs its static initializer, which finds no scb.properties.
        ClassLoader jarOnly = new URLClassLoader(new URL[]{mainClasses()}, null);
        Thread.currentThread().setContextClassLoader(jarOnly);
        ExceptionInInitializerError e = assertThrows(ExceptionInInitializerError.class,
                () -> Class.forName(Configuration.class.getName(), true, jarOnly));
        assertEquals("Missing file:scb.properties please copy scb-default.properties from scbcommon.jar to your application classpath",
                e.getCause().getMessage());
    }
}
