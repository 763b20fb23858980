package org.telnevio.forms.server.accessor.widget.impl;

import org.telnevio.forms.server.accessor.widget.IEngineWidgetBuilder;

/**
 * Implementation of {@link IEngineWidgetBuilder}; the extension calls none of its members.
 */
public class EngineWidgetBuilderImpl implements IEngineWidgetBuilder {

}
