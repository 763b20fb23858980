package org.telnevio.engine.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.telnevio.engine.exception.EngineException;
import org.w3c.dom.Document;

/**
 * Stand-in for the BPM engine: a deployed process, read from its folder: process.properties (name, version, deployed
 * date, the name of its one task, and data.NAME=initial value for each process data), forms.xml (the forms
 * definition) and lib/ (the dependency jars).
 */
public class ProcessDefinition {

    private final long id;

    private final File folder;

    private final Properties properties = new Properties();

    ProcessDefinition(final long id, final File folder) throws EngineException {
        this.id = id;
        this.folder = folder;
        try (InputStream input = new FileInputStream(new File(folder, "process.properties"))) {
            properties.load(input);
        } catch (final IOException e) {
            throw new EngineException("The process " + id + " can't be read", e);
        }
    }

    public Date getDeploymentDate() {
        return Date.from(Instant.parse(properties.getProperty("deployed")));
    }

    String getTaskName() {
        return properties.getProperty("task");
    }

    Map<String, Serializable> getInitialData() {
        final Map<String, Serializable> data = new HashMap<String, Serializable>();
        for (final String key : properties.stringPropertyNames()) {
            if (key.startsWith("data.")) {
                data.put(key.substring("data.".length()), properties.getProperty(key));
            }
        }
        return data;
    }

    public Document getFormsDefinition() throws EngineException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, "forms.xml"));
        } catch (final Exception e) {
            throw new EngineException("The forms definition of the process " + id + " can't be read", e);
        }
    }

    /**
     * @return the content of each jar of the process's lib/ folder, by file name
     */
    public Map<String, byte[]> getDependencies() throws EngineException {
        final Map<String, byte[]> dependencies = new HashMap<String, byte[]>();
        final File[] jars = new File(folder, "lib").listFiles((dir, name) -> name.endsWith(".jar"));
        try {
            for (final File jar : jars == null ? new File[0] : jars) {
                dependencies.put(jar.getName(), Files.readAllBytes(jar.toPath()));
            }
        } catch (final IOException e) {
            throw new EngineException("The dependencies of the process " + id + " can't be read", e);
        }
        return dependencies;
    }

}
