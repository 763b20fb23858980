/*
 * Builds and caches, per process definition id, a class loader over the jars a process was
 * deployed with. The first request for an id fetches the dependencies from the engine with the
 * caller's session and writes each jar into a new temporary folder. It then wraps them in a
 * URLClassLoader whose parent is this class's loader. Later requests for the same id return the
 * cached loader, whatever session they pass.
 */
package org.telnevio.console.common.server.utils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.telnevio.engine.api.Engine;
import org.telnevio.engine.exception.EngineException;
import org.telnevio.engine.session.APISession;

/**
 * The resources of the processes deployed in the engine.
 */
public class FormsResourcesUtils {

    /**
     * Static and concurrent, so every instance and thread shares one loader per process id.
     */
    private static final Map<Long, ClassLoader> PROCESS_CLASSLOADERS = new ConcurrentHashMap<Long, ClassLoader>();

    /**
     * @return the class loader of a process: its dependency jars, then the forms server's classes
     * @throws IllegalStateException
     *             when the jars can't be had
     */
    public ClassLoader getProcessClassLoader(final APISession session, final long processDefinitionId) {
        // ConcurrentHashMap builds the loader at most once per id. If the build throws
        // IllegalStateException, no entry is recorded and the next call tries again.
        return PROCESS_CLASSLOADERS.computeIfAbsent(processDefinitionId, id -> createProcessClassLoader(session, id));
    }

    private ClassLoader createProcessClassLoader(final APISession session, final long processDefinitionId) {
        try {
            // The id is part of the folder name prefix; id 42 gives a name starting with
            // process-42-.
            final File folder = Files.createTempDirectory("process-" + processDefinitionId + "-").toFile();
            final List<URL> jars = new ArrayList<URL>();
            for (final Entry<String, byte[]> jar : Engine.getProcessAPI(session).getProcessDefinition(processDefinitionId).getDependencies().entrySet()) {
                // Each dependency's map key is used as the file name in that folder.
                final File file = new File(folder, jar.getKey());
                Files.write(file.toPath(), jar.getValue());
                jars.add(file.toURI().toURL());
            }
            // With this class's loader as parent, classes from the jars can see the forms server's
            // classes.
            return new URLClassLoader(jars.toArray(new URL[0]), FormsResourcesUtils.class.getClassLoader());
        } catch (final EngineException | IOException e) {
            // Engine and I/O errors both become one unchecked exception, which the lambda in
            // computeIfAbsent can throw.
            throw new IllegalStateException("The class loader of the process " + processDefinitionId + " can't be built", e);
        }
    }

}
