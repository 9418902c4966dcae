package com.vmware.ph.phservice.provider.system.monitor.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads a native library that is packed in the jar. The library is copied out of the classpath to
 * a temporary file, because the JVM can only load a library from the file system.
 */
public class NativeLibraryLoader {

    private static final Log log = LogFactory.getLog(NativeLibraryLoader.class);

    /**
     * Copies the classpath resource at the given absolute path, e.g. "/lib/libsigar-amd64-linux.so",
     * to a temporary file and loads it into the JVM.
     *
     * @throws NativeLibraryLoaderException
     *         if the resource does not exist, cannot be copied or cannot be loaded
     */
    public void loadLibraryFromJar(String path) throws NativeLibraryLoaderException {
        InputStream in = NativeLibraryLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new NativeLibraryLoaderException("Resource " + path + " was not found on the classpath", null);
        }
        try (in) {
            File tempFile = File.createTempFile("native-", "-" + new File(path).getName());
            tempFile.deleteOnExit();
            Files.copy(in, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

            log.debug("Loading native library " + path + " from " + tempFile);
            System.load(tempFile.getAbsolutePath());
        } catch (IOException | UnsatisfiedLinkError e) {
            throw new NativeLibraryLoaderException("Native library " + path + " could not be loaded", e);
        }
    }

    /**
     * Thrown when a native library cannot be found, copied or loaded.
     */
    public static class NativeLibraryLoaderException extends Exception {

        private static final long serialVersionUID = 1L;

        public NativeLibraryLoaderException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
