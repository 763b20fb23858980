package org.telnevio.forms.server.accessor.widget;

import org.telnevio.forms.server.accessor.widget.impl.EngineWidgetBuilderImpl;
import org.telnevio.forms.server.accessor.widget.impl.XMLWidgetBuilderExtImpl;

/**
 * This class allows to retrieve implementations of {@link IXMLWidgetBuilderExt} and {@link IEngineWidgetBuilder}.
 */
public class WidgetBuilderFactory {

    /**
     * Get an implementation of the {@link IXMLWidgetBuilderExt} interface.
     * 
     * @return the {@link IXMLWidgetBuilderExt} implementation.
     */
    public static IXMLWidgetBuilder getXMLWidgetBuilder() {
        return new XMLWidgetBuilderExtImpl();
    }

    /**
     * Get an implementation of the {@link IEngineWidgetBuilder} interface.
     * 
     * @return the {@link IEngineWidgetBuilder} implementation.
     */
    public static IEngineWidgetBuilder getEngineWidgetBuilder() {
        return new EngineWidgetBuilderImpl();
    }

}
