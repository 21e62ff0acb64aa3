/*
 * Stand-in for the CI server's core class, which loads this plug-in and is not a library served
 * here. It holds only what the plug-in calls: the server's root folder, taken from the system
 * property JENKINS_HOME, else .jenkins in the user's home.
 */
package jenkins.model;

import java.io.File;

public final class Jenkins {
    private static final Jenkins INSTANCE = new Jenkins();

    public static Jenkins get() {
        return INSTANCE;
    }

    public File getRootDir() {
        String home = System.getProperty("JENKINS_HOME");
        return home != null ? new File(home) : new File(System.getProperty("user.home"), ".jenkins");
    }
}
