package org.telnevio.engine.api;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.telnevio.engine.exception.EngineException;
import org.telnevio.engine.session.APISession;
import org.telnevio.engine.session.InvalidSessionException;

/**
 * Stand-in for the BPM engine: an in-memory engine that opens sessions and hands out the {@link ProcessAPI}. Its
 * process definitions are the folders of the sample data folder, named by the system property
 * {@value #PROCESSES_FOLDER}: each folder is named by the id of its process.
 */
public final class Engine {

    public static final String PROCESSES_FOLDER = "engine.processes.dir";

    private static final AtomicLong IDS = new AtomicLong();

    private static final Map<Long, APISession> SESSIONS = new ConcurrentHashMap<Long, APISession>();

    static final Map<Long, ProcessInstance> INSTANCES = new ConcurrentHashMap<Long, ProcessInstance>();

    static final Map<Long, ActivityInstance> TASKS = new ConcurrentHashMap<Long, ActivityInstance>();

    private Engine() {
    }

    public static APISession login(final String userName, final long tenantId) {
        final APISession session = new APISession(nextId(), userName, tenantId);
        SESSIONS.put(session.getId(), session);
        return session;
    }

    public static ProcessAPI getProcessAPI(final APISession session) {
        if (session == null || !SESSIONS.containsKey(session.getId())) {
            throw new InvalidSessionException("The session is missing or closed");
        }
        return new ProcessAPI();
    }

    static long nextId() {
        return IDS.incrementAndGet();
    }

    static ProcessDefinition getDefinition(final long id) throws EngineException {
        final File folder = new File(System.getProperty(PROCESSES_FOLDER, "processes"), Long.toString(id));
        if (!folder.isDirectory()) {
            throw new EngineException("No process definition with id " + id + " in " + folder.getParent());
        }
        return new ProcessDefinition(id, folder);
    }

}
