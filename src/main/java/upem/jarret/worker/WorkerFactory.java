/*
 * Loads a named class from a jar at a given URL and returns a new instance of it as a Worker, or
 * logs why it could not and returns null.
 */
package upem.jarret.worker;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkerFactory {
    private static Logger Logger = LoggerFactory.getLogger(WorkerFactory.class);

    public static Worker getWorker(String url, String className) {
        try {
            // Points at the root of the jar, e.g. "file:/tmp/w.jar" becomes
            // "jar:file:/tmp/w.jar!/".
            URL[] urls = {new URL("jar", "", url + "!/")};
            // With the context class loader as parent, the parent is asked first, so the Worker
            // type resolves as it does for this cast.
            URLClassLoader urlClassLoader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());

            Class theClass = Class.forName(className, true, urlClassLoader);
            // Passing true runs static initializers; newInstance needs an accessible no-argument
            // constructor.
            return (Worker) theClass.newInstance();

        } catch (MalformedURLException e) {
            Logger.error("URL {} is malformed", url);
            return null;
        } catch (ClassNotFoundException e) {
            Logger.error("The class {} was not found in {}", className, url);
            return null;
        } catch (InstantiationException e) {
            Logger.error("InstantiationException for class {} in jar {}", className, url);
            return null;
        } catch (IllegalAccessException e) {
            Logger.error("IllegalAccessException for class {} in jar {}", className, url);
            return null;
        } catch (ClassCastException e) {
            Logger.error("Class \"{}\" in jar \"{}\" cannot be cast to upem.jarret.worker.Worker", className, url);
            return null;
        }
    }
}
