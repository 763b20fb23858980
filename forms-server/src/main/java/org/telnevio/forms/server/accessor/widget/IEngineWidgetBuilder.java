package org.telnevio.forms.server.accessor.widget;

/**
 * Builder of widgets from what the engine holds; the extension calls none of its members.
 */
public interface IEngineWidgetBuilder {

}
