package org.telnevio.forms.server.util;

import java.util.Map;
import java.util.logging.Level;

/**
 * Logger of the forms server: a message logged with a form context tells the fields submitted.
 */
public interface IFormLogger {

    boolean isLoggable(Level level);

    void log(Level level, String message, Map<String, Object> context);

    void log(Level level, String message, Throwable e, Map<String, Object> context);

}
